package com.ralrovex.common;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The map's gesture detector. Raw touches go first to the touch callback, then android's detector
 * turns them into gestures for the gesture callback. A long press is reported as onTapDown, the
 * lift that ends it as onTapUp, and moves after it as scrolls, so a long-pressed point can be
 * dragged.
 */
public class GestureDetector {

    public interface TouchCallback {
        boolean onTouchDown(MotionEvent event);

        boolean onTouchUp(MotionEvent event);

        boolean onMoveEvent(MotionEvent event);
    }

    public interface OnGestureCallback {
        boolean onDown(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        void onLongPress(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onTapDown(MotionEvent e);

        void onTapUp(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private final OnGestureCallback callback;
    private final android.view.GestureDetector detector;
    private TouchCallback touchCallback;
    private MotionEvent downEvent;
    private boolean longPressed = false;
    private float lastX;
    private float lastY;

    public GestureDetector(Context context, final OnGestureCallback callback) {
        this.callback = callback;
        detector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return callback.onDown(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return callback.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                callback.onTapDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return callback.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return callback.onFling(e1, e2, velocityX, velocityY);
            }
        });
        detector.setIsLongpressEnabled(true);
    }

    /** null is allowed: then only gestures are reported. */
    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                if (touchCallback != null) {
                    touchCallback.onTouchDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchCallback != null) {
                    touchCallback.onMoveEvent(event);
                }
                // Android's detector reports no scrolls after a long press.
                if (longPressed) {
                    callback.onScroll(downEvent, event, lastX - event.getX(), lastY - event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchCallback != null) {
                    touchCallback.onTouchUp(event);
                }
                if (longPressed) {
                    longPressed = false;
                    callback.onTapUp(event);
                }
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return detector.onTouchEvent(event);
    }
}
