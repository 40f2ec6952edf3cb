package com.altero.pugpig.util;

import android.util.Log;

import java.util.IllegalFormatException;

public class Helper {
	private static final String TAG = "Pugpig";

	/**
	 * Logs a String.format-style message at debug level; a message without arguments is logged
	 * as it is, so a lone '%' in it does no harm.
	 */
	public static void Log(String format, Object... args) {
		String message = format;
		// Formats only when arguments are given. A bad format falls back to the raw text instead
		// of throwing.
		if (format != null && args != null && args.length > 0) {
			try {
				message = String.format(format, args);
			} catch (IllegalFormatException e) {
				message = format;
			}
		}
		// A null message is logged as "null".
		Log.d(TAG, String.valueOf(message));
	}
}
