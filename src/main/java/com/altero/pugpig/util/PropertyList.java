/*
 * Parses XML property lists into plain Java objects and writes such objects back as XML. Reading
 * turns a path or URL into bytes through URLUtils, then readValue walks the pull parser, recursing
 * into dict and array elements; writeValue mirrors it, recursing through maps and lists. Both
 * sides use the same UTC date format.
 */
package com.altero.pugpig.util;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * XML property lists: dict -> Dictionary, array -> ArrayList, string -> String, integer ->
 * Integer (Long when too big), real -> Double, true/false -> Boolean, date -> Date, data -> byte[].
 */
public class PropertyList {

	/** The root object of the property list at url, or null when it can't be read or parsed. */
	public static Object withContentsOfURL(URL url) {
		byte[] data = URLUtils.dataWithContentsOfURL(url);
		return (data == null) ? null : withData(data);
	}

	static Object withContentsOfFile(String path) {
		File file = new File(path);
		// A missing path or a directory gives null before any URL is built.
		if (!file.isFile())
			return null;
		return withContentsOfURL(URLUtils.fileURLWithPath(path));
	}

	static Object withData(byte[] data) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), null);
			int event;
			// Skips the plist wrapper element and parses the first other start tag as the root; a
			// document with no such tag yields null.
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !parser.getName().equals("plist"))
					return readValue(parser);
			}
		} catch (XmlPullParserException | IOException | ParseException | RuntimeException e) {
			// Any failure, including a malformed integer or date, is logged and becomes a null
			// result rather than an exception.
			Helper.Log("Could not parse property list: %s", e);
		}
		return null;
	}

	/** Reads the element the parser is on, leaving the parser on its end tag. */
	private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			Dictionary dict = new Dictionary();
			String key = null;
			// The loop stops when nextTag reaches the dict's end tag. Each key waits for the next
			// value element and is then cleared, so a value with no pending key is dropped.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("key")) {
					key = parser.nextText();
				} else {
					Object value = readValue(parser);
					if (key != null)
						dict.setObject(value, key);
					key = null;
				}
			}
			return dict;
		}
		if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG)
				array.add(readValue(parser));
			return array;
		}
		if (tag.equals("true") || tag.equals("false")) {
			// true and false are empty elements, so the parser steps onto their end tag to leave
			// it where readValue promises.
			parser.nextTag();
			return Boolean.valueOf(tag.equals("true"));
		}
		String text = parser.nextText();
		if (tag.equals("integer")) {
			long value = Long.parseLong(text.trim());
			// A value that survives an int cast stays Integer: 42 gives Integer, while 5000000000
			// changes when cast to int, so it stays Long.
			return (value == (int)value) ? (Object)Integer.valueOf((int)value) : (Object)Long.valueOf(value);
		}
		if (tag.equals("real"))
			return Double.valueOf(text.trim());
		if (tag.equals("date"))
			return dateFormat().parse(text.trim());
		if (tag.equals("data"))
			return Base64.decode(text, Base64.DEFAULT);
		return text;
	}

	/**
	 * A new formatter is made on each call, as SimpleDateFormat is not thread-safe; times are UTC
	 * with a literal Z.
	 */
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static void writeToFile(Object object, String path) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
				writeValue(out, object);
				out.write("</plist>\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Helper.Log("Could not write property list %s: %s", path, e);
		}
	}

	private static void writeValue(Writer out, Object value) throws IOException {
		// Unwraps a Dictionary so it is written through the Map branch below.
		if (value instanceof Dictionary)
			value = ((Dictionary)value).map();
		if (value instanceof Map) {
			out.write("<dict>\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
				out.write("<key>" + escape(String.valueOf(entry.getKey())) + "</key>\n");
				writeValue(out, entry.getValue());
			}
			out.write("</dict>\n");
		} else if (value instanceof List) {
			out.write("<array>\n");
			for (Object item : (List<?>)value)
				writeValue(out, item);
			out.write("</array>\n");
		} else if (value instanceof Boolean) {
			out.write((Boolean)value ? "<true/>\n" : "<false/>\n");
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			out.write("<integer>" + value + "</integer>\n");
		} else if (value instanceof Number) {
			out.write("<real>" + value + "</real>\n");
		} else if (value instanceof Date) {
			out.write("<date>" + dateFormat().format((Date)value) + "</date>\n");
		} else if (value instanceof byte[]) {
			out.write("<data>" + Base64.encodeToString((byte[])value, Base64.NO_WRAP) + "</data>\n");
		} else {
			// Anything else, null included, is written as its String.valueOf text, so it reads
			// back as a String.
			out.write("<string>" + escape(String.valueOf(value)) + "</string>\n");
		}
	}

	private static String escape(String s) {
		// Replacing & first stops the entities added afterwards from being escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
