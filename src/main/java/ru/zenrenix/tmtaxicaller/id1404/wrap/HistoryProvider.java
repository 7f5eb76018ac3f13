/*
 * Address history held in memory and loaded from the settings when the object is constructed. add
 * and deleteLast change only the list, and applyUpdates writes it back, so changes made without
 * that call are lost with the instance.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The last addresses, newest first; a repeated address moves to the top. Kept in the settings
 * as a JSON array. Changes are saved by applyUpdates.
 */
public class HistoryProvider
{
	private static final String HISTORY_SETTING = "history";

	private SettingsProvider mSettingsProvider;
	private List<HistoryItem> mItems = new ArrayList<HistoryItem>();

	public static class HistoryItem
	{
		private String mValue;

		HistoryItem(String value)
		{
			mValue = value;
		}

		public String getValue()
		{
			return mValue;
		}
	}

	public HistoryProvider(Context context)
	{
		mSettingsProvider = new SettingsProvider(context);
		String saved = mSettingsProvider.getStringSetting(HISTORY_SETTING);
		if (saved.length() > 0)
		{
			try
			{
				// A stored value that is not a JSON array is only logged, and the history then
				// starts empty.
				JSONArray values = new JSONArray(saved);
				for (int i = 0; i < values.length(); i++)
					mItems.add(new HistoryItem(values.getString(i)));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made through it are saved by the next
	 * applyUpdates.
	 */
	public List<HistoryItem> getItems()
	{
		return mItems;
	}

	public void add(String value)
	{
		// Only the first equal entry is removed. For example, adding B to [A, B, C] gives [B, A,
		// C].
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i).getValue().equals(value))
			{
				mItems.remove(i);
				break;
			}
		}
		mItems.add(0, new HistoryItem(value));
	}

	/**
	 * position is the index in getItems().
	 */
	public void deleteLast(int position)
	{
		// A position outside the list throws IndexOutOfBoundsException.
		mItems.remove(position);
	}

	public void applyUpdates()
	{
		JSONArray values = new JSONArray();
		for (HistoryItem item : mItems)
			values.put(item.getValue());
		mSettingsProvider.setStringSetting(HISTORY_SETTING, values.toString());
	}
}
