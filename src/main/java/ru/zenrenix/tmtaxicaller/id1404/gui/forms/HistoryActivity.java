/*
 * Shows the stored history entries and lets the user delete them one at a time. setupList copies
 * each HistoryProvider item's value into a string list and sets a new adapter. In each row the
 * adapter wires an image to a click handler. That handler deletes the entry through the provider
 * and then calls setupList to rebuild the whole list.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.HistoryProvider;

public class HistoryActivity extends TaxiCallerActivity {

	private HistoryProvider mHistoryProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_history);
		mHistoryProvider = new HistoryProvider(this);
		setupList();
	}

	private void setupList() {
		ListView itemsList = (ListView) findViewById(R.id.lastItems);
		ArrayList<String> historyAddresses = new ArrayList<String>();
		// Rows follow the order of getItems(), so a row's position is the index passed back to the
		// provider on delete.
		for (HistoryProvider.HistoryItem item : mHistoryProvider.getItems()) {
			historyAddresses.add(item.getValue());
		}
		itemsList.setAdapter(new HistoryListAdapter<String>(this, R.layout.list_item_history_item, R.id.textView1,
				historyAddresses));
	}

	public class HistoryListAdapter<T> extends ArrayAdapter<T> {

		public HistoryListAdapter(Context context, int layoutId, int textViewResourceId, List<T> objects) {
			super(context, layoutId, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// super.getView inflates a row or reuses a recycled one. The listener is set again on
			// every call because a reused row may now show a different position.
			View result = super.getView(position, convertView, parent);
			ImageView deleteButton = (ImageView) result.findViewById(R.id.imageView1);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row position goes to deleteLast. applyUpdates runs before the list is
					// rebuilt from the provider.
					mHistoryProvider.deleteLast(position);
					mHistoryProvider.applyUpdates();
					setupList();
				}
			});
			return result;
		}
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.id.viewHistory;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}

}
