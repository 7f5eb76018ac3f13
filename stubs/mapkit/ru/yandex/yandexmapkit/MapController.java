// Plain stand-in for Yandex MapKit's MapController (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private final MapView mMapView;
    private final OverlayManager mOverlayManager = new OverlayManager();
    final List<OnMapListener> mMapListeners = new ArrayList<>();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private float mZoom = 10;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    // The stand-in has a single layer and knows no other layer id.
    public MapLayer getMapLayerByLayerId(int layerId) {
        return null;
    }

    /**
     * Ignores the layer in this stub, unlike MapKit, which switches the map to it.
     */
    public void setCurrentMapLayer(MapLayer mapLayer) {
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public void addMapListener(OnMapListener listener) {
        mMapListeners.add(listener);
    }

    /**
     * Jumps to the point at once and then repaints, whereas MapKit's version moves the map there
     * with animation.
     */
    public void setPositionAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point);
        notifyRepaint();
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        mCenter = point;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public float getZoomCurrent() {
        return mZoom;
    }

    public void setZoomCurrent(float zoom) {
        mZoom = zoom;
    }

    // The largest whole zoom (17 at most, 1 at least) at which the spans fit the view.
    public void setZoomToSpan(double latSpan, double lonSpan) {
        mZoom = 17;
        while (mZoom > 1 && (lonSpan * scale() > mMapView.getWidth() || latSpan * scale() / cosLat() > mMapView.getHeight()))
            mZoom--;
    }

    public void notifyRepaint() {
        mMapView.invalidate();
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        return new GeoPoint(mCenter.getLat() - (point.getY() - mMapView.getHeight() / 2f) * cosLat() / scale(),
                mCenter.getLon() + (point.getX() - mMapView.getWidth() / 2f) / scale());
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        return new ScreenPoint((float) (mMapView.getWidth() / 2f + (point.getLon() - mCenter.getLon()) * scale()),
                (float) (mMapView.getHeight() / 2f - (point.getLat() - mCenter.getLat()) * scale() / cosLat()));
    }

    // Pixels per degree of longitude: the world is 256 px wide at zoom 0 and doubles with each level.
    private double scale() {
        return 256 * Math.pow(2, mZoom) / 360;
    }

    // Mercator stretches a degree of latitude by 1 / cos(latitude); taken at the centre.
    private double cosLat() {
        return Math.cos(Math.toRadians(mCenter.getLat()));
    }
}
