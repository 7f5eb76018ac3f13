// Plain stand-in for Yandex MapKit's MyLocationOverlay (a map renderer that cannot be had here); it finds no location, so it reports none.
package ru.yandex.yandexmapkit.overlay.location;

public class MyLocationOverlay {
    public void setVisible(boolean visible) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
    }

    public void removeMyLocationListener(OnMyLocationListener listener) {
    }

    public void findMe() {
    }
}
