// Plain stand-in for Yandex MapKit's Overlay (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay {
    private final MapController mMapController;
    private final List<OverlayItem> mItems = new ArrayList<>();

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        mItems.add(item);
    }

    public void removeOverlayItem(OverlayItem item) {
        mItems.remove(item);
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    // Draws each item's picture centred on its point, raised by its offset.
    public void draw(Canvas canvas) {
        for (OverlayItem item : mItems) {
            ScreenPoint point = mMapController.getScreenPoint(item.getGeoPoint());
            int w = item.mDrawable.getIntrinsicWidth() / 2, h = item.mDrawable.getIntrinsicHeight() / 2;
            int x = (int) point.getX(), y = (int) point.getY() - item.mOffsetY;
            item.mDrawable.setBounds(x - w, y - h, x + w, y + h);
            item.mDrawable.draw(canvas);
        }
    }
}
