/*
 * Abstract base for a map screen: onCreateView inflates the subclass layout, then calls setMapView
 * and setupMap in that order, so a subclass must create its map view before configuring it. It
 * tracks whether device location updates are wanted. It passes every new own-position point
 * through an optional PositionChangeListener on the UI thread before the subclass draws it. Once a
 * point has been accepted and drawn, location listening is switched off, so one accepted point
 * ends tracking until startListenMyLocation is called again.
 */
package ru.zenrenix.tmtaxicaller.id1404.map;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.id1404.utils.ResourceUtils;

public abstract class MapFragment extends Fragment {
    protected static final String MAP_ZOOM = "map_zoom";
    protected static final String MAP_CENTER_LATITUDE = "map_center_lat";
    protected static final String MAP_CENTER_LONGITUDE = "map_center_lon";

    protected PositionChangeListener mLocationListener = null;
    /**
     * Starts true, so the first startListenMyLocation call does nothing until stopListenMyLocation
     * has run; the flag makes repeated start or stop calls harmless.
     */
    protected boolean mMyLocationListenEnabled = true;
    /**
     * Volatile so reads from any thread see the latest value written by the setter.
     */
    private volatile boolean mLongTapEnabled = false;
    protected ViewGroup mWholeView;

    public interface PositionChangeListener {
        boolean onPositionChange(CommonGeoPoint point, boolean alwaysChangeMapCenter);
    }

    public abstract CommonGeoPoint getCarPoint();

    protected abstract int getLayoutId();

    public abstract int getMapWidth();

    public abstract void removeMyLocation();

    public abstract void resetNeedCarPointShowng();

    public abstract void setCarPoint(CommonGeoPoint carPoint);

    protected abstract void internalSetMyLocationPosition(CommonGeoPoint position, boolean animate);

    protected abstract void internalStartMyLocationListener();

    protected abstract void internalStopMyLocationListener();

    protected abstract void loadMapPosition();

    protected abstract void saveMapPosition();

    protected abstract void setMapView(ViewGroup root);

    protected abstract void setupMap();

    protected float getFloatResource(int resourseId) {
        return ResourceUtils.getFloatResource(getSupportActivity(), resourseId);
    }

    protected int getIntResource(int resourseId) {
        return getResources().getInteger(resourseId);
    }

    public boolean isLongTapEnabled() {
        return this.mLongTapEnabled;
    }

    public void setLongTapEnabled(boolean longTapEnabled) {
        this.mLongTapEnabled = longTapEnabled;
    }

    public void resetMap(ViewGroup root) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is what the fragment
        // hands back to its host.
        this.mWholeView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        setMapView(this.mWholeView);
        setupMap();
        return this.mWholeView;
    }

    public void startListenMyLocation() {
        if (!this.mMyLocationListenEnabled) {
            this.mMyLocationListenEnabled = true;
            internalStartMyLocationListener();
        }
    }

    public void stopListenMyLocation() {
        if (this.mMyLocationListenEnabled) {
            this.mMyLocationListenEnabled = false;
            internalStopMyLocationListener();
        }
    }

    /**
     * Ignored while the fragment is not attached, because the three-argument form needs the
     * hosting activity to post onto its UI thread.
     */
    public void setMyLocationPosition(final CommonGeoPoint geoPoint, final boolean animate) {
        if (isAdded()) {
            setMyLocationPosition(geoPoint, animate, false);
        }
    }

    protected void setMyLocationPosition(final CommonGeoPoint geoPoint, final boolean animate, final boolean alwaysChangeMapCenter) {
        getSupportActivity().runOnUiThread(new Runnable() {
            public void run() {
                boolean listenerOk;
                // The listener's answer decides whether the point is drawn; with no listener, a
                // point is drawn only when the caller did not demand a map-centre change.
                if (MapFragment.this.mLocationListener != null) {
                    listenerOk = MapFragment.this.mLocationListener.onPositionChange(geoPoint, alwaysChangeMapCenter);
                } else {
                    listenerOk = !alwaysChangeMapCenter;
                }
                if (listenerOk) {
                    MapFragment.this.internalSetMyLocationPosition(geoPoint, animate);
                    // Drawing a point ends location tracking, so later fixes are ignored until
                    // listening is restarted.
                    MapFragment.this.stopListenMyLocation();
                }
            }
        });
    }

    public PositionChangeListener getLocationListener() {
        return this.mLocationListener;
    }

    public void setLocationListener(PositionChangeListener locationListener) {
        this.mLocationListener = locationListener;
    }
}
