/*
 * Turns typing in an address field into address suggestions shown in the field's drop-down list,
 * and reports the chosen address and its coordinates to the owner through ILocationEditWatcher.
 * Each edit is handed to the UI thread, compared with the address the owner holds, and, once long
 * enough, starts a delayed lookup that is restarted on every further keystroke. The lookup goes
 * either to the Yandex geocoder through GeoUtils or to the local address database on a single
 * shared worker thread. Results are shown through setSuggestList, and a tap on an item reports the
 * address and location back to the owner. mLastAddress keeps the last local pick so that later
 * local searches can be narrowed to the houses of an already chosen street.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.misc;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ProgressBar;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.AddressItem;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.AddressType;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.Street;
import ru.zenrenix.tmtaxicaller.id1404.db.LocalDb;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.GeoCoding;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper.GeoInfo;

/**
 * This class processes editing of an address edit text. When the text in the edit object
 * is modified, it uses a drop down list to show addresses which are similar to the entered text.
 */

public class LocationEditWatcher extends CustomTextWatcher {

    // to make some delay for request in case user is still modifying text
    private volatile Handler mTimer = null;
    /**
     * Created once and reused, so removeCallbacks can cancel the pending lookup by identity. It
     * keeps the geocoding source that was read when it was first built.
     */
    private volatile Runnable mTimerCallBack = null;
    /**
     * Delay in milliseconds before a lookup starts. The constructor sets it to 3000 for Yandex and
     * 300 for the local database.
     */
    private int timerInterval;

    private AutoCompleteTextView mEdit;
    /**
     * Last item picked from a local list, or given through setLastAddress. The worker thread reads
     * and clears it, and the UI thread sets it.
     */
    private AddressItem mLastAddress = null;
    /**
     * Static, so every watcher shares one single-thread pool, and local queries run one at a time
     * in the order they were submitted.
     */
    private static ExecutorService mExecutorService = null;

    private Context mContext;
    private ILocationEditWatcher mLocationRecognizer;

    /**
     * The owner keeps the current address text and location. The watcher reads the text with
     * onGetAddress, writes it with onSetAddress, and passes null to onLocationDefined when the
     * location becomes unknown.
     */
    public interface ILocationEditWatcher {
        public void onFirstChanged();

        public void onLocationDefined(GeoInfo location);

        public void onFinishGeocoding();

        public void onSetAddress(String address);

        public ProgressBar onGetAddressProgress();

        public String onGetAddress();
    }

