package com.altero.pugpig.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from Dictionary (objects), ArrayList (arrays), String, Integer/Long/Double,
 * Boolean; JSON null becomes null.
 */
public class PPJSONSerialization {

	/** The array in the JSON text, or null when the text is null or not a JSON array. */
	public static Object deserializeArrayList(String json) {
		Object value = deserialize(json);
		return (value instanceof ArrayList) ? value : null;
	}

	/** The object in the JSON text, or null when the text is null or not a JSON object. */
	public static Dictionary deserializeDictionary(String json) {
		Object value = deserialize(json);
		return (value instanceof Dictionary) ? (Dictionary)value : null;
	}

	/** JSON text for a Dictionary, Map, List, string, number or boolean (null when it can't be). */
	public static String serialize(Object object) {
		try {
			Object json = toJSON(object);
			// toJSON gives a plain String for scalars, and it needs quoting to be valid JSON.
			// Numbers, booleans and JSONObject.NULL print as themselves; null gives "null".
			return (json instanceof String) ? JSONObject.quote((String)json) : String.valueOf(json);
		} catch (JSONException e) {
			Helper.Log("Could not serialise to JSON: %s", e);
			return null;
		}
	}

	private static Object deserialize(String json) {
		if (json == null)
			return null;
		try {
			// nextValue reads only the first value, and a bare string, number or boolean is
			// accepted as the whole document.
			return fromJSON(new JSONTokener(json).nextValue());
		} catch (JSONException e) {
			Helper.Log("Could not parse JSON: %s", e);
			return null;
		}
	}

	private static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject)value;
			Dictionary dict = new Dictionary();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				// Nested objects and arrays are converted recursively, and JSON null arrives here
				// as null.
				dict.setObject(fromJSON(object.get(key)), key);
			}
			return dict;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray)value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(fromJSON(array.get(i)));
			return list;
		}
		return (value == JSONObject.NULL) ? null : value;
	}

	private static Object toJSON(Object value) throws JSONException {
		// A Dictionary is unwrapped to its map so it is written like any Map. Keys become strings
		// through String.valueOf.
		if (value instanceof Dictionary)
			value = ((Dictionary)value).map();
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
				object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>)value)
				array.put(toJSON(item));
			return array;
		}
		if (value == null)
			return JSONObject.NULL;
		if (value instanceof Number || value instanceof Boolean)
			return value;
		// Anything else, such as a URL or Date, is written as its toString() text, so it reads
		// back as a String.
		return String.valueOf(value);
	}
}
