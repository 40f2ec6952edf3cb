/*
 * Passes a format string and its arguments straight to Helper.Log.
 */
package com.altero.pugpig.util;

public class PPLog {
	public static void Log(String format, Object... args) {
		Helper.Log(format, args);
	}
}
