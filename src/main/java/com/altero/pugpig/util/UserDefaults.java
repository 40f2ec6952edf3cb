package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's persistent settings, kept in the preferences that Application opens. Changes are seen
 * at once; synchronize() waits until they are on disk. String lists are stored as JSON arrays.
 */
public class UserDefaults {
	protected final SharedPreferences preferences;

	public UserDefaults() {
		preferences = Application.preferences();
	}

	public boolean keyExists(String key) {
		return preferences.contains(key);
	}

	public void remove(String key) {
		preferences.edit().remove(key).apply();
	}

	public void synchronize() {
		// Blocks the calling thread until written.
		preferences.edit().commit();
	}

	public boolean boolForKey(String key) {
		// getAll() reads any stored type, so a value written as int, float or string still
		// converts.
		return Dictionary.boolValue(preferences.getAll().get(key));
	}

	public int integerForKey(String key) {
		// Truncated toward zero: a stored 2.9 reads as 2.
		return (int)Dictionary.doubleValue(preferences.getAll().get(key));
	}

	public float floatForKey(String key) {
		return (float)Dictionary.doubleValue(preferences.getAll().get(key));
	}

	public String stringForKey(String key) {
		Object value = preferences.getAll().get(key);
		return (value == null) ? null : value.toString();
	}

	/** The list stored under key, or null when there is none. */
	public ArrayList<String> stringsForKey(String key) {
		// getString throws ClassCastException when the key holds a value that isn't a string.
		String json = preferences.getString(key, null);
		if (json == null)
			return null;
		try {
			JSONArray array = new JSONArray(json);
			ArrayList<String> strings = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++)
				strings.add(array.optString(i, null));
			return strings;
		} catch (JSONException e) {
			return null;
		}
	}

	public void setBool(boolean value, String key) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void setInteger(int value, String key) {
		preferences.edit().putInt(key, value).apply();
	}

	public void setFloat(float value, String key) {
		preferences.edit().putFloat(key, value).apply();
	}

	/** Stores a string or a list of strings; null removes the key. */
	public void setObject(Object value, String key) {
		if (value == null)
			remove(key);
		else if (value instanceof List)
			preferences.edit().putString(key, new JSONArray((List<?>)value).toString()).apply();
		else
			preferences.edit().putString(key, value.toString()).apply();
	}
}
