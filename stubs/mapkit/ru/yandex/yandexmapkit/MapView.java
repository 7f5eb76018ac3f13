// Plain stand-in for Yandex MapKit's MapView (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends FrameLayout {
    private final MapController mMapController = new MapController(this);
    private final GestureDetector mDetector;
    private boolean mScrolled;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEDEAE2);
        setWillNotDraw(false);
        ImageButton findMe = new ImageButton(context);
        findMe.setImageResource(android.R.drawable.ic_menu_mylocation);
        addButton(findMe, "ymk_find_me", Gravity.RIGHT | Gravity.BOTTOM);
        addButton(new JamsButton(context), "ymk_semaphore", Gravity.RIGHT | Gravity.TOP);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mMapController.setPositionNoAnimationTo(mMapController.getGeoPoint(new ScreenPoint(getWidth() / 2f + dx, getHeight() / 2f + dy)));
                mScrolled = true;
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                for (Overlay overlay : mMapController.getOverlayManager().mOverlays)
                    if (overlay.onLongPress(e.getX(), e.getY()))
                        break;
            }
        });
    }

    private void addButton(View button, String idName, int gravity) {
        button.setId(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
    }

    public MapController getMapController() {
        return mMapController;
    }

    public void showBuiltInScreenButtons(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && mScrolled) {
            mScrolled = false;
            // 3: the map was moved by hand.
            for (OnMapListener listener : mMapController.mMapListeners)
                listener.onMapActionEvent(new MapEvent(3));
        }
        return true;
    }

    /**
     * Only the overlays are painted, over a plain background fill; MapKit's MapView also renders
     * the map itself beneath them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : mMapController.getOverlayManager().mOverlays)
            overlay.draw(canvas);
    }
}
