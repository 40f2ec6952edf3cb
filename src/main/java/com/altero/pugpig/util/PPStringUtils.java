package com.altero.pugpig.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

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
		// null only when no resource matched and fallback is null.
		return (text == null) ? null : text.toString();
	}

	/** As getLocalizedString, keeping any styling the resource has. */
	public static CharSequence getLocalizedCharSequence(String key, String fallback) {
		Context context = Application.context();
		if (context != null && key != null) {
			// getIdentifier returns 0 when the app has no string resource of that name.
			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			if (id != 0)
				return context.getResources().getText(id);
		}
		return fallback;
	}

	/** Formats with fixed (US) conventions, for text that programs read. */
	public static String machineFormat(String format, Object... args) {
		// Locale.US keeps '.' as the decimal point: "%.1f" of 2.5 gives "2.5", where a German
		// default locale would give "2,5".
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
		// Example: "url;screenshot;scrapbook=no" gives url="", screenshot="", scrapbook="no". Only
		// the first '=' splits, so "a=b=c" gives a="b=c". Entries with an empty name are skipped.
		for (String entry : string.split("[;,]")) {
			int eq = entry.indexOf('=');
			String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
			if (name.length() > 0)
				dictionary.setObject(eq < 0 ? "" : entry.substring(eq + 1).trim(), name);
		}
		return dictionary;
	}

	public static Size stringSizeWithFont(String string, Font font, Size maxSize) {
		return stringSize(string, font.typeface, font.size, maxSize);
	}

	public static Size stringSizeWithLabel(String string, Label label, Size maxSize) {
		return stringSize(string, label.getTypeface(), label.getTextSize(), maxSize);
	}

	private static Size stringSize(String string, Typeface typeface, float textSize, Size maxSize) {
		// A throwaway TextView measures the text the way a label lays it out, wrapping at
		// maxSize.width. AT_MOST keeps the result within maxSize.
		TextView text = new TextView(Application.context());
		text.setTypeface(typeface);
		// textSize is taken as pixels, not scaled sp.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text.setText(string);
		text.measure(View.MeasureSpec.makeMeasureSpec((int) maxSize.width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec((int) maxSize.height, View.MeasureSpec.AT_MOST));
		return new Size(text.getMeasuredWidth(), text.getMeasuredHeight());
	}
}
