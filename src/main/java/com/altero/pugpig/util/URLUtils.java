package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class URLUtils {
	/**
	 * Path prefix for file URLs into the app's assets. It is removed to get the asset's name.
	 */
	private static final String ASSET_PATH = "/android_asset/";

	/** null when the string is null or not a URL. */
	public static URL URLWithString(String string) {
		if (string == null)
			return null;
		try {
			return new URL(string);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** The string resolved against base; null when it can't be. */
	public static URL URLWithString(String string, URL base) {
		if (string == null)
			return null;
		try {
			// A relative string resolves against base and an absolute one ignores it. With a null
			// base the string must be absolute.
			return new URL(base, string);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static URL fileURLWithPath(String path) {
		try {
			return new File(path).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** The URL up to and including the last '/' of its path (trailing '/' ignored), no query. */
	public static URL URLByDeletingLastPathComponent(URL url) {
		if (url == null)
			return null;
		String path = url.getPath();
		int end = path.endsWith("/") ? path.length() - 1 : path.length();
		// Example: path /a/b/c.html gives /a/b/, and /a/b/ gives /a/. A path without a slash gives
		// ./ relative to url. Resolving a path drops the query.
		int slash = path.lastIndexOf('/', end - 1);
		return URLWithString(slash < 0 ? "./" : path.substring(0, slash + 1), url);
	}

	/** The query's name=value pairs, decoded; a name without '=' maps to "". */
	public static Dictionary URLQueryParameters(URL url) {
		Dictionary parameters = new Dictionary();
		String query = (url != null) ? url.getQuery() : null;
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.length() == 0)
					continue;
				int eq = pair.indexOf('=');
				String name = (eq < 0) ? pair : pair.substring(0, eq);
				String value = (eq < 0) ? "" : pair.substring(eq + 1);
				// Names and values are decoded separately, and URLDecoder also turns '+' into a
				// space. A malformed escape leaves that part as it was.
				parameters.setObject(decode(value), decode(name));
			}
		}
		return parameters;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Opens the URL for reading; file:///android_asset/ URLs are read from the app's assets.
	 */
	static InputStream openStream(URL url) throws IOException {
		if ("file".equals(url.getProtocol()) && url.getPath().startsWith(ASSET_PATH))
			return Application.context().getAssets().open(url.getPath().substring(ASSET_PATH.length()));
		return url.openStream();
	}

	/** The URL's whole content, or null when it can't be read. */
	static byte[] dataWithContentsOfURL(URL url) {
		if (url == null)
			return null;
		try (InputStream in = openStream(url)) {
			// try-with-resources closes the stream even on error. readAllBytes holds the whole
			// content in memory.
			return in.readAllBytes();
		} catch (IOException e) {
			Helper.Log("Could not read %s: %s", url, e);
			return null;
		}
	}
}
