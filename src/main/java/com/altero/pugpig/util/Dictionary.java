package com.altero.pugpig.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string-keyed map of objects that keeps its keys in the order they were added (a property
 * list's order when read from one).
 */
public class Dictionary implements Serializable {
	/**
	 * The map's values must be serializable too for a dictionary to serialize.
	 */
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public Dictionary() {
	}

	/** Reads an XML property list file; null when it is missing, unreadable or not a dictionary. */
	public static Dictionary withContentsOfFile(String path) {
		if (path == null)
			return null;
		Object root = PropertyList.withContentsOfFile(path);
		return (root instanceof Dictionary) ? (Dictionary)root : null;
	}

	/** Writes the dictionary as an XML property list file. */
	public void writeToFile(String path) {
		if (path != null)
			PropertyList.writeToFile(this, path);
	}

	/**
	 * The live map; a null put through it is stored rather than removing the key.
	 */
	public Map map() {
		return map;
	}

	public int count() {
		return map.size();
	}

	/**
	 * A copy, so the dictionary may change while the list is walked.
	 */
	public ArrayList allKeys() {
		return new ArrayList<String>(map.keySet());
	}

	public Object objectForKey(String key) {
		return map.get(key);
	}

	/** The value under key, or failing that under the first key equal to it ignoring case. */
	public Object objectForCaseInsensitiveStringKey(String key) {
		// An exact match wins over an earlier key that differs only in case.
		if (map.containsKey(key))
			return map.get(key);
		if (key != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if (key.equalsIgnoreCase(entry.getKey()))
					return entry.getValue();
			}
		}
		return null;
	}

	/** Setting null removes the key. */
	public void setObject(Object value, String key) {
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
	}

	public void removeObjectForKey(String key) {
		map.remove(key);
	}

	public boolean boolForKey(String key) {
		// Only booleans are looked up ignoring case; integerForKey and floatForKey need the exact
		// key.
		return boolValue(objectForCaseInsensitiveStringKey(key));
	}

	public int integerForKey(String key) {
		// The cast truncates toward zero: 3.9 gives 3, -3.9 gives -3, and a missing key gives 0.
		return (int)doubleValue(map.get(key));
	}

	public float floatForKey(String key) {
		return (float)doubleValue(map.get(key));
	}

	public void setBool(boolean value, String key) {
		map.put(key, Boolean.valueOf(value));
	}

	public void setInteger(int value, String key) {
		map.put(key, Integer.valueOf(value));
	}

	/** true for Boolean true, a non-zero number, or a string starting with y, Y, t, T or 1-9. */
	static boolean boolValue(Object value) {
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String) {
			String s = ((String)value).trim();
			// Only the first character counts: "yes", "true" and "12" are true, while "0", "no"
			// and "" are false.
			return s.length() > 0 && "yYtT123456789".indexOf(s.charAt(0)) >= 0;
		}
		return false;
	}

	/** A number's value, a string's leading number, or 0. */
	static double doubleValue(Object value) {
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value) ? 1 : 0;
		if (value instanceof String)
			return StringUtils.leadingNumber((String)value);
		return 0;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
