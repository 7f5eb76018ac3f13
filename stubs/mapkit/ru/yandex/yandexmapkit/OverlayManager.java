// Plain stand-in for Yandex MapKit's OverlayManager (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    final List<Overlay> mOverlays = new ArrayList<>();
    private final MyLocationOverlay mMyLocation = new MyLocationOverlay();

    public void addOverlay(Overlay overlay) {
        mOverlays.add(overlay);
    }

    public MyLocationOverlay getMyLocation() {
        return mMyLocation;
    }
}
