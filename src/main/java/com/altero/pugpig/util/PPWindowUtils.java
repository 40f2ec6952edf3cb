package com.altero.pugpig.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

public class PPWindowUtils {

	/**
	 * Pads the container so its content keeps clear of the status bar (top) and the navigation
	 * bar (bottom in portrait, right in landscape).
	 */
	public static void resizeContainerForSystemBars(View container, int orientation) {
		if (container == null)
			return;
		Resources resources = container.getResources();
		int statusBar = systemDimension(resources, "status_bar_height");
		// In landscape the navigation bar's width pads the right side instead of the bottom. All
		// four paddings are overwritten.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			container.setPadding(0, statusBar, systemDimension(resources, "navigation_bar_width"), 0);
		else
			container.setPadding(0, statusBar, 0, systemDimension(resources, "navigation_bar_height"));
	}

	private static int systemDimension(Resources resources, String name) {
		// Looked up by name among the platform's resources. When the device defines none, that
		// side gets no padding.
		int id = resources.getIdentifier(name, "dimen", "android");
		return (id != 0) ? resources.getDimensionPixelSize(id) : 0;
	}
}
