/*
 * Base screen for choosing a pickup address on a map, either by typing into an autocompleting
 * field or by moving the map position. Map positions are turned into addresses by a remote
 * geocoder or by a single worker thread that queries the local address database. Both paths store
 * the result in volatile fields holding the address and coordinates, which are read and written
 * from the UI and worker threads. Latitude and longitude both equal to 0 means "no location",
 * which makes committing the order ask for confirmation before the subclass's createNewOrder runs.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ProgressBar;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses;
import ru.zenrenix.tmtaxicaller.id1404.db.LocalDb;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.id1404.map.MapFragment;
import ru.zenrenix.tmtaxicaller.id1404.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.map.yandex.YandexMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.HistoryProvider;

public abstract class CustomMapActivity extends TaxiCallerActivity implements MapFragment.PositionChangeListener, ConfirmUnknownAddressListener {
    /**
     * Created in onCreate, or reused when the fragment manager already holds one in the content
     * slot.
     */
    protected MapFragment mMapFragment;
    protected AutoCompleteTextView mOrderAddressEdit;
    private ExecutorService mExecutorService;
    /**
     * Two positions whose latitudes and longitudes each differ by less than this many degrees
     * count as the same point, so geocoding is skipped.
     */
    private final double POINT_ACCURACY = 1e-9;
    protected volatile String mOrderAddress = null;
    protected volatile double mOrderLatitude = 0;
    protected volatile double mOrderLongitude = 0;
    /**
     * Set in onCreate so that the first onResume builds the controls and map, while later resumes
     * only reattach the map to its container.
     */
    protected boolean mFirstCall = false;
    private volatile LocationEditWatcher mFromAddressWatcher;
    protected ProgressBar mAddressProgress;
    private ViewGroup mMapContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_map);
        mFirstCall = true;

        // A map fragment that the fragment manager already holds is reused instead of being added
        // a second time.
        mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.content);
        if (mMapFragment == null) {
            switch (GeoUtils.MapType.getSource(this)) {
                case Yandex:
                    mMapFragment = new YandexMapFragment();
                    break;
                case OSM:
                    mMapFragment = new OsmMapFragment();
                    break;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.content, mMapFragment).commit();
        }
    }

    private ViewGroup getMapContainer() {
        if (mMapContainer == null) {
            mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        }
        return mMapContainer;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFirstCall) {
            setupControls();
            setupMap();
            mFirstCall = false;
        } else {
            mMapFragment.resetMap(getMapContainer());
        }
        mAddressProgress.setVisibility(View.INVISIBLE);
    }

    protected void setupControls() {
        mOrderAddressEdit = (AutoCompleteTextView) findViewById(R.id.fromAddressEdit);

        // The watcher keeps the typed text and the stored address and coordinates in sync through
        // the callbacks below.
        mFromAddressWatcher = new LocationEditWatcher(this, mOrderAddressEdit, mOrderAddress, new LocationEditWatcher.ILocationEditWatcher() {

            @Override
            public void onLocationDefined(ApiWrapper.GeoInfo coord) {
                // A null result resets the coordinates to 0,0, the "no location" marker, and
                // leaves the map alone.
                if (coord != null) {
                    mOrderLatitude = coord.getGeoPoint().getLatitude();
                    mOrderLongitude = coord.getGeoPoint().getLongitude();
                } else {
                    mOrderLatitude = 0;
                    mOrderLongitude = 0;
                }
                if (mOrderLatitude != 0 || mOrderLongitude != 0) {
                    // The activity's location listener is detached while the map is moved to the
                    // resolved point, and the finally block reattaches it even if the move throws.
                    mMapFragment.setLocationListener(null);
                    try {
                        mOrderAddress = coord.getAddress();
                        mMapFragment.setMyLocationPosition(coord.getGeoPoint(), true);
                    } finally {
                        mMapFragment.setLocationListener(CustomMapActivity.this);
                    }
                }

            }

            @Override
            public void onSetAddress(String address) {
                mOrderAddress = address;
            }

            @Override
            public String onGetAddress() {
                return mOrderAddress;
            }

            @Override
            public void onFirstChanged() {
                // reset current location
                mMapFragment.stopListenMyLocation();
                mMapFragment.removeMyLocation();
            }

            @Override
            public ProgressBar onGetAddressProgress() {
                return mAddressProgress;
            }
            @Override
            public void onFinishGeocoding() {

            }
        });

        mOrderAddressEdit.addTextChangedListener(mFromAddressWatcher);
        
        // History suggestions are loaded only when geocoding is not local.
        if (GeoUtils.GeoCoding.getSource(this) != GeoUtils.GeoCoding.Source.Local) {
            ArrayList<String> addresses = new ArrayList<String>();
            for (HistoryProvider.HistoryItem item: new HistoryProvider(this).getItems()) {
                addresses.add(item.getValue());
            }
    
            mOrderAddressEdit.setAdapter(new ArrayAdapter<String>(this, R.layout.middle_ellipsized_list_item_1, android.R.id.text1, addresses));
        }

        mAddressProgress = (ProgressBar) findViewById(R.id.addressProgress);
        mAddressProgress.setIndeterminate(true);
        mAddressProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.dark_progress_small_holo));
    }

    protected void setupMap() {
        mMapFragment.setLongTapEnabled(true);
    }

    @Override
    protected void addMenuItems(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_order, menu);
    }

    @Override
    public boolean onPositionChange(GeoUtils.CommonGeoPoint position, boolean fromAutocorrection) {
        boolean processed = true;
        if ((position != null) && (
                !(Math.abs(position.getLatitude() - mOrderLatitude) < POINT_ACCURACY)
                || !(Math.abs(position.getLongitude() - mOrderLongitude) < POINT_ACCURACY)
        )) {
            if (fromAutocorrection && (mOrderAddressEdit.getEditableText().toString().length() != 0)) {
                processed = false;
            }
            if (processed) {
                switch (GeoUtils.GeoCoding.getSource(this)) {
                    case Yandex:
                        geoCodeWithYandex(position);
                        break;
                    case Local:
                        geoCodeLocal(position, fromAutocorrection);
                        break;
                }
            }
        }

        return processed;
    }

    private void geoCodeLocal(final GeoUtils.CommonGeoPoint position, final boolean isAutoLocation) {
        // The pool is created lazily with double-checked locking on the class object. Its single
        // thread runs lookups one at a time, in the order they are submitted.
        if (mExecutorService == null) {
            synchronized (this.getClass()) {
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
            }
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean addedSpecialItem = false;
                try {
                    List <DbAddresses.AddressItem> addresses;
                    // The first search uses the minimum radius times 1.2. For example, with a
                    // minimum of 100 the radius is 120 m, but maxDistance stays at 100 for the
                    // later comparison.
                    double maxDistance = getResources().getInteger(R.integer.min_searching_meters);
                    addresses = LocalDb.
                            instance(CustomMapActivity.this).
                            getNearest(position.getLatitude(), position.getLongitude(),
                                    maxDistance * 1.2,
                                    getResources().getInteger(R.integer.max_searched_items_count));
                    // If nothing is close, the search is repeated with the maximum radius, and an
                    // item naming the raw coordinates is put first, so the list is never empty
                    // after this point.
                    if (addresses.size() == 0) {
                        maxDistance = getResources().getInteger(R.integer.max_searching_meters);
                        addresses =
                                LocalDb.instance(CustomMapActivity.this).
                                        getNearest(position.getLatitude(), position.getLongitude(),
                                                maxDistance,
                                                getResources().getInteger(R.integer.max_searched_items_count));
                        addresses.add(0, new DbAddresses.POI(
                                getString(R.string.addressNotFoundFormat, position.getLatitude(), position.getLongitude()),
                                null,
                                position.getLatitude(), position.getLongitude()
                        ));
                        addedSpecialItem = true;
                    }
                    if (addresses.size() > 0) {
                        boolean forceShowOneItem = false;
                        if (addresses.size() > 1) {
                            // pick the nearest item when it is clearly closer than the second one
                            double distanceFirst = 1000 * GeoUtils.getDistanceInKm(position.getLatitude(), position.getLongitude(),
                                    addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                            double distanceSecond = 1000 * GeoUtils.getDistanceInKm(position.getLatitude(), position.getLongitude(),
                                    addresses.get(1).getLatitude(), addresses.get(1).getLongitude());
                            // A single result is forced only when the second result is farther
                            // than maxDistance and more than 1.2 times farther than the first. For
                            // example, with maxDistance 100, a first result at 50 m and a second
                            // at 130 m gives 130 > 100 and a ratio of 2.6 > 1.2, so it is forced.
                            // A coordinates item added as a fallback never forces this.
                            forceShowOneItem = !addedSpecialItem && (distanceSecond > maxDistance) && (distanceSecond/distanceFirst > 1.2);
                        }
                        // Autolocation, a clear winner or a lone result fills the field directly
                        // with the first item. Otherwise the candidates are offered as
                        // suggestions.
                        if (isAutoLocation || forceShowOneItem || (addresses.size() == 1)) {
                            final DbAddresses.AddressItem active = addresses.get(0);
                            final String orderAddress = active.toString();
                            // The shared fields are set on the worker thread right away, while the
                            // edit field is changed on the UI thread.
                            mOrderAddress = orderAddress;
                            mOrderLatitude = active.getLatitude();
                            mOrderLongitude = active.getLongitude();
                            CustomMapActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mFromAddressWatcher.setLastAddress(active);
                                    mOrderAddressEdit.setText(orderAddress);
                                    mOrderAddressEdit.setSelection(orderAddress.length());
                                    mOrderAddressEdit.dismissDropDown();
                                }
                            });
                        } else {
                            mFromAddressWatcher.setSuggestList(addresses, true, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void geoCodeWithYandex(final GeoUtils.CommonGeoPoint position) {
        ApiWrapper.forwardGeoCode(this, position, new ApiWrapper.AddressListener() {
            @Override
            public void onResult(final String orderAddress) {
                mOrderAddress = orderAddress;
                // The stored coordinates come from the position that was geocoded, not from the
                // geocoder's answer.
                mOrderLatitude = position.getLatitude();
                mOrderLongitude = position.getLongitude();
                ViewUtils.setViewText(CustomMapActivity.this, mOrderAddressEdit, mOrderAddress);
            }
        });
    }

    @Override
    public void confirmUnknownAddress() {
        createNewOrder();
    }

    public void handleCommitNewOrder(MenuItem item) {
        // Coordinates of exactly 0,0 mean no location was resolved, so the user must confirm
        // through the dialog, whose confirmation calls createNewOrder through
        // confirmUnknownAddress.
        if ((mOrderLatitude == 0) && (mOrderLongitude == 0)) {
            ConfirmUnknownAddressDialog dialog = new ConfirmUnknownAddressDialog(R.string.confirmUnknownAddressMessage);
            dialog.show(getSupportFragmentManager());
        } else {
            createNewOrder();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location tracking stops whenever the screen is paused.
        mMapFragment.stopListenMyLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The local lookups' worker thread ends with the screen.
        if (mExecutorService != null) {
            // shutdown accepts no new lookups but lets tasks already queued finish.
            mExecutorService.shutdown();
        }
    }

    /**
     * Subclasses build the order from mOrderAddress and the stored coordinates.
     */
    protected abstract void createNewOrder();

}
