package com.altero.pugpig.util;

/** UserDefaults that also keeps long values (such as times in milliseconds). */
public class PPUserDefaults extends UserDefaults {

	public PPUserDefaults() {
	}

	public long longForKey(String key) {
		Object value = preferences.getAll().get(key);
		// Any stored number, int or long, is widened directly so long values keep full precision.
		// Other values go through a double.
		return (value instanceof Number) ? ((Number)value).longValue() : (long)Dictionary.doubleValue(value);
	}

	public void setLong(long value, String key) {
		preferences.edit().putLong(key, value).apply();
	}
}
