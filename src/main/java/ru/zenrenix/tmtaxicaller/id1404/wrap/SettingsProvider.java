/*
 * Reads and writes the app's key-value settings in one private SharedPreferences file. The named
 * accessors for user name, phone number and auth token go through the string methods, which other
 * classes also call with their own keys. Every write is committed at once.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The preferences are opened on each call, so an instance may be made
 * before its context is attached. Unset strings read as "".
 */
public class SettingsProvider
{
	private static final String PREFERENCES_NAME = "settings";
	private static final String USER_NAME = "user_name";
	private static final String PHONE_NUMBER = "phone_number";
	private static final String AUTH_TOKEN = "auth_token";

	/**
	 * Kept as given; only its application context is used, when the preferences are opened.
	 */
	private Context mContext;

	public SettingsProvider(Context context)
	{
		mContext = context;
	}

	private SharedPreferences getPreferences()
	{
		// HoloEverywhere's contexts hand preferences to its preference module, which the app does not
		// use, so they are opened on the application's base context.
		return ((ContextWrapper) mContext.getApplicationContext()).getBaseContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getUserName()
	{
		return getStringSetting(USER_NAME);
	}

	public void setUserName(String value)
	{
		setStringSetting(USER_NAME, value);
	}

	public String getPhoneNumber()
	{
		return getStringSetting(PHONE_NUMBER);
	}

	public void setPhoneNumber(String value)
	{
		setStringSetting(PHONE_NUMBER, value);
	}

	public String getAuthToken()
	{
		return getStringSetting(AUTH_TOKEN);
	}

	public void setAuthToken(String value)
	{
		setStringSetting(AUTH_TOKEN, value);
	}

	public String getStringSetting(String name)
	{
		// Missing keys read as an empty string, so callers test length() rather than null.
		return getPreferences().getString(name, "");
	}

	public void setStringSetting(String name, String value)
	{
		// commit writes synchronously before it returns, so a read that follows sees the new
		// value.
		getPreferences().edit().putString(name, value).commit();
	}

	public float getFloatSetting(String name, float defaultValue)
	{
		// The default is returned only when the key is absent; a key stored under another type
		// makes getFloat throw ClassCastException.
		return getPreferences().getFloat(name, defaultValue);
	}

	public void setFloatSetting(String name, float value)
	{
		getPreferences().edit().putFloat(name, value).commit();
	}
}
