/*
 * Keeps the taxi office's info between runs and hands it out as six strings. get answers from the
 * stored JSON, or fetches it through refresh with the listener attached when nothing is stored.
 * The public refresh only updates the setting. deliver posts to the main thread and reads each
 * field with optString.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;

/**
 * The last get_taxi_info reply, kept in the settings as JSON.
 */
public class OfficeInfoCache
{
	private static final String OFFICE_INFO_SETTING = "office_info";

	private static OfficeInfoCache mInstance;

	private final Context mContext;

	public static synchronized OfficeInfoCache instance(Context context)
	{
		if (mInstance == null)
			mInstance = new OfficeInfoCache(context.getApplicationContext());
		return mInstance;
	}

	private OfficeInfoCache(Context context)
	{
		mContext = context;
	}

	public void refresh()
	{
		refresh(null);
	}

	private void refresh(final ApiWrapper.OfficeInfoListener listener)
	{
		ApiWrapper.getOfficeInfo(mContext, new ApiWrapper.SimpleDataListener()
		{
			@Override
			public void onResult(JSONObject data)
			{
				// Saved before delivery, so the next get is answered from the setting without a
				// request.
				new SettingsProvider(mContext).setStringSetting(OFFICE_INFO_SETTING, data.toString());
				if (listener != null)
					deliver(data, listener);
			}
		});
	}

	/**
	 * Answers on the main thread from the stored reply; with none stored yet, after fetching it.
	 */
	public void get(ApiWrapper.OfficeInfoListener listener)
	{
		String saved = new SettingsProvider(mContext).getStringSetting(OFFICE_INFO_SETTING);
		// Only an empty setting triggers a fetch, and the listener then hears nothing until the
		// reply arrives.
		if (saved.length() == 0)
			refresh(listener);
		else
			try
			{
				deliver(new JSONObject(saved), listener);
			}
			catch (JSONException e)
			{
				// A stored value that fails to parse is only logged. The listener is not called
				// and no new fetch is made.
				e.printStackTrace();
			}
	}

	private void deliver(final JSONObject info, final ApiWrapper.OfficeInfoListener listener)
	{
		// optString returns an empty string for a missing field, so the listener always gets six
		// non-null strings.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Order: name, phone, site, e-mail, description, rates.
				listener.onResult(info.optString(ApiConst.NAME_FIELD), info.optString(ApiConst.PHONE_FIELD),
						info.optString(ApiConst.SITE_FIELD), info.optString(ApiConst.EMAIL_FIELD),
						info.optString(ApiConst.DESCRIPTION_FIELD), info.optString(ApiConst.RATES_FIELD));
			}
		});
	}
}
