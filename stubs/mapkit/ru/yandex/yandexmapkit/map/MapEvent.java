// Plain stand-in for Yandex MapKit's MapEvent (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    private final int mMsg;

    public MapEvent(int msg) {
        mMsg = msg;
    }

    public int getMsg() {
        return mMsg;
    }
}
