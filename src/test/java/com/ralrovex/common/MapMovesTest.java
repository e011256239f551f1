/*
 * Sends built touch, key and mouse-wheel events to a started map screen and checks the resulting
 * center and zoom in its MapState. Zoom acts as map units per screen pixel: a drag of d pixels
 * moves the center by d * zoom, and zooming in makes the value smaller.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving the map as a user does: fingers, keys and the mouse wheel. */
@RunWith(RobolectricTestRunner.class)
public class MapMovesTest {
    private final RalrovexActivity activity = MapScreen.start();
    private final MapGLView.MapState map = activity.mapPosition;
    private long downTime;

    private void touch(int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per pointer, and pointer ids run from 0 to n-1
        // in that order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // All events of a gesture share downTime, which is set when the first finger goes down;
        // the event time is the current clock.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger from (x0,y0) to (x1,y1) in the given number of 10 ms steps. */
    private void drag(float x0, float y0, float x1, float y1, int steps) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            // Under Robolectric this advances the clock without waiting, so each move is stamped
            // 10 ms after the last one and the step count sets the finger's speed.
            SystemClock.sleep(10);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragAndFlingPanTheMapByTheDraggedDistanceAndTheGlViewFollows() {
        double x = map.centerX, y = map.centerY, zoom = map.zoom;
        drag(200, 200, 100, 150, 10);
        // The finger moved -100 in x and -50 in y. Within one pixel, the center moves 100 * zoom
        // the opposite way in x but 50 * zoom the same way in y.
        assertEquals(x + 100 * zoom, map.centerX, zoom);
        assertEquals(y - 50 * zoom, map.centerY, zoom);
        MapGLView.MapState drawn = new MapGLView.MapState(0, 0, 0, 0);
        activity.glView.updateMapState(drawn);
        assertEquals(map.centerX, drawn.centerX, 0);
        assertEquals(map.centerY, drawn.centerY, 0);

        // a fast swipe ends in a fling, which adds no glide
        x = map.centerX;
        // 150 pixels in two 10 ms steps is fast enough to fling, yet the center still moves
        // exactly the dragged distance.
        drag(100, 200, 250, 200, 2);
        assertEquals(x - 150 * zoom, map.centerX, zoom);
    }

    @Test
    public void pinchSpreadingTheFingersZoomsIn() {
        double zoom = map.zoom;
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // A second finger goes down as pointer index 1, 200 pixels from the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        for (int i = 1; i <= 5; i++) {
            SystemClock.sleep(10);
            touch(MotionEvent.ACTION_MOVE, 100 - 20 * i, 200, 300 + 20 * i, 200);
        }
        // The fingers end 400 pixels apart, twice their starting distance, and the zoom value must
        // drop by more than a factor of 1.4.
        assertTrue(map.zoom < zoom / 1.4);
    }

    @Test
    public void zoomKeysAndMouseWheelStepTheScaleByOnePointTwo() {
        double zoom = map.zoom;
        key(KeyEvent.KEYCODE_PLUS);
        // Example: a zoom of 12 becomes 10 after plus and returns to 12 after minus.
        assertEquals(zoom / 1.2, map.zoom, 1e-6);
        key(KeyEvent.KEYCODE_MINUS);
        assertEquals(zoom, map.zoom, 1e-6);

        MotionEvent.PointerCoords up = new MotionEvent.PointerCoords();
        up.setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        // One wheel step up, a vertical scroll of +1, zooms in the same way as the plus key.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {up}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertEquals(zoom / 1.2, map.zoom, 1e-6);
    }

    @Test
    public void dPadPansOneIconSizePerPressAndFiveWithCtrlHeld() {
        double x = map.centerX, step = activity.iconSize * map.zoom;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(x + step, map.centerX, 1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Ctrl stays held because it gets no key-up, so the left press moves five steps: x + 1
        // step - 5 steps = x - 4 steps.
        assertEquals(x - 4 * step, map.centerX, 1);
    }
}
