// Plain stand-in for Yandex MapKit's OnMyLocationListener (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem item);
}
