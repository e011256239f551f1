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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    @Before
    public void tasksRunInTurn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aDrawnTwoPointRouteIsSaved() {
        RalrovexActivity activity = MapScreen.start();
        activity.findViewById(6).performClick();
        longPress(activity, 100, 100);
        longPress(activity, 200, 300);
        activity.findViewById(6).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Feature> features = activity.getFeatureStore().getFeatures(false);
        assertEquals(1, features.size());
        assertEquals(FeatureType.Route, features.get(0).type);
        assertEquals(2, activity.getFeatureStore().getParts(features.get(0).id).get(0).count);
    }

    private static void longPress(RalrovexActivity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
