/*
 * Keeps the crew groups and crew services lists between runs. refresh asks ApiWrapper for both
 * lists, and each reply overwrites its own setting. getCrewGroups and getCrewServices parse the
 * stored JSON on every call, so they return what the last reply left, or an empty map before any
 * reply.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;

/**
 * The last crew groups and crew services replies, kept in the settings as JSON arrays of
 * {id, name}.
 */
public class CrewCache
{
	private static final String CREW_GROUPS_SETTING = "crew_groups";
	private static final String CREW_SERVICES_SETTING = "crew_services";

	/**
	 * One shared instance, built on the application context so that no activity is held.
	 */
	private static CrewCache mInstance;

	private final Context mContext;
	private final SettingsProvider mSettings;

	public static synchronized CrewCache instance(Context context)
	{
		// The method is synchronized, so concurrent first calls still make only one instance.
		if (mInstance == null)
			mInstance = new CrewCache(context.getApplicationContext());
		return mInstance;
	}

	private CrewCache(Context context)
	{
		mContext = context;
		mSettings = new SettingsProvider(context);
	}

	public Map<Integer, String> getCrewGroups()
	{
		return read(CREW_GROUPS_SETTING);
	}

	public Map<Integer, String> getCrewServices()
	{
		return read(CREW_SERVICES_SETTING);
	}

	public void refresh()
	{
		ApiWrapper.getCrewGroups(mContext, store(CREW_GROUPS_SETTING));
		ApiWrapper.getCrewServices(mContext, store(CREW_SERVICES_SETTING));
	}

	/**
	 * Returns a listener bound to one setting name, so the two replies from refresh each write
	 * only their own list.
	 */
	private ApiWrapper.GetCrewDataListener store(final String setting)
	{
		return new ApiWrapper.GetCrewDataListener()
		{
			@Override
			public void onResult(JSONArray data)
			{
				mSettings.setStringSetting(setting, data.toString());
			}
		};
	}

	/**
	 * Keeps the reply's order. Nothing stored gives an empty map.
	 */
	private Map<Integer, String> read(String setting)
	{
		Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		String saved = mSettings.getStringSetting(setting);
		if (saved.length() > 0)
			try
			{
				JSONArray items = new JSONArray(saved);
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					// A duplicate id keeps its first position but takes the later name. A missing
					// id or name field throws, and the map keeps the entries read before it.
					result.put(item.getInt(ApiConst.ID_FIELD), item.getString(ApiConst.NAME_FIELD));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		return result;
	}
}
