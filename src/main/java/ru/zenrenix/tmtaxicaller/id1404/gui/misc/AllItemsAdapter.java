/*
 * ArrayAdapter whose filter ignores the typed constraint and always reports the whole list it was
 * built with. publishResults does nothing, so running the filter never narrows or changes the
 * displayed items.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.misc;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

public class AllItemsAdapter<T> extends ArrayAdapter<T> {

	private List<T> mObjects;
	private Filter mFilter = new AllItemsFilter();

	public AllItemsAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		mObjects = objects;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private class AllItemsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			// Returns the constructor's list and its full size for any constraint, including null
			// or empty.
			result.values = mObjects;
			result.count = mObjects.size();
			return result;
		}

		/**
		 * Left empty, so the adapter's data and change notifications stay untouched after
		 * filtering.
		 */
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
		}
	}
}
