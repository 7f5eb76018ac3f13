/*
 * Shows the news list. NewsProvider hands the items to a listener, and each item becomes a map of
 * header, formatted date and body that a SimpleAdapter binds to the list item views.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.widget.ListView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.NewsProvider;

public class NewsActivity extends TaxiCallerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the views the activity
        // creates.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setIcon(R.drawable.app_icon);
        bar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_news);

        setupList();
    }

    private void setupList() {
        NewsProvider provider = NewsProvider.instance(this);
        provider.get(new NewsProvider.NewsListener() {
            @Override public void onNews(List<ApiWrapper.News> news) {
                // The from keys and the to ids are paired by position: header to headerText, date
                // to dateText, body to bodyText.
                String[] from = new String[]{"header", "date", "body"};
                int[] to = new int[]{R.id.headerText, R.id.dateText, R.id.bodyText};

                ListView newsList = (ListView)findViewById(R.id.newsListView);
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                // Day, month and four-digit year separated by dots, with day and month
                // zero-padded.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                // An empty news list yields an empty adapter, leaving the list blank.
                for (ApiWrapper.News item : news) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("header", item.getHeader());
                    map.put("date", format.format(item.getCreateTime()));
                    map.put("body", item.getBody());
                    data.add(map);
                }

                SimpleAdapter adapter = new SimpleAdapter(NewsActivity.this, data, R.layout.list_item_news, from, to);
                newsList.setAdapter(adapter);
            }
        });
    }

    @Override
    protected int getIgnoredMenuItemId() {
        // Reports the news menu item id to the base class as the one to ignore on this screen.
        return R.id.viewNews;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
