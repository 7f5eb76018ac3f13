/*
 * Wraps an osmdroid icon overlay so the map's long presses and touches are reported to an
 * OsmMapListener, while marker taps and single taps are left unconsumed.
 */
package ru.zenrenix.tmtaxicaller.id1404.map.osm;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;

public class OsmOverlay extends ItemizedIconOverlay<OverlayItem> {
    private OsmMapListener mMapListener;

    public interface OsmMapListener {
        void onLongTap(CommonGeoPoint commonGeoPoint);

        void onOverlayTouchEvent();
    }

    public OsmOverlay(List<OverlayItem> pList, Drawable pDefaultMarker, ResourceProxy pResourceProxy, OsmMapListener mapListener) {
        // Both item callbacks return false, so taps on a marker are not consumed by this overlay.
        super(pList, pDefaultMarker, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                return false;
            }

            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        }, pResourceProxy);
        this.mMapListener = mapListener;
    }

    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        return false;
    }

    public boolean onLongPress(MotionEvent e, MapView mapView) {
        // Without a listener, long presses are declined and stay available to other handlers.
        if (this.mMapListener == null) {
            return false;
        }
        MapView.Projection proj = mapView.getProjection();
        IGeoPoint loc = proj.fromPixels((int) e.getX(), (int) e.getY());
        // Pixel coordinates become microdegree coordinates, scaled to degrees: 37617635 /
        // 1000000.0 gives 37.617635.
        this.mMapListener.onLongTap(new CommonGeoPoint(loc.getLatitudeE6() / 1000000.0d, loc.getLongitudeE6() / 1000000.0d));
        return true;
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (this.mMapListener != null) {
            // Posting defers the listener until the current touch dispatch has returned, while the
            // event itself still goes to the base overlay immediately.
            new Handler().post(new Runnable() {
                public void run() {
                    OsmOverlay.this.mMapListener.onOverlayTouchEvent();
                }
            });
        }
        return super.onTouchEvent(event, mapView);
    }
}