    /**
     * The switch fixes the lookup delay from the geocoding source configured for the context.
     */
    public LocationEditWatcher(Context context, AutoCompleteTextView edit, String address, ILocationEditWatcher locationRecognizer) {
        mContext = context;
        mEdit = edit;
        mLocationRecognizer = locationRecognizer;
        switch (GeoCoding.getSource(context)) {
            case Yandex:
                timerInterval = 3000;
                break;
            case Local:
                timerInterval = 300;
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // checkChange(s) must run from UI Thread
        // if we run it now, then text will be fully modified in GUI, and we get old text instead of new
        new Handler().post(new Runnable() {
            public void run() {
                checkChange(s);
            }
        });
    }

    /**
     * Runs on the UI thread. It does something only when the text differs from the owner's stored
     * address, so calls to setText that leave the text unchanged end here.
     */
    private void checkChange(final Editable s) {
        mEdit.setError(null);
        final String newAddress = s.toString();
        final String oldAddress = mLocationRecognizer.onGetAddress();
        // if text was chaged
        if (!newAddress.equals(oldAddress)) {
            mLocationRecognizer.onFirstChanged();
            // the address was edited by hand
            // => reset old coordinate value
            mLocationRecognizer.onLocationDefined(null);
            // remember new value for future changes
            mLocationRecognizer.onSetAddress(newAddress);
            // if road text more than N symbols, it will check
            if (newAddress.trim().length() >= mContext.getResources().getInteger(R.integer.min_chars_for_search)) {
                final GeoCoding.Source geocodingSource = GeoCoding.getSource(mContext);
                if (mTimer == null) {
                    // Created on the UI thread, so the delayed callback also runs on the UI
                    // thread.
                    mTimer = new Handler();
                }
                if (mTimerCallBack == null) {
                    mTimerCallBack = new Runnable() {
                        @Override
                        public void run() {
                            // the user may have cleared the edit text while waiting
                            String address = mLocationRecognizer.onGetAddress();
                            // Reads the address again when the timer fires, because the user may
                            // have cleared it during the delay.
                            if (address != null && address.length() != 0) {
                                mLocationRecognizer.onGetAddressProgress().setVisibility(View.VISIBLE);
                                switch (geocodingSource) {
                                    case Yandex:
                                        geoCodeWithYandex(address);
                                        break;
                                    case Local:
                                        geoCodeLocal(address);
                                }
                            }
                        }
                    };
                }
                // Debounce: cancelling the pending run before reposting means that with the 300 ms
                // local delay, typing "Len" and then "Lenin" within 300 ms gives one lookup, for
                // "Lenin".
                mTimer.removeCallbacks(mTimerCallBack);
                mTimer.postDelayed(mTimerCallBack, timerInterval);
            }
        }
    }

    /**
     * Double-checked creation under the class lock, so parallel first calls still share one pool.
     */
    private void geoCodeLocal(final String searchAddress) {

        if (mExecutorService == null) {
            synchronized (getClass()) {
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
            }
        }
        mExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // Without a prior pick, streets and POIs matching the text are searched.
                    if (mLastAddress == null) {
                        suggestStreetsAndPOIs(searchAddress);
                    } else if (!mLastAddress.contained(searchAddress)) {
                        // If a house was picked and the text no longer holds it but still holds
                        // its street, that street's houses are listed again instead of running a
                        // new search.
                        if (mLastAddress.getType() == AddressType.House && mLastAddress.getParent().contained(searchAddress)) {
                            suggestHouses((Street) mLastAddress.getParent());
                        } else {
                            mLastAddress = null;
                            suggestStreetsAndPOIs(searchAddress);
                        }
                    } else {
                        hideProgress();
                        checkLastSuggestion();
                    }
                } catch (IOException e) {
                    // Hides the progress bar so a failed query does not leave it showing.
                    e.printStackTrace();
                    hideProgress();
                }
            }
        });
    }

    /**
     * If the current list has no items and the text has leading or trailing spaces, the text is
     * trimmed on the UI thread and the cursor moved to the end. The trimmed text differs from the
     * stored address, so the watcher runs the pipeline again.
     */
    protected void checkLastSuggestion() {
        ListAdapter adapter = mEdit.getAdapter();
        if (adapter != null) {
            final String testText = mEdit.getEditableText().toString();
            if (adapter.getCount() == 0 && !testText.equals(testText.trim())) {
                Activity activity = (Activity) mEdit.getContext();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mEdit.setText(testText.trim());
                        int selection = mEdit.getEditableText().toString().length();
                        mEdit.setSelection(selection);
                    }
                });
            }
        }
    }

    /**
     * Lists every house of the street through a plain ArrayAdapter, while the streets-and-POIs
     * path uses AllItemsAdapter.
     */
    protected void suggestHouses(Street street) throws IOException {
        LocalDb db = LocalDb.instance(mContext);
        List<AddressItem> objects = db.getHouses(street);
        setSuggestList(objects, false, true);
    }

    private void suggestStreetsAndPOIs(String searchAddress) throws IOException {
        // The configured limit bounds how many rows the database query returns.
        int maxObjectsCount = mContext.getResources().getInteger(R.integer.max_searched_items_count);
        List<AddressItem> objects = LocalDb.instance(mContext).getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount);
        setSuggestList(objects, false, false);
    }

    public void setSuggestList(final List<AddressItem> objects, final boolean needClearEdit, final boolean useStandartAdapter) {

        // The edit's context is cast to Activity so that the adapter and text changes run on the
        // UI thread, even when called from the worker thread.
        Activity activity = (Activity) mEdit.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ArrayAdapter<AddressItem> objectsAdapter;
                if (useStandartAdapter) {
                    objectsAdapter = new ArrayAdapter<>(mContext, R.layout.middle_ellipsized_list_item_1, android.R.id.text1, objects);
                } else {
                    objectsAdapter = new AllItemsAdapter<>(mContext, R.layout.middle_ellipsized_list_item_1, android.R.id.text1, objects);
                }
                mEdit.setAdapter(objectsAdapter);
                if (needClearEdit) {
                    mEdit.setText("");
                } else {
                    // Setting the same text again leaves checkChange with nothing to do when it
                    // matches the stored address. The cursor is moved to the end because setText
                    // moves it.
                    mEdit.setText(mEdit.getText());
                    mEdit.setSelection(mEdit.getText().length());
                }
                objectsAdapter.notifyDataSetChanged();
                mEdit.showDropDown();
                hideProgress();

                // Each new list replaces the click listener, so a tap always refers to the adapter
                // shown at that moment.
                mEdit.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // some address was selected, so we not need to use timer
                        if (mTimer != null && mTimerCallBack != null) {
                            // Cancels the pending typed-text lookup so it cannot overwrite the
                            // picked item.
                            mTimer.removeCallbacks(mTimerCallBack);
                        }
                        mLastAddress = objectsAdapter.getItem(position);
                        setSuggestItem();
                    }

                });

            }
        });

    }

    /**
     * Shows Yandex results. A tap reports the address, its GeoInfo location and the end of
     * geocoding at once, with no second lookup.
     */
    public void setSuggestList(final List<GeoInfo> objects) {
        Activity activity = (Activity) mEdit.getContext();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AllItemsAdapter<GeoInfo> adapter = new AllItemsAdapter<>(mContext, R.layout.middle_ellipsized_list_item_1, android.R.id.text1, objects);
                mEdit.setAdapter(adapter);
                mEdit.setText(mEdit.getText());
                mEdit.setSelection(mEdit.getText().length());
                adapter.notifyDataSetChanged();
                mEdit.showDropDown();
                hideProgress();

                mEdit.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // some address was selected, so we not need to use timer
                        if (mTimer != null && mTimerCallBack != null) {
                            mTimer.removeCallbacks(mTimerCallBack);
                        }
                        GeoInfo selectedAddress = adapter.getItem(position);
                        mLocationRecognizer.onSetAddress(selectedAddress.getAddress());
                        mLocationRecognizer.onLocationDefined(selectedAddress);
                        mLocationRecognizer.onFinishGeocoding();
                    }

                });

            }
        });
    }

    private void geoCodeWithYandex(String searchAddress) {

        GeoUtils.geoCodeWithYandex(mContext, searchAddress, new GeoUtils.GeoInfoListener() {

            @Override
            public void onResult(List<GeoInfo> geoInfoList) {

                // A null list does nothing. An empty list marks the field with an "unknown
                // address" error, one result is taken at once, and two or more are offered as a
                // list.
                if (geoInfoList != null) {
                    switch (geoInfoList.size()) {
                        case 0:
                            Activity activity = (Activity) mEdit.getContext();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mEdit.setError(mContext.getString(R.string.confirmUnknownAddressMessage));
                                }
                            });
                            break;
                        case 1:
                            mLocationRecognizer.onLocationDefined(geoInfoList.get(0));
                            // The single result's text replaces what the user typed.
                            ViewUtils.setViewText((Activity) mEdit.getContext(), mEdit, geoInfoList.get(0).toString());
                            break;
                        default: // 2+
                            setSuggestList(geoInfoList);
                    }
                    mLocationRecognizer.onFinishGeocoding();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Posts to the UI thread, so the worker thread and result callbacks can call it.
     */
    private void hideProgress() {
        Activity activity = (Activity) mEdit.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mLocationRecognizer.onGetAddressProgress().setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Lets the owner seed the pick that geoCodeLocal starts from.
     */
    public void setLastAddress(AddressItem addressItem) {
        mLastAddress = addressItem;
    }

    private void setSuggestItem() {

        mLocationRecognizer.onSetAddress(mLastAddress.toString());

        AddressType addressType = mLastAddress.getType();

        switch (addressType) {
            case Street:
                // A picked street gets ", " appended so that the user can go on with a house
                // number. For example "Lenina" becomes "Lenina, ".
                String text = mLastAddress.toString() + ", ";
                mEdit.setText(text);

                // posted so that the edit text applies the new text first
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            suggestHouses((Street) mLastAddress);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case POI:
                mLocationRecognizer.onSetAddress(mLastAddress.toString());
                // A POI becomes a GeoInfo with its name in the street slot, no house and its own
                // coordinates.
                mLocationRecognizer.onLocationDefined(new GeoInfo(mContext, mLastAddress.getName(), null, mLastAddress.getCity(), new CommonGeoPoint(mLastAddress.getLatitude(), mLastAddress.getLongitude())));
                mLocationRecognizer.onFinishGeocoding();
                break;
            case House:
                mLocationRecognizer.onSetAddress(mLastAddress.toString());
                // A house becomes a GeoInfo holding the parent street's name, the house name, the
                // city and the house coordinates.
                mLocationRecognizer.onLocationDefined(new GeoInfo(mContext, mLastAddress.getParent().getName(), mLastAddress.getName(), mLastAddress.getCity(), new CommonGeoPoint(mLastAddress.getLatitude(), mLastAddress.getLongitude())));

                mLocationRecognizer.onFinishGeocoding();
                break;
        }
    }

}
