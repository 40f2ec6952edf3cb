/*
 * Tests PPImageViewBitmapLoader, which decodes an image file for a page number, stores the bitmap
 * in a shared map under that number and shows it in an ImageView. Each test waits for the
 * background work with get() and then idles the main looper, so work posted back to the main
 * thread runs before the assertions.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PPImageViewBitmapLoaderTest {
    /**
     * Writes a solid red PNG of the given size to a temporary file and returns its path, so each
     * test sets the source dimensions itself.
     */
    private static String writeImage(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("page", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void showsThePageScaledToFitAndCachesIt() throws Exception {
        ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
        HashMap<Integer, Bitmap> store = new HashMap<Integer, Bitmap>();

        PPImageViewBitmapLoader loader = new PPImageViewBitmapLoader(3, store, writeImage(400, 200), new Size(100, 100), imageView);
        loader.execute();
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shown = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        // A 400 by 200 source fitted into a 100 by 100 box scales by 100/400 = 0.25, which gives
        // 100 by 50 with the aspect ratio kept.
        assertEquals(100, shown.getWidth());
        assertEquals(50, shown.getHeight());
        assertSame(shown, store.get(3));
    }

    @Test
    public void dropsTheResultWhenTheViewWasReusedForAnotherPage() throws Exception {
        ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
        HashMap<Integer, Bitmap> store = new HashMap<Integer, Bitmap>();

        PPImageViewBitmapLoader loader = new PPImageViewBitmapLoader(1, store, writeImage(50, 50), new Size(100, 100), imageView);
        // Retagging the view with page 2 before the load for page 1 runs stands for the view
        // having been reused for another page.
        imageView.setTag(2);
        loader.execute();
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(imageView.getDrawable());
        // The 50 by 50 source already fits the 100 by 100 box, so it is stored at its own width
        // even though it is never shown.
        assertEquals(50, store.get(1).getWidth());
    }
}
