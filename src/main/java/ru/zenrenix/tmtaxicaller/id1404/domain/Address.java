/*
 * Holds one order address as free text plus a latitude/longitude pair, and binds it to an
 * autocomplete field in a list row. setupControlsChangeListeners finds the edit field and progress
 * bar, shows the stored text, and loads history suggestions when the Yandex source is chosen. It
 * then attaches a LocationEditWatcher, whose callbacks write typed text or a geocoded location
 * back into mSource and the coordinates, and tell the owning Order through notifyChange when
 * geocoding ends. Subclasses provide map selection by overriding selectAddressFromMap.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.util.ArrayList;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ProgressBar;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.HistoryProvider;

public class Address {
	
	protected Context mContext;
	protected ProgressBar mAddressProgress;
	
	private Order mOrder;
	private AutoCompleteTextView mSourceEdit;
	private HistoryProvider mHistoryProvider;
	/**
	 * Null means no address was set: isNull tests exactly this, and toString and getHistoryString
	 * then fall back to the "not specified" string.
	 */
	private String mSource;
	/**
	 * Latitude and longitude start at 0; the pair 0/0 is what isLocationDefined reads as "no
	 * location".
	 */
	private double mLatitude;
	private double mLongitude;
	
	/**
	 * Runs the shared constructor first and then stores the text, so a subclass can start with a
	 * known address.
	 */
	protected Address(Context context, String value, Order order) {
		this(context, order);
		mSource = value;
	}
	
	public Address(Context context, Order order) {
		mContext = context;
		mOrder = order;
		mHistoryProvider = new HistoryProvider(context);
	}
	
	public String getSource() {
		return mSource;
	}
	
	public void setSource(String value) {
		mSource = value;
	}
	
	@Override
	public String toString() {
		String result;
		// Whitespace-only text also counts as unset here: "  " shows the "not specified" string,
		// while getHistoryString checks only for null and returns "  " as it is.
		if (mSource != null && mSource.trim().length() > 0) {
			result = mSource;
		} else {
			result = mContext.getString(R.string.valueNotSpecified);
		}
		return result;
	}
	
	public String getHistoryString() {
		return mSource != null ? mSource : mContext.getString(R.string.valueNotSpecified);
	}
	
	public boolean isNull() {
		return mSource == null;
	}
	
	public boolean supportsStringInfo() {
		return true;
	}

	/**
	 * Needs setupControlsChangeListeners to have run first, because that is where mSourceEdit is
	 * assigned. An unset source leaves the field alone, so the watcher does not read it back as "".
	 */
	protected void showSource() {
		if (mSource != null)
			mSourceEdit.setText(mSource);
	}
	
	public void setupControlsChangeListeners(View view) {
		mSourceEdit = (AutoCompleteTextView)view.findViewById(R.id.sourceEdit);
		
		mAddressProgress = (ProgressBar)view.findViewById(R.id.addressProgress);
		mAddressProgress.setIndeterminate(true);
		mAddressProgress.setIndeterminateDrawable(mContext.getResources().getDrawable(R.drawable.dark_progress_small_holo));
		
		// The text is shown before the watcher is attached, so filling the field does not reach
		// the watcher's callbacks.
		showSource();
		
		setAdapterByHistory();
		
		// The watcher gets the current mSource as its starting value and reads and writes the
		// address only through these callbacks.
		mSourceEdit.addTextChangedListener(new LocationEditWatcher(mContext, mSourceEdit, mSource, 
			new LocationEditWatcher.ILocationEditWatcher() {
				@Override
				public void onSetAddress(String value) {
					mSource = value;
				}

				@Override
				public void onLocationDefined(ApiWrapper.GeoInfo location) {
					// A null location resets both coordinates to 0, so isLocationDefined turns
					// false while the typed text in mSource stays.
					if (location != null) {
						mLatitude = location.getGeoPoint().getLatitude();
						mLongitude = location.getGeoPoint().getLongitude();
						
						// mSource keeps the bare geocoded address, while the field shows
						// location.toString(), which can be longer.
						mSource = location.getAddress();

						ViewUtils.setViewText((Activity)mSourceEdit.getContext(), mSourceEdit, location.toString());
					} else {
						mLatitude = 0;
						mLongitude = 0;
					}
				}

				@Override
				public ProgressBar onGetAddressProgress() {
					return mAddressProgress;
				}

				@Override
				public String onGetAddress() {
					return mSource;
				}

				@Override
				public void onFirstChanged() {
					mSourceEdit.setError(null);
				}

				@Override
				public void onFinishGeocoding() {
					mOrder.notifyChange();
				}
			}));
		
		ImageView selectFromMap = (ImageView)view.findViewById(R.id.addressLocation);
		// The view's context is cast to Activity, so the row must be inflated inside an Activity.
		selectFromMap.setOnClickListener(getSelectFromMapHandler((Activity)view.getContext()));
	}

	private void setAdapterByHistory() {
		// Suggestions come only when the geocoding source is Yandex; for any other source no
		// adapter is set here.
		if (GeoUtils.GeoCoding.getSource(mContext) == GeoUtils.GeoCoding.Source.Yandex) {
			ArrayList<String> itemList = new ArrayList<String>();
			for (HistoryProvider.HistoryItem item: mHistoryProvider.getItems()) {
				itemList.add(item.getValue());
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.middle_ellipsized_list_item_1,
				android.R.id.text1, itemList);
			mSourceEdit.setAdapter(adapter);
		}
	}
	
	private View.OnClickListener getSelectFromMapHandler(final Activity activty) {
		View.OnClickListener result = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before the overridable map selection starts.
				InputMethodManager imm = (InputMethodManager)activty.getSystemService(
					Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSourceEdit.getWindowToken(), 0);
				selectAddressFromMap(activty);
			}
		};
		return result;
	}

	/**
	 * Для переопределения
	 */
	protected void selectAddressFromMap(Activity activity) {
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double value) {
		mLongitude = value;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double value) {
		mLatitude = value;
	}

	/**
	 * Re-shows the stored text; mSourceEdit must already be bound by setupControlsChangeListeners.
	 */
	public void refreshControls() {
		showSource();
	}
	
	public boolean isLocationDefined() {
		// Either coordinate being nonzero is enough: lat 55.75 with lon 0 counts as defined, and
		// only exact 0/0 does not.
		return mLatitude != 0 || mLongitude != 0;
	}
}
