/*
 * Reads and writes the app's default SharedPreferences. Every key is lowercased, so "userName" and
 * "username" name the same setting. Each setter commits synchronously.
 */
package com.garnorix.battleship;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferenceProvider {
	/**
	 * Static, so every instance uses the preferences set by the most recently constructed one.
	 */
	private static SharedPreferences settings;
	private static final String TAG = "Battleship(pp)";
	
	public PreferenceProvider(Context c)
	{
		settings = PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	public String getString(String settingName, String defValue)
	{
		Log.d(TAG, "Getting Setting: " + settingName);
		// The key is lowercased to match the setters, which also lowercase it.
		return settings.getString(settingName.toLowerCase(), defValue);
	}
	
	public int getInt(String settingName, int defValue)
	{
		return settings.getInt(settingName.toLowerCase(), defValue);
	}
	
	public boolean getBoolean(String settingName, boolean defValue)
	{
		return settings.getBoolean(settingName.toLowerCase(), defValue);
	}
	
	public void setString(String settingName, String value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(settingName.toLowerCase(), value);
		editor.commit();
	}

	public void setInt(String settingName, int value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(settingName.toLowerCase(), value);
		editor.commit();
	}

	public void setBoolean(String settingName, boolean value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(settingName.toLowerCase(), value);
		editor.commit();
	}

}
