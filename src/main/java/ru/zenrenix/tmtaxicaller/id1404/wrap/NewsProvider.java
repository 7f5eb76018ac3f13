/*
 * Keeps the news list and its version in the settings. refresh lets ApiWrapper.getNews ask
 * onVersion whether the server version matches the stored one, then saves the list and version
 * that onNews delivers. get parses the stored list and hands it to the listener on the main
 * thread.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * News kept in the settings with its version; refresh fetches the news only when the version
 * changed.
 */
public class NewsProvider
{
	public interface NewsListener
	{
		void onNews(List<ApiWrapper.News> news);
	}

	private static final String NEWS_SETTING = "news";
	private static final String NEWS_VERSION_SETTING = "news_version";

	private static NewsProvider mInstance;

	private final Context mContext;
	private final SettingsProvider mSettings;

	public static synchronized NewsProvider instance(Context context)
	{
		if (mInstance == null)
			mInstance = new NewsProvider(context.getApplicationContext());
		return mInstance;
	}

	private NewsProvider(Context context)
	{
		mContext = context;
		mSettings = new SettingsProvider(context);
	}

	public void get(final NewsListener listener)
	{
		JSONArray items = null;
		try
		{
			items = new JSONArray(mSettings.getStringSetting(NEWS_SETTING));
		}
		catch (JSONException e)
		{
			// Nothing stored yet: an empty list.
		}
		final List<ApiWrapper.News> news = ApiWrapper.convertNewsFromJson(items);
		// Always posted, so onNews runs later even when get is called on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onNews(news);
			}
		});
	}

	public void refresh()
	{
		ApiWrapper.getNews(mContext, new ApiWrapper.NewsListener()
		{
			@Override
			public boolean onVersion(int version)
			{
				// Versions are compared as decimal strings. Before the first save the stored value
				// is empty, so every version differs from it. A return of true means the stored
				// news is current.
				return String.valueOf(version).equals(mSettings.getStringSetting(NEWS_VERSION_SETTING));
			}

			@Override
			public void onNews(int version, List<ApiWrapper.News> newsList)
			{
				// A version of -1 or a null list is never saved, so such replies leave the
				// previous news and version in place.
				if (version != -1 && newsList != null)
				{
					// The news is written before its version. If only the first write happens, the
					// old version makes the next refresh fetch again.
					mSettings.setStringSetting(NEWS_SETTING, ApiWrapper.convertNewsToJson(newsList).toString());
					mSettings.setStringSetting(NEWS_VERSION_SETTING, String.valueOf(version));
				}
			}
		});
	}
}
