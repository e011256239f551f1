/*
 * Drives the route drawing tool of a started map screen with synthetic touches sent to the
 * activity. A click on view 6 starts drawing, and each long press adds a point or, near an
 * existing point or piece, opens a menu. A long click on view 6 brings up the save dialog. Checks
 * read the feature store and activity.routeEditor's points and segments.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.ralrovex.common.FeatureStore.Feature;
import com.ralrovex.common.FeatureStore.FeatureType;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    @Before
    public void tasksRunInTurn() {
        // Running every async task at once on the caller keeps routing and saving inside the
        // test's own steps.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aDrawnTwoPointRouteIsSaved() {
        RalrovexActivity activity = MapScreen.start();
        activity.findViewById(6).performClick();
        longPress(activity, 100, 100);
        longPress(activity, 200, 300);
        // The long click ends drawing and opens the save dialog accepted below.
        activity.findViewById(6).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Feature> features = activity.getFeatureStore().getFeatures(false);
        assertEquals(1, features.size());
        assertEquals(FeatureType.Route, features.get(0).type);
        // The saved route has one part holding the two pressed points.
        assertEquals(2, activity.getFeatureStore().getParts(features.get(0).id).get(0).count);
    }

    /** The routing engine's answer, a path of 21 pieces, goes to the editor through the app's Overlay. */
    @Test
    public void aLongPressOnTheLastPieceOfALongComputedRouteOpensTheRouteMenu() {
        RalrovexActivity activity = MapScreen.start();
        activity.findViewById(6).performClick();
        longPress(activity, 100, 100);
        longPress(activity, 300, 400);
        // 44 floats hold 22 easting–northing pairs: 21 points along y = 100, from x = 100 to 300
        // in 10-pixel steps, then the end point at (300, 400), giving 21 pieces.
        float[] coords = new float[44];
        for (int k = 0; k <= 20; k++) {
            put(activity, coords, k, 100 + 10 * k, 100);
        }
        put(activity, coords, 21, 300, 400);
        // onPostExecute is called directly with the path, as if the routing task for the first
        // segment had finished.
        new Overlay(AddressIndex.ROUTER_ROAD, activity.routeEditor.segments.get(0).serial, Navigation.RouteType.Shortest,
                activity.routeEditor, 0, 0, 0).onPostExecute(coords);

        // (300, 250) lies on the last piece, from (300, 100) to (300, 400), and away from both
        // points, so it opens the route menu instead of adding a point.
        longPress(activity, 300, 250);
        assertEquals(2, activity.routeEditor.points.size());
        assertEquals(activity.getString(R.string.menu_add_point),
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void aPointPressedForItsMenuStaysPutWhenTheMapIsDraggedAfterwards() {
        RalrovexActivity activity = MapScreen.start();
        activity.findViewById(6).performClick();
        longPress(activity, 100, 100);
        longPress(activity, 200, 300);
        // Pressing the first point again opens its point menu instead of adding a third point.
        longPress(activity, 100, 100);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.menu_remove_point), menu.getListView().getAdapter().getItem(0));
        menu.dismiss();
        GeoUtils.Point2 before = activity.routeEditor.points.get(0);
        double easting = before.easting, northing = before.northing;

        // A 100-pixel drag in each direction after the menu is dismissed must leave the point's
        // coordinates exactly as they were, compared with zero tolerance.
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 450, 450, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 500, 500, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 500, 500, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(easting, activity.routeEditor.points.get(0).easting, 0);
        assertEquals(northing, activity.routeEditor.points.get(0).northing, 0);
    }

    @Test
    public void aLongPressAFewPixelsBesideAPointOpensItsMenu() {
        RalrovexActivity activity = MapScreen.start();
        activity.findViewById(6).performClick();
        longPress(activity, 100, 100);
        longPress(activity, 200, 300);
        // (104, 103) is a few pixels off the point at (100, 100) and is taken as a press on it, so
        // no point is added.
        longPress(activity, 104, 103);
        assertEquals(2, activity.routeEditor.points.size());
        assertEquals(activity.getString(R.string.menu_remove_point),
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    /** The map point under the screen pixel at (x, y) as pair i of coords. */
    private static void put(RalrovexActivity activity, float[] coords, int i, float x, float y) {
        int[] at = new int[2];
        // Screen pixels are shifted by the GL view's place on screen, because screenToGeo takes
        // pixels relative to the view.
        activity.glView.getLocationOnScreen(at);
        GeoUtils.Point2 p = activity.screenToGeo(x - at[0], y - at[1]);
        coords[i * 2] = (float) p.easting;
        coords[i * 2 + 1] = (float) p.northing;
    }

    private static void longPress(RalrovexActivity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the looper for a second lets the long-press timeout pass before the UP event is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
