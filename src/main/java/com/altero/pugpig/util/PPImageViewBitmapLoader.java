/*
 * Loads a scaled bitmap on a background thread and delivers it to an ImageView and a page-keyed
 * cache. The constructor tags the view with the page number. The result is set on the view only if
 * the tag still matches, so a view reused for another page keeps that page's image. Weak
 * references let both the view and the cache be collected while loading runs.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PPImageViewBitmapLoader extends AsyncTask<Void, Void, Bitmap> {
	private final WeakReference<HashMap<Integer, Bitmap>>	imageStoreWeakReference;
	private final WeakReference<ImageView>					imageViewWeakReference;
	private final int										page;
	private final String									path;
	private final Size										size;

	public PPImageViewBitmapLoader(int page, HashMap<Integer, Bitmap> imageStore, String path, Size size, ImageView imageView) {
		this.page						= page;
		this.imageStoreWeakReference	= new WeakReference<HashMap<Integer, Bitmap>>(imageStore);
		this.path						= path;
		this.size						= size;
		this.imageViewWeakReference		= new WeakReference<ImageView>(imageView);

		// A later loader for the same view replaces this tag, which makes this loader's result
		// stale.
		imageView.setTag(page);
	}

    @Override
    protected Bitmap doInBackground(Void... params) {
        return BitmapUtils.loadScaledBitmap(path, size);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
		ImageView				imageView	= imageViewWeakReference.get();
    	
    	if (imageView != null && bitmap != null) {
    		if (page == (Integer)imageView.getTag())
    			imageView.setImageBitmap(bitmap);
    	}

		HashMap<Integer, Bitmap> imageStore	= imageStoreWeakReference.get();
		if (imageStore != null) {
			// The cache gets the result even when it is null or the view was not updated.
			imageStore.put(page, bitmap);
		}
    }
}
