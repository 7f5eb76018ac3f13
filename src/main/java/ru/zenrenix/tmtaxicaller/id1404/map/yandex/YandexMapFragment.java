/*
 * Shows a map through the map kit's MapView and keeps a location marker and a car marker on one
 * shared overlay. setupMap applies the configured layer, restores the saved center and zoom, and
 * starts location tracking. Location updates reach internalSetMyLocationPosition through the base
 * class's setMyLocationPosition on the UI thread. setCarPoint moves the car marker and, once after
 * each reset, fits both markers into view. Map events save the center and zoom, which
 * loadMapPosition reads back on the next setup.
 */
package ru.zenrenix.tmtaxicaller.id1404.map.yandex;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.map.MapFragment;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class YandexMapFragment extends MapFragment implements OnMyLocationListener, OnMapListener {

    private MapView mMapView;
    private static final int DEFAULT_MAP_LAYER = 1;
    /**
     * Set when a stop is requested before mMyLocation exists; the next start then disables the
     * overlay instead of subscribing.
     */
    private boolean forceDisableMyLocation;
    private Overlay mOverlay = null;
    private OverlayItem mMyLocationItem = null;
    private OverlayItem mCarItem = null;
    private ImageButton mFindMeButton;
    private MyLocationOverlay mMyLocation = null;

    /**
     * Marks that the car and location markers were already fitted into view; cleared by
     * resetNeedCarPointShowng.
     */
    private volatile boolean mCarPointSetted = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_yandex_map;
    }

    @Override
    protected void setMapView(ViewGroup parentView) {
        mMapView = (MapView) parentView.findViewById(R.id.map);
    }

    @Override
    protected void setupMap() {
        // The layer is switched only when the configured id differs from DEFAULT_MAP_LAYER and the
        // map controller knows that id.
        int mapLayerId = getIntResource(R.integer.map_layer);
        if (mapLayerId != DEFAULT_MAP_LAYER) {
            MapLayer mapLayer = mMapView.getMapController().getMapLayerByLayerId(mapLayerId);
            if (mapLayer != null)
                mMapView.getMapController().setCurrentMapLayer(mapLayer);
        }

        // The overlay must exist before any marker is made, since createItem adds every marker to
        // it.
        mOverlay = new TapedOverlay(mMapView.getMapController());
        mMapView.getMapController().getOverlayManager().addOverlay(mOverlay);
        mMapView.showBuiltInScreenButtons(true);

        mMyLocation = mMapView.getMapController().getOverlayManager().getMyLocation();
        mMyLocation.setVisible(false);
        mMapView.getMapController().addMapListener(this);
        loadMapPosition();
        internalStartMyLocationListener();

        // Both setups can run in this order because the runnable posted here runs only after
        // setupMap returns, when setupFindMeButton has already assigned mFindMeButton.
        setupTlightButton();
        setupFindMeButton();
    }

    @Override
    protected void internalStartMyLocationListener() {
        // If stopping was requested before the overlay existed, the overlay is disabled here
        // instead of being subscribed, once: a later start subscribes. The overlay is enabled
        // again, as a stop disables it.
        if (forceDisableMyLocation) {
            forceDisableMyLocation = false;
            mMyLocation.setEnabled(false);
        }
        else {
            mMyLocationListenEnabled = true;
            mMyLocation.setEnabled(true);
            mMyLocation.addMyLocationListener(this);
        }
    }

    private void setupTlightButton() {
        final JamsButton tlightButton = (JamsButton) mMapView.findViewById(R.id.ymk_semaphore);
        final Handler handler = new Handler();
        // The find-me button's width is 0 until it has been laid out, so the runnable posts itself
        // again until the width is known. It then makes the jams button a square of that size,
        // e.g. 64 by 64 for a 64 px wide button.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int buttonWidth = mFindMeButton.getWidth();
                if (buttonWidth != 0) {

                    ViewGroup.LayoutParams layout = tlightButton.getLayoutParams();
                    layout.width = buttonWidth;
                    layout.height = buttonWidth;
                    tlightButton.setLayoutParams(layout);
                }
                else
                    handler.post(this);
            }
        });
    }

    private void setupFindMeButton() {
        mFindMeButton = (ImageButton) mMapView.findViewById(R.id.ymk_find_me);

        if (mFindMeButton != null) {
            mFindMeButton.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map centers on the location marker first, then on the car marker, and
                    // only with neither marker asks the kit's location overlay to find the user.
                    if (mMyLocationItem != null) {
                        mMapView.getMapController().setPositionAnimationTo(mMyLocationItem.getGeoPoint());
                    }
                    else if (mCarItem != null) {
                        mMapView.getMapController().setPositionAnimationTo(mCarItem.getGeoPoint());
                    }
                    else if (mMyLocation != null)
                        mMyLocation.findMe();
                }
            });
        }
    }

    @Override
    public void onMyLocationChange(final MyLocationItem myLocationItem) {
        // The flag is checked again inside the runnable, because tracking may be stopped between
        // posting and running.
        if (mMyLocationListenEnabled) {
            //В другом потоке обработчики событий могут выполняться в любое время.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMyLocationListenEnabled)
                        setMyLocationPosition(convertGeoPoint(myLocationItem.getGeoPoint()), true);
                }
            });
        }
    }

    private CommonGeoPoint convertGeoPoint(GeoPoint geoPoint) {
        return new CommonGeoPoint(geoPoint.getLat(), geoPoint.getLon());
    }

    private GeoPoint convertGeoPoint(CommonGeoPoint geoPoint) {
        return new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    @Override
    protected void internalSetMyLocationPosition(CommonGeoPoint geoPoint, boolean useAnimation) {
        // A null position removes the location marker rather than moving it.
        if (geoPoint == null)
            removeMyLocation();
        else {
            GeoPoint point = convertGeoPoint(geoPoint);
            if (mMyLocationItem == null)
                mMyLocationItem = createItem(R.drawable.my_location,
                                             point,
                                             PointOffset.BottomCenter);
            else
                mMyLocationItem.setGeoPoint(point);


            // The map follows the location only while no car marker exists, so a location update
            // doesn't pull the view away from the car.
            if (mCarItem == null) {
                if (useAnimation)
                    mMapView.getMapController().setPositionAnimationTo(point);
                else
                    mMapView.getMapController().setPositionNoAnimationTo(point);

                mMapView.getMapController().notifyRepaint();
            }
        }
    }

    private OverlayItem createItem(int drawable, GeoPoint position, PointOffset pointOffset) {
        Drawable myLocationPicture = getResources().getDrawable(drawable);
        OverlayItem result = new OverlayItem(position, myLocationPicture);

        mOverlay.addOverlayItem(result);

        // BottomCenter shifts the picture by half its intrinsic height, e.g. 24 px for a 48 px
        // image; Center leaves the offset as the kit sets it.
        switch (pointOffset) {
            case BottomCenter:
                result.setOffsetY(myLocationPicture.getIntrinsicHeight() / 2);
                break;
        }

        return result;
    }

    @Override
    public void setCarPoint(CommonGeoPoint point) {
        GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
        if (mCarItem == null)
            mCarItem = createItem(R.drawable.car, geoPoint, PointOffset.Center);
        else
            mCarItem.setGeoPoint(geoPoint);

        // With no location marker the map animates to the car on every call; otherwise it fits
        // both markers only on the first call after a reset.
        if (mMyLocationItem != null) {
            if (!mCarPointSetted) {
                if (mMyLocation != null) {

                    // Builds the box around both points, e.g. location (55.70, 37.60) and car
                    // (55.76, 37.64) give center (55.73, 37.62) and a span of 0.06 by 0.04
                    // degrees.
                    double maxLat = Math.max(mMyLocationItem.getGeoPoint().getLat(), point.getLatitude());
                    double minLat = Math.min(mMyLocationItem.getGeoPoint().getLat(), point.getLatitude());
                    double maxLon = Math.max(mMyLocationItem.getGeoPoint().getLon(), point.getLongitude());
                    double minLon = Math.min(mMyLocationItem.getGeoPoint().getLon(), point.getLongitude());

                    mMapView.getMapController().setPositionNoAnimationTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
                    mMapView.getMapController().setZoomToSpan(maxLat - minLat, maxLon - minLon);

                    // The top-left screen corner gives the highest visible latitude and lowest
                    // longitude, the bottom-right corner the lowest latitude and highest
                    // longitude.
                    GeoPoint leftTopPoint = mMapView.getMapController().getGeoPoint(new ScreenPoint(0, 0));
                    GeoPoint rightBottomPoint = mMapView.getMapController().getGeoPoint(new ScreenPoint(mMapView.getWidth() - 1, mMapView.getHeight() - 1));

                    // If zooming to the span still leaves either point outside these corners, the
                    // map zooms out one level.
                    if (minLat < rightBottomPoint.getLat() || minLon < leftTopPoint.getLon() || maxLat > leftTopPoint.getLat() || maxLon > rightBottomPoint.getLon())
                        mMapView.getMapController().setZoomCurrent(mMapView.getMapController().getZoomCurrent() - 1);
                }
                // The flag is set even when mMyLocation is null, so this path runs at most once
                // per reset.
                mCarPointSetted = true;
            }
        }
        else mMapView.getMapController().setPositionAnimationTo(geoPoint);

        mMapView.getMapController().notifyRepaint();
    }


    private class TapedOverlay extends Overlay {
        public TapedOverlay(MapController mapController) {
            super(mapController);
        }

        @Override
        public boolean onLongPress(float x, float y) {
            boolean result = false;

            // When a long press is allowed, location tracking is stopped so that later fixes don't
            // move the marker off the point the user picked. The marker is then placed at that
            // point without animation.
            if (isLongTapEnabled()) {
                ScreenPoint screenPoint = new ScreenPoint(x, y);
                GeoPoint geoPoint = mMapView.getMapController().getGeoPoint(screenPoint);
                stopListenMyLocation();
                setMyLocationPosition(convertGeoPoint(geoPoint), false);

                // Returning true reports the press as handled; with long taps disabled the press
                // passes on.
                result = true;
            }

            return result;
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            boolean result = false;

            // Any exception from the kit's own tap handling is swallowed and reported as not
            // handled.
            try {
                result = super.onSingleTapUp(x, y);
            }
            catch (Exception e) {
                //Ignore
            }

            return result;
        }
    }

    private enum PointOffset {
        Center,
        BottomCenter
    }

    public MapView getMapView() {
        return mMapView;
    }

    @Override
    protected void internalStopMyLocationListener() {
        // If the location overlay doesn't exist yet, only the flag is recorded, and
        // internalStartMyLocationListener acts on it later.
        if (mMyLocation != null) {
            mMyLocation.removeMyLocationListener(this);
            mMyLocation.setEnabled(false);
        }
        else
            forceDisableMyLocation = true;
    }

    @Override
    public void onMapActionEvent(MapEvent mapEvent) {
        int msg = mapEvent.getMsg();
        // Only these three event codes trigger a save; all other map events are ignored.
        if (msg == 9
                || msg == 3
                || msg == 6)
            saveMapPosition();
    }

    @Override
    protected void saveMapPosition() {
        SettingsProvider settingsProvider = new SettingsProvider(getActivity());
        // Latitude and longitude are narrowed to float for storage, so the restored center can
        // differ slightly from the saved one.
        settingsProvider.setFloatSetting(MAP_ZOOM, mMapView.getMapController().getZoomCurrent());
        GeoPoint geoPoint = mMapView.getMapController().getMapCenter();
        settingsProvider.setFloatSetting(MAP_CENTER_LATITUDE, (float) geoPoint.getLat());
        settingsProvider.setFloatSetting(MAP_CENTER_LONGITUDE, (float) geoPoint.getLon());
    }

    @Override
    protected void loadMapPosition() {
        SettingsProvider settingsProvider = new SettingsProvider(getActivity());

        float zoom = settingsProvider.getFloatSetting(MAP_ZOOM, getFloatResource(R.vals.map_zoom));
        // A zoom of 0 counts as unset and leaves the map's current zoom in place.
        if (zoom != 0)
            mMapView.getMapController().setZoomCurrent(zoom);

        double latitude = settingsProvider.getFloatSetting(MAP_CENTER_LATITUDE, getFloatResource(R.vals.map_latitude));
        double longitude = settingsProvider.getFloatSetting(MAP_CENTER_LONGITUDE, getFloatResource(R.vals.map_longitude));

        // The center is restored only when both coordinates are nonzero, so a point with zero
        // latitude or zero longitude is never restored.
        if ((latitude != 0) && (longitude != 0)) {
            GeoPoint geoPoint = new GeoPoint(latitude, longitude);
            mMapView.getMapController().setPositionNoAnimationTo(geoPoint);
        }
    }

    @Override
    public void removeMyLocation() {
        // Does nothing if there is no location marker. Tracking is stopped before the marker is
        // dropped, since a later update would otherwise create it again through
        // internalSetMyLocationPosition.
        if (mMyLocationItem != null) {
            stopListenMyLocation();
            mOverlay.removeOverlayItem(mMyLocationItem);
            mMyLocationItem = null;
            mMapView.getMapController().notifyRepaint();
        }
    }

    @Override
    public int getMapWidth() {
        return mMapView.getWidth();
    }

    @Override
    public CommonGeoPoint getCarPoint() {
        // Returns null while no car marker has been placed.
        return mCarItem == null ? null : convertGeoPoint(mCarItem.getGeoPoint());
    }

    @Override
    public void resetNeedCarPointShowng() {
        // The next setCarPoint call will fit both markers into view again, provided a location
        // marker exists.
        mCarPointSetted = false;
    }
}
