package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Optional sign, digits with an optional fraction or a bare fraction, then an optional
	 * exponent. "  3.5e2px" reads as 350; "abc" matches nothing.
	 */
	private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");

	/** Splits on every occurrence of separator, keeping empty parts. */
	public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
		ArrayList<String> components = new ArrayList<String>();
		int start = 0, found;
		// An empty separator never splits: the whole string comes back as one component. "a,,b"
		// split on "," gives "a", "", "b".
		while (separator.length() > 0 && (found = string.indexOf(separator, start)) >= 0) {
			components.add(string.substring(start, found));
			start = found + separator.length();
		}
		components.add(string.substring(start));
		return components;
	}

	public static String getLocalizedString(String key, String fallback) {
		return PPStringUtils.getLocalizedString(key, fallback);
	}

	public static String stringWithContentsOfURL(URL url) {
		byte[] data = URLUtils.dataWithContentsOfURL(url);
		return (data == null) ? null : stringWithData(data, "UTF-8");
	}

	public static StringBuilder mutableStringWithContentsOfURL(URL url) {
		String string = stringWithContentsOfURL(url);
		return (string == null) ? null : new StringBuilder(string);
	}

	public static String stringWithData(byte[] data, String encoding) {
		if (data == null)
			return null;
		try {
			return new String(data, encoding);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** Joins with a single '/'; a null path gives null. */
	public static String stringByAppendingPathComponent(String path, String component) {
		if (path == null)
			return null;
		if (path.length() == 0)
			return component;
		// Leading slashes of component are dropped: "a/" joined with "/b" gives "a/b". An empty
		// path returns component unchanged.
		while (component.startsWith("/"))
			component = component.substring(1);
		return path.endsWith("/") ? path + component : path + "/" + component;
	}

	public static String stringByAppendingPathExtension(String path, String extension) {
		return path + "." + extension;
	}

	public static String stringByTrimmingWhitespaceCharacters(String string) {
		return (string == null) ? null : string.trim();
	}

	/** The number at the start of the string (after any whitespace), or 0 when there is none. */
	public static float stringFloatValue(String string) {
		return (float)leadingNumber(string);
	}

	/** The integer at the start of the string (after any whitespace), or 0 when there is none. */
	public static int stringIntegerValue(String string) {
		// Parsed as a double and truncated toward zero: "7.9" gives 7 and "-2.5" gives -2. Values
		// beyond int range become Integer.MIN_VALUE or MAX_VALUE.
		return (int)leadingNumber(string);
	}

	static double leadingNumber(String string) {
		if (string == null)
			return 0;
		Matcher m = LEADING_NUMBER.matcher(string);
		return m.find() ? Double.parseDouble(m.group(1)) : 0;
	}
}
