package com.altero.pugpig.util;

import android.content.Context;
import android.graphics.Paint;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.util.Locale;

public class PPStringUtils {

	/**
	 * The app's string resource named key, or fallback when the app has none by that name.
	 */
	public static String getLocalizedString(String key, String fallback) {
		CharSequence text = getLocalizedCharSequence(key, fallback);
		return (text == null) ? null : text.toString();
	}

	/** As getLocalizedString, keeping any styling the resource has. */
	public static CharSequence getLocalizedCharSequence(String key, String fallback) {
		Context context = Application.context();
		if (context != null && key != null) {
			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			if (id != 0)
				return context.getResources().getText(id);
		}
		return fallback;
	}

	/** Formats with fixed (US) conventions, for text that programs read. */
	public static String machineFormat(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	/** Formats with the user's locale, for text that people read. */
	public static String userFormat(String format, Object... args) {
		return String.format(Locale.getDefault(), format, args);
	}

	public static int intFromString(String string, int defaultValue) {
		if (string == null)
			return defaultValue;
		try {
			return Integer.parseInt(string.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Reads a property string such as "url;screenshot;scrapbook=no": entries separated by ';' or
	 * ',', each "name=value" or just "name" (which maps to ""). Names and values are trimmed.
	 * null for a null string.
	 */
	public static Dictionary dictionaryFromPugpigPropertyString(String string) {
		if (string == null)
			return null;
		Dictionary dictionary = new Dictionary();
		for (String entry : string.split("[;,]")) {
			int eq = entry.indexOf('=');
			String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
			if (name.length() > 0)
				dictionary.setObject(eq < 0 ? "" : entry.substring(eq + 1).trim(), name);
		}
		return dictionary;
	}

	/** The size of the string in the font, on one line, within maxSize. */
	public static Size stringSizeWithFont(String string, Font font, Size maxSize) {
		Paint paint = new Paint();
		paint.setTypeface(font.typeface);
		paint.setTextSize(font.size);
		return stringSize(string, paint, maxSize);
	}

	/** The size of the string in the label's font, on one line, within maxSize. */
	public static Size stringSizeWithLabel(String string, Label label, Size maxSize) {
		return stringSize(string, label.getPaint(), maxSize);
	}

	private static Size stringSize(String string, Paint paint, Size maxSize) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		return new Size(Math.min(paint.measureText(string), maxSize.width), Math.min(metrics.descent - metrics.ascent, maxSize.height));
	}
}
