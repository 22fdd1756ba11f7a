/*
 * Holds preference values in memory in a hash map keyed by lower-cased name, with typed getters
 * that return a caller default when a key is absent. set stores any object as given; getBoolean,
 * getInteger and getDouble return a value as-is when it already has the wanted boxed type and
 * otherwise parse its toString form, while getString and contains always go through toString.
 */
package com.quavomex.brid.windows;

import android.os.Bundle;

import java.util.HashMap;

/**
 * defines all application interactions for the preferences file
 *
 */
@SuppressWarnings({ "unchecked" })
public class AppPreferences {

	private Bundle preferencesBundleExtras;
	// Every key is lower-cased with the English locale before storing or lookup, so "Volume" and
	// "VOLUME" share one entry.
	private HashMap<String, Object> prefs;
	
	public AppPreferences()
	{
		prefs = new HashMap<>(20);
	}

	public void setPreferencesBundle(Bundle bundle)
	{
		preferencesBundleExtras = bundle;
	}

	public void set(String key, Object property)
	{
		// cached values held by hash map so lookup is good
		prefs.put(key.toLowerCase(java.util.Locale.ENGLISH), property);
	}

	// The cast is unchecked, so a stored value of another type fails with ClassCastException where
	// the caller uses the result, not here.
	public <T extends Object> T get(String key, T defaultValue)
	{
		key = key.toLowerCase(java.util.Locale.ENGLISH);
		Object value = prefs.get(key);
		if (value != null)
			return (T)value;

		// not in cache so return default
		return defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		key = key.toLowerCase(java.util.Locale.ENGLISH);
		Object value = prefs.get(key);
		// Boolean.valueOf gives true only for "true" in any letter case, so a stored "yes" or "1"
		// reads as false.
		if (value != null)
			return value instanceof Boolean ? (Boolean)value : Boolean.valueOf(value.toString());
		else
			return defaultValue;
	}

	public boolean contains(String key)
	{
		// A key stored with a null value counts as absent here.
		String value = getString(key, null);
		return value != null;
	}
	
	public int getInteger(String key, int defaultValue)
	{
		key = key.toLowerCase(java.util.Locale.ENGLISH);
		Object value = prefs.get(key);

		// Long.decode accepts hex and octal prefixes: "0x1F" gives 31 and "010" gives 8; a
		// non-numeric string throws NumberFormatException.
		if (value != null)
			return value instanceof Integer ? (Integer)value : Long.decode(value.toString()).intValue();

		return defaultValue;
	}


	public double getDouble(String key, double defaultValue)
	{
		key = key.toLowerCase(java.util.Locale.ENGLISH);
		Object value = prefs.get(key);

		if (value != null)
			return value instanceof Double ? (Double)value : Double.valueOf(value.toString());

		return defaultValue;
	}

	public String getString(String key, String defaultValue)
	{
		key = key.toLowerCase(java.util.Locale.ENGLISH);
		Object value = prefs.get(key);
		if (value != null)
			return value.toString();
		else
			return defaultValue;
	}
	
}
