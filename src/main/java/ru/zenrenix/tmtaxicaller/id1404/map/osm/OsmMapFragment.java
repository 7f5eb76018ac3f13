/*
 * Implements the map screen on an osmdroid MapView: setupMap optionally switches to a custom tile
 * server, restores the saved zoom and centre, installs an empty own-position overlay, starts GPS
 * through a MyLocationNewOverlay subclass and wires the zoom and find-me buttons. GPS fixes and
 * long presses both end in setMyLocationPosition, which places a single own-position marker and
 * then stops location listening. A separate overlay holds the car marker, and the first car
 * position after resetNeedCarPointShowng zooms the map to fit both points. Zoom and centre are
 * written to settings in onPause and read back on the next setup.
 */
package ru.zenrenix.tmtaxicaller.id1404.map.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.map.MapFragment;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class OsmMapFragment extends MapFragment implements OsmOverlay.OsmMapListener {
    private static final int MAX_ZOOM_LEVEL = 18;
    private static final int MIN_ZOOM_LEVEL = 1;
    /**
     * Set when stopping is requested before the GPS overlay exists; nothing in this class clears
     * it, and it blocks both GPS start and long-tap positioning.
     */
    private boolean forceDisableMyLocation;
    private Overlay mCarLocationOverlay;
    private boolean mCarPointSetted;
    private ImageButton mFindMeButton;
    private CommonGeoPoint mMyLocation;
    private OverlayItem mMyLocationItem;
    private Overlay mMyLocationOverlay;
    private MapView mMapView;
    private MyLocationNewOverlay mRealLocationOverlay;
    private ImageButton mZoomMinusButton;
    private ImageButton mZoomPlusButton;
    /**
     * -1 never equals a real zoom level, so the first visibility check always updates the buttons.
     */
    private int mPreviousZoomLevel = -1;
    private CommonGeoPoint mLastCarPosition = null;

    /**
     * Resource proxy for the GPS overlay that swaps the bitmap named "person" for the app's
     * my_location drawable and defers every other lookup to osmdroid's default.
     */
    private class MyResourceProxyImpl extends ResourceProxyImpl {
        public MyResourceProxyImpl(Context context) {
            super(context);
        }

        @Override
        public Bitmap getBitmap(bitmap pResId) {
            String resourceName = pResId.name();
            if (resourceName.equals("person")) {
                return BitmapFactory.decodeResource(OsmMapFragment.this.getResources(), R.drawable.my_location);
            }
            return super.getBitmap(pResId);
        }

        public Drawable getDrawable(bitmap pResId) {
            return super.getDrawable(pResId);
        }
    }

    private class RealLocationOverlay extends MyLocationNewOverlay {
        public RealLocationOverlay(IMyLocationProvider myLocationProvider, MapView mapView, ResourceProxy pResourceProxy) {
            super(myLocationProvider, mapView, pResourceProxy);
        }

        @Override
        public void onLocationChanged(Location location, IMyLocationProvider source) {
            // Fixes arriving while listening is off are dropped entirely, including the overlay's
            // own handling of them.
            if (OsmMapFragment.this.mMyLocationListenEnabled) {
                super.onLocationChanged(location, source);
                // Reported with animate true, so the map pans smoothly to each accepted fix.
                OsmMapFragment.this.setMyLocationPosition(new CommonGeoPoint(location.getLatitude(), location.getLongitude()), true);
            }
        }

        @Override
        public boolean onLongPress(MotionEvent e, MapView mapView) {
            MapView.Projection proj = mapView.getProjection();
            IGeoPoint loc = proj.fromPixels((int) e.getX(), (int) e.getY());
            // E6 values are microdegrees; for example 55751244 / 1000000.0 gives 55.751244
            // degrees.
            OsmMapFragment.this.onLongTap(new CommonGeoPoint(loc.getLatitudeE6() / 1000000.0d, loc.getLongitudeE6() / 1000000.0d));
            return true;
        }
    }

    public int getMapWidth() {
        return this.mMapView.getWidth();
    }

    public void onPause() {
        super.onPause();
        saveMapPosition();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_osm_map;
    }

    protected void setMapView(ViewGroup root) {
        this.mMapView = (MapView) View.inflate(getSupportActivity(), R.layout.part_osm_map, null);
        root.addView(this.mMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setupMap() {
        // An empty string keeps the MapView's default tile source; otherwise the string is the
        // single base URL for 256-pixel PNG tiles limited to zoom 1 through 18.
        String custom = getString(R.string.custom_map_source);
        if (custom.length() > 0) {
            String[] BASE_URL = {custom};
            this.mMapView.setTileSource(new XYTileSource("Mapnik", ResourceProxy.string.mapnik, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, 256, ".png", BASE_URL));
        }
        loadMapPosition();
        // Posts creation of an empty own-position overlay so long presses and touch events reach
        // this fragment before any position is known.
        internalSetMyLocationPosition(null, true);
        this.mMapView.setBuiltInZoomControls(false);
        this.mMapView.setMultiTouchControls(true);
        ResourceProxy rProxy = new MyResourceProxyImpl(this.mMapView.getContext());
        this.mRealLocationOverlay = new RealLocationOverlay(new GpsMyLocationProvider(this.mMapView.getContext()), this.mMapView, rProxy);
        // Must follow creation of mRealLocationOverlay, which internalStartMyLocationListener
        // dereferences.
        internalStartMyLocationListener();
        setupMapControls();
    }

    protected void internalStartMyLocationListener() {
        if (!this.forceDisableMyLocation) {
            this.mRealLocationOverlay.enableMyLocation();
            this.mRealLocationOverlay.getMyLocation();
        }
    }

    private void setupMapControls() {
        // Brought to front so the buttons stay above the map view added in setMapView.
        this.mWholeView.findViewById(R.id.buttons_panel).bringToFront();
        this.mZoomPlusButton = (ImageButton) this.mWholeView.findViewById(R.id.map_zoom_plus);
        this.mZoomMinusButton = (ImageButton) this.mWholeView.findViewById(R.id.map_zoom_minus);
        this.mFindMeButton = (ImageButton) this.mWholeView.findViewById(R.id.map_find_me);
        this.mZoomPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OsmMapFragment.this.changeMapZoom(1);
            }
        });
        this.mZoomMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OsmMapFragment.this.changeMapZoom(-1);
            }
        });
        this.mFindMeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing until an own position has been placed; mMyLocation becomes null
                // again after removeMyLocation.
                if (OsmMapFragment.this.mMyLocation != null) {
                    OsmMapFragment.this.mMapView.getController().animateTo(OsmMapFragment.this.convertGeoPoint(OsmMapFragment.this.mMyLocation));
                }
            }
        });
    }

    protected void changeMapZoom(int delta) {
        int newZoomLevel = this.mMapView.getZoomLevel() + delta;
        // Out-of-range requests are ignored: at zoom 18, +1 gives 19 and the zoom is left
        // unchanged, but the button check still runs.
        if (MIN_ZOOM_LEVEL <= newZoomLevel && newZoomLevel <= MAX_ZOOM_LEVEL) {
            this.mMapView.getController().setZoom(newZoomLevel);
        }
        checkZoomButtonsVisible();
    }

    private void checkZoomButtonsVisible() {
        int currentLevel = this.mMapView.getZoomLevel();
        // Only a changed level touches the buttons; plus hides at 18 and minus at 1, so neither
        // button can push the zoom out of range.
        if (currentLevel != this.mPreviousZoomLevel) {
            this.mPreviousZoomLevel = currentLevel;
            this.mZoomPlusButton.setVisibility(currentLevel < MAX_ZOOM_LEVEL ? View.VISIBLE : View.INVISIBLE);
            this.mZoomMinusButton.setVisibility(currentLevel > MIN_ZOOM_LEVEL ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private GeoPoint convertGeoPoint(CommonGeoPoint point) {
        return new GeoPoint(point.getLatitude(), point.getLongitude());
    }

    protected void internalSetMyLocationPosition(final CommonGeoPoint geoPoint, final boolean animate) {
        // The Handler binds to the calling thread's looper, so this method must be called from a
        // thread that has one; the work runs on a later pass of that loop.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                Activity parent = OsmMapFragment.this.getSupportActivity();
                if (parent != null) {
                    // The old marker overlay is always removed first, so at most one own-position
                    // overlay from this method sits on the map.
                    OsmMapFragment.this.removeMyLocationOverlay();
                    OsmMapFragment.this.mMyLocation = geoPoint;
                    Drawable drawable = OsmMapFragment.this.getResources().getDrawable(R.drawable.my_location);
                    List<OverlayItem> items = new ArrayList<>();
                    if (geoPoint != null) {
                        OsmMapFragment.this.mMyLocationItem = new OverlayItem(null, null, OsmMapFragment.this.convertGeoPoint(geoPoint));
                        OsmMapFragment.this.mMyLocationItem.setMarker(drawable);
                        OsmMapFragment.this.mMyLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                        items.add(OsmMapFragment.this.mMyLocationItem);
                    }
                    // The overlay is rebuilt even with no items, and this fragment is its
                    // listener, so long presses on the map keep reaching onLongTap.
                    OsmMapFragment.this.mMyLocationOverlay = new OsmOverlay(items, drawable, new DefaultResourceProxyImpl(OsmMapFragment.this.mMapView.getContext()), OsmMapFragment.this);
                    OsmMapFragment.this.mMapView.getOverlays().add(OsmMapFragment.this.mMyLocationOverlay);
                    OsmMapFragment.this.mMapView.invalidate();
                    if (geoPoint == null) {
                        return;
                    }
                    if (animate) {
                        OsmMapFragment.this.mMapView.getController().animateTo(OsmMapFragment.this.convertGeoPoint(geoPoint));
                    } else {
                        OsmMapFragment.this.mMapView.getController().setCenter(OsmMapFragment.this.convertGeoPoint(geoPoint));
                    }
                } else {
                    // While the fragment has no activity, the runnable re-posts itself and retries
                    // on the next loop pass.
                    handler.post(this);
                }
            }
        });
    }

    private void removeMyLocationOverlay() {
        if (this.mMyLocationOverlay != null) {
            this.mMapView.getOverlays().remove(this.mMyLocationOverlay);
        }
        if (this.mMyLocationItem != null) {
            this.mMyLocationItem = null;
        }
    }

    public void setCarPoint(CommonGeoPoint carPoint) {
        this.mLastCarPosition = carPoint;
        if (this.mCarLocationOverlay != null) {
            this.mMapView.getOverlays().remove(this.mCarLocationOverlay);
        }
        Drawable drawable = getResources().getDrawable(R.drawable.car);
        OverlayItem item = new OverlayItem(null, null, convertGeoPoint(carPoint));
        item.setMarker(drawable);
        item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        List<OverlayItem> items = new ArrayList<>();
        items.add(item);
        // A null listener makes this overlay decline long presses, so the car marker never
        // triggers onLongTap.
        this.mCarLocationOverlay = new OsmOverlay(items, drawable, new DefaultResourceProxyImpl(this.mMapView.getContext()), null);
        this.mMapView.getOverlays().add(this.mCarLocationOverlay);
        this.mMapView.invalidate();
        // When an own-position marker exists, the view is fitted only the first time after
        // resetNeedCarPointShowng; later car updates move the marker without moving the map.
        if (this.mMyLocationItem != null) {
            if (!this.mCarPointSetted) {
                if (this.mMyLocation != null) {
                    // Example: own position (55.75, 37.61) and car (55.70, 37.65) give north
                    // 55.75, south 55.70, east 37.65, west 37.61, the smallest box holding both.
                    double latNorth = Math.max(this.mMyLocation.getLatitude(), carPoint.getLatitude());
                    double latSouth = Math.min(this.mMyLocation.getLatitude(), carPoint.getLatitude());
                    double lonEast = Math.max(this.mMyLocation.getLongitude(), carPoint.getLongitude());
                    double lonWest = Math.min(this.mMyLocation.getLongitude(), carPoint.getLongitude());
                    BoundingBoxE6 bb = new BoundingBoxE6(latNorth, lonEast, latSouth, lonWest);
                    this.mMapView.zoomToBoundingBox(bb);
                }
                this.mCarPointSetted = true;
                return;
            }
            return;
        }
        // With no own-position marker, the map simply pans to the car.
        this.mMapView.getController().animateTo(convertGeoPoint(carPoint));
    }

    protected void internalStopMyLocationListener() {
        if (this.mRealLocationOverlay != null) {
            this.mRealLocationOverlay.disableMyLocation();
        } else {
            // Remembers the stop request because the GPS overlay has not been created yet.
            this.forceDisableMyLocation = true;
        }
    }

    protected void saveMapPosition() {
        SettingsProvider sp = new SettingsProvider(getActivity());
        // Zoom is stored as a float and truncated back to int in loadMapPosition.
        sp.setFloatSetting(MAP_ZOOM, this.mMapView.getZoomLevel());
        IGeoPoint center = this.mMapView.getMapCenter();
        sp.setFloatSetting(MAP_CENTER_LATITUDE, (float) center.getLatitude());
        sp.setFloatSetting(MAP_CENTER_LONGITUDE, (float) center.getLongitude());
    }

    protected void loadMapPosition() {
        SettingsProvider sp = new SettingsProvider(getActivity());
        float zoomLevel = sp.getFloatSetting(MAP_ZOOM, getFloatResource(R.vals.map_zoom));
        // A zero zoom, latitude or longitude, whether saved or from the resource default, is
        // treated as unset and leaves the map's current value.
        if (zoomLevel != 0.0f) {
            this.mMapView.getController().setZoom((int) zoomLevel);
        }
        double lat = sp.getFloatSetting(MAP_CENTER_LATITUDE, getFloatResource(R.vals.map_latitude));
        double lon = sp.getFloatSetting(MAP_CENTER_LONGITUDE, getFloatResource(R.vals.map_longitude));
        if (lat != 0.0d && lon != 0.0d) {
            this.mMapView.getController().setCenter(new GeoPoint(lat, lon));
        }
    }

    public void removeMyLocation() {
        stopListenMyLocation();
        if (this.mMyLocationItem != null) {
            // Posts a null position, which clears mMyLocation and leaves an empty overlay that
            // still forwards long presses.
            internalSetMyLocationPosition(null, false);
        }
    }

    public void onLongTap(CommonGeoPoint loc) {
        stopListenMyLocation();
        // Listening is stopped first so a later GPS fix cannot overwrite the chosen point; the
        // point then goes through the listener check in setMyLocationPosition.
        if (!this.forceDisableMyLocation) {
            setMyLocationPosition(loc, true);
        }
    }

    public void onOverlayTouchEvent() {
        // Called from the overlay's posted runnable, so the buttons follow pinch zooms as well as
        // button presses.
        checkZoomButtonsVisible();
    }

    public CommonGeoPoint getCarPoint() {
        return this.mLastCarPosition;
    }

    public void resetNeedCarPointShowng() {
        this.mCarPointSetted = false;
    }
}
