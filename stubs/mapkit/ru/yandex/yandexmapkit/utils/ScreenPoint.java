// Plain stand-in for Yandex MapKit's ScreenPoint (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
    private final float mX;
    private final float mY;

    public ScreenPoint(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
