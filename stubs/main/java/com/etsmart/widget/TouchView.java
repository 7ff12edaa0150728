package com.etsmart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the etsmart widget library's TouchView (not served by any registry): an image with
 * tap areas. Each Hotspot is a rectangle in a 0..1000 space laid over the view's width and height;
 * a tap reports the id of the first hotspot that holds it.
 */
public class TouchView extends ImageView {

    public interface OnTouchClickListener {
        void onClick(int id);
    }

    public static class Hotspot {
        final int left, top, right, bottom, id;

        public Hotspot(int left, int top, int right, int bottom, int id) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.id = id;
        }

        boolean contains(int x, int y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }
    }

    protected Hotspot[] hotspots = new Hotspot[0];
    protected OnTouchClickListener listener;

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHotspots(Hotspot[] hotspots) {
        this.hotspots = hotspots;
    }

    public void setOnTouchClickListener(OnTouchClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0 && getHeight() > 0) {
            int x = (int) (event.getX() * 1000 / getWidth());
            int y = (int) (event.getY() * 1000 / getHeight());
            for (Hotspot hotspot : hotspots) {
                if (hotspot.contains(x, y)) {
                    listener.onClick(hotspot.id);
                    break;
                }
            }
        }
        return true;
    }
}
