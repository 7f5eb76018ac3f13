// Plain stand-in for Yandex MapKit's GeoPoint (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
    private final double mLat;
    private final double mLon;

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }
}
