package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.ui.Size;

/**
 * Bitmap loading.
 */
class BitmapUtils {

	/**
	 * The image file at the path, scaled down (keeping its proportions) to fit the size; null when
	 * the file cannot be decoded. Images already small enough keep their size.
	 */
	static Bitmap loadScaledBitmap(String path, Size size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the dimensions, no pixels; an undecodable file leaves them
		// non-positive.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;

		// Never above 1, so images are never enlarged: a 4000x3000 file into 1000x1000 gives 0.25.
		float scale = Math.min(1f, Math.min(size.width / bounds.outWidth, size.height / bounds.outHeight));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Largest power-of-two sample that still leaves at least the target size. For 4000x3000 at
		// 0.25, the sample goes 2, then 4 (1000x750), then stops because 8 would fall below.
		while (bounds.outWidth / (options.inSampleSize * 2) >= bounds.outWidth * scale && bounds.outHeight / (options.inSampleSize * 2) >= bounds.outHeight * scale)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;

		// At least one pixel each way, even for extreme aspect ratios.
		int width = Math.max(1, Math.round(bounds.outWidth * scale));
		int height = Math.max(1, Math.round(bounds.outHeight * scale));
		if (bitmap.getWidth() == width && bitmap.getHeight() == height)
			return bitmap;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap may hand back the same bitmap, so the source is recycled only when a
		// new one was made.
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}
}
