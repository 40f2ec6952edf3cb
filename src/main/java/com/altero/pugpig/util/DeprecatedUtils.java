/*
 * Each method forwards its arguments unchanged to the framework method of the same name and
 * returns what it returns; getColor resolves the colour against the theme given.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/** One place for the framework calls whose older forms are deprecated. */
public class DeprecatedUtils {

	public static int getColor(Resources resources, int id, Resources.Theme theme) {
		return resources.getColor(id, theme);
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}

	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}
}
