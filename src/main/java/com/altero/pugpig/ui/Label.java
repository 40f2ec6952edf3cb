package com.altero.pugpig.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view styled with a theme Font.
 */
public class Label extends TextView {

	public Label(Context context) {
		super(context);
	}

	public void setFont(Font font) {
		setTypeface(font.typeface);
		// Pixels, so the theme size is not scaled again as the one-argument setTextSize, in sp,
		// would do.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}
}
