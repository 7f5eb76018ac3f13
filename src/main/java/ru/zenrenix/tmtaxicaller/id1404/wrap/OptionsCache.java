/*
 * Keeps the get_options reply between runs and wraps it as Options. refresh overwrites the stored
 * JSON when a reply arrives. getOptions parses it anew on each call, so each Options object is a
 * snapshot that a later refresh does not change.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;

/**
 * The last get_options reply, kept in the settings as JSON. Before the first reply every option
 * is off.
 */
public class OptionsCache
{
	private static final String OPTIONS_SETTING = "options";

	private static OptionsCache mInstance;

	private final Context mContext;
	private final SettingsProvider mSettings;

	public static synchronized OptionsCache instance(Context context)
	{
		if (mInstance == null)
			mInstance = new OptionsCache(context.getApplicationContext());
		return mInstance;
	}

	private OptionsCache(Context context)
	{
		mContext = context;
		mSettings = new SettingsProvider(context);
	}

	public Options getOptions()
	{
		// Starts as an empty object, so both nothing stored and unparseable JSON give an Options
		// with every flag false.
		JSONObject data = new JSONObject();
		String saved = mSettings.getStringSetting(OPTIONS_SETTING);
		if (saved.length() > 0)
			try
			{
				data = new JSONObject(saved);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		return new Options(data);
	}

	public void refresh()
	{
		ApiWrapper.getOptions(mContext, new ApiWrapper.SimpleDataListener()
		{
			@Override
			public void onResult(JSONObject data)
			{
				mSettings.setStringSetting(OPTIONS_SETTING, data.toString());
			}
		});
	}

	/**
	 * Each option is a JSON boolean; a missing one reads false.
	 */
	public static class Options
	{
		/**
		 * optBoolean also accepts the strings true and false in any case; any other value reads as
		 * false.
		 */
		private final JSONObject mData;

		private Options(JSONObject data)
		{
			mData = data;
		}

		public boolean isUseDestination()
		{
			return mData.optBoolean(ApiConst.USE_DESTINATION_FIELD);
		}

		public boolean isDestinationRequired()
		{
			return mData.optBoolean(ApiConst.DESTINATION_REQUIRED_FIELD);
		}

		public boolean isUseStops()
		{
			return mData.optBoolean(ApiConst.USE_STOPS_FIELD);
		}

		public boolean isUseApartment()
		{
			return mData.optBoolean(ApiConst.USE_APARTMENT_FIELD);
		}

		public boolean isUseCostEsimation()
		{
			return mData.optBoolean(ApiConst.USE_COST_ESTIMATION_FIELD);
		}
	}
}
