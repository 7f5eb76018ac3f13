// Plain stand-in for Yandex MapKit's OnMapListener (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
