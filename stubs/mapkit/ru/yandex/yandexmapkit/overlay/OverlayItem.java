// Plain stand-in for Yandex MapKit's OverlayItem (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private GeoPoint mGeoPoint;
    final Drawable mDrawable;
    int mOffsetY;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }
}
