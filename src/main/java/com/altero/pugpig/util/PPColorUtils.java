package com.altero.pugpig.util;

import android.graphics.Color;

public class PPColorUtils {
	/** What colorFromString gives for a string that isn't a colour (the themes' "unset" value). */
	public static final int NO_COLOR = 0x010101;

	/** "#RRGGBB", "#AARRGGBB", the same without '#', or a colour name; NO_COLOR otherwise. */
	public static int colorFromString(String string) {
		if (string == null)
			return NO_COLOR;
		string = string.trim();
		try {
			return Color.parseColor(string);
		} catch (IllegalArgumentException e) {
			try {
				// Retried with '#' so bare hex such as "FF0000" parses. A colour name that failed
				// the first try fails here too.
				return Color.parseColor("#" + string);
			} catch (IllegalArgumentException e2) {
				return NO_COLOR;
			}
		}
	}

	/** The colour with its alpha replaced (0-255). */
	public static int colorWithAlpha(int color, int alpha) {
		// Example: colorWithAlpha(0xFF336699, 0x80) gives 0x80336699. Only the low 8 bits of alpha
		// are used.
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/** Black on light backgrounds, white on dark ones. */
	public static int textColorForBackgroundColor(int backgroundColor) {
		double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor);
		return (luminance > 128) ? Color.BLACK : Color.WHITE;
	}
}
