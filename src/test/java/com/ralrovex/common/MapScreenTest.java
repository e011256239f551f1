/*
 * Robolectric tests drive a started map screen through key presses, touches and lifecycle calls.
 * They check its fields, the intents it started, toasts, shared preferences and the shadow alarm
 * manager. key() and tap() each send a full down/up pair and idle the main looper, so every
 * assertion sees the handling finished. tracking() grants fine location, agrees the terms, clicks
 * view 3 to turn GPS on and feeds a fix. The lock, own-position and alarm tests start from it.
 * Tests waiting on background threads poll in 20 ms steps, at most 100 rounds.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ralrovex.common.DialogHost.GpsButtonState;

import java.util.Date;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the map screen: the website entry, the back button, the own-position tap, the zoom presets,
 * the saved features drawn at start and the GPS service stopping once the screen is left.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Robolectric hands each test a fresh application, so preferences and permissions set here
     * don't carry over.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void key(RalrovexActivity activity, int code) {
        // Down and up are both sent, so handlers acting on either action see a whole key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GPS on, with a fix at Helsinki. */
    private RalrovexActivity tracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RalrovexActivity activity = MapScreen.start();
        // View 3 is the GPS button; the permission granted above lets it turn tracking on.
        activity.findViewById(3).performClick();
        MapScreen.fix(60.17, 24.94);
        return activity;
    }

    @Test
    public void websiteEntryOpensTheSiteInABrowser() {
        RalrovexActivity activity = MapScreen.start();
        MapMenuTest.tap(MapMenuTest.openMenu(activity), R.id.O);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.x1), browser.getDataString());
    }

    @Test
    public void theShownScreenHidesTheStatusBar() {
        RalrovexActivity activity = MapScreen.start();
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void backIsRefusedWhileLockedElseSavesTheMapAndTurnsTheGpsOff() {
        RalrovexActivity activity = tracking();
        // The first click on view 2 locks the screen, so back must only toast the locked message
        // and leave the activity running.
        activity.findViewById(2).performClick();
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(activity.getString(R.string.lockedMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second click unlocks. centerX gets a value that can't be mistaken for the default 0
        // read back from coord_x below.
        activity.findViewById(2).performClick();
        activity.mapPosition.centerX = 390000;
        // The service is taken before back, so its shadow can still be asked after the screen has
        // gone.
        RalrovexGPSService service = activity.getGpsService();
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals(GpsButtonState.NoGPS, activity.gpsState);
        assertTrue(shadowOf(service).isStoppedBySelf()); // no track recorded
        assertEquals(390000, activity.getSharedPreferences("ralrovex_settings", 0).getFloat("coord_x", 0), 0);
    }

    @Test
    public void tappingTheOwnPositionFollowsItAgain() {
        RalrovexActivity activity = tracking();
        // Panning with the right d-pad moves the map off the fix, so the GPS button drops from
        // following to Inactive.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(GpsButtonState.Inactive, activity.gpsState);
        int[] at = new int[2];
        activity.glView.getLocationOnScreen(at);
        // the own position on the north-up map: the fix keeps it a little off the map centre
        float x = at[0] + activity.glView.getWidth() / 2f + (float) ((Navigation.lastPosition.easting - activity.mapPosition.centerX) / activity.mapPosition.zoom);
        float y = at[1] + activity.glView.getHeight() / 2f - (float) ((Navigation.lastPosition.northing - activity.mapPosition.centerY) / activity.mapPosition.zoom);
        tap(activity, x + 4 * activity.iconSize, y); // four icons off the own position
        assertEquals(GpsButtonState.Inactive, activity.gpsState);
        tap(activity, x + activity.iconSize, y); // one icon off it
        assertEquals(GpsButtonState.Tracking, activity.gpsState);
    }

    private static void tap(RalrovexActivity activity, float x, float y) {
        // One tap at a fixed point: the up follows the down by 50 ms at the same coordinates.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysBAndAZoomInAndOutToTheirPresets() {
        RalrovexActivity activity = MapScreen.start();
        key(activity, KeyEvent.KEYCODE_B);
        // B sets the 0.5 preset and A the 15 preset, each scaled by 480 over the screen dpi and
        // clamped by GeoUtils. For example, at 160 dpi B asks for 480 / 160 * 0.5 = 1.5 before
        // clamping.
        assertEquals(GeoUtils.clampToResolution(480d / activity.dpi * 0.5), activity.mapPosition.zoom, 1e-9);
        key(activity, KeyEvent.KEYCODE_A);
        assertEquals(GeoUtils.clampToResolution(480d / activity.dpi * 15), activity.mapPosition.zoom, 1e-9);
        key(activity, KeyEvent.KEYCODE_A); // already coarse enough: no change
        assertEquals(GeoUtils.clampToResolution(480d / activity.dpi * 15), activity.mapPosition.zoom, 1e-9);
    }

    @Test
    public void savedFeaturesAreHandedToTheMapEngineAtStart() throws Exception {
        // The feature is stored before the screen starts, so loading at start must find it.
        long id = new FeatureStore(app).addFeature("Cabin", 61.5, 23.75, FeatureStore.FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0, 0, "");
        // shapes is static and outlives a test, so it is emptied to prove this start filled it.
        AddressIndex.shapes.clear();
        RalrovexActivity activity = MapScreen.start();
        activity.glView.onSurfaceCreated(null, null); // the device's GL thread
        // The shape is handed over off the main thread. The loop waits up to about 2 s and idles
        // the looper, so main-thread steps can run too.
        for (int i = 0; i < 100 && !AddressIndex.shapes.containsKey(id); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AddressIndex.Item shape = AddressIndex.shapes.get(id);
        assertEquals("Cabin", shape.name);
        // The projected northing is compared with a tolerance of one unit.
        assertEquals(GeoUtils.projectToUtm(61.5, 23.75).northing, shape.y, 1);
    }

    @Test
    public void anOlderVersionsRouteIsImportedIntoTheFeatureStoreOnce() throws Exception {
        // Writes one Route row and its two points into the PathGeometry tables before start, so
        // the screen finds data in the older store to import.
        android.database.sqlite.SQLiteDatabase db = new PathGeometry(app).getWritableDatabase();
        db.execSQL("INSERT INTO Tracks VALUES (7, ?, 'Old path', 60.1, 24.9, 0, 0, 0, 255)", new Object[]{PathGeometry.RowType.Route});
        db.execSQL("INSERT INTO Points VALUES (7, 60.1, 24.9, 0, 0, 0), (7, 60.2, 25.0, 0, 0, 0)");
        RalrovexActivity activity = MapScreen.start();
        // poiDatabaseUpdatedVersion turning 1 marks the import as done. The loop waits for it for
        // up to about 2 s.
        for (int i = 0; i < 100 && activity.poiDatabaseUpdatedVersion != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        java.util.List<FeatureStore.Feature> features = activity.getFeatureStore().getFeatures(false);
        assertEquals(1, features.size());
        assertEquals("Old path", features.get(0).name);
        assertEquals(FeatureStore.FeatureType.Route, features.get(0).type);
        assertEquals(1, app.getSharedPreferences("ralrovex_settings", 0).getInt("poiDatabaseUpdatedVersion", 0));
    }

    @Test
    public void leftAloneTheGpsServiceStopsItselfAfterAMinute() throws Exception {
        RalrovexActivity activity = tracking();
        RalrovexGPSService service = activity.getGpsService();
        // Instrumentation calls the lifecycle methods directly, so pause, resume and destroy
        // happen exactly when the test says.
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        screen.callActivityOnPause(activity);
        // Pausing schedules an alarm about 60000 ms ahead of elapsed realtime; a second of slack
        // allows for the time the call takes.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        screen.callActivityOnResume(activity); // back within the minute
        // Resuming within the minute cancels that alarm, so none is left pending.
        assertNull(alarms.peekNextScheduledAlarm());

        screen.callActivityOnPause(activity);
        screen.callActivityOnDestroy(activity);
        service.onUnbind(null); // the system's part once the screen let go
        // The alarm's pending intent is fired by hand, because Robolectric's clock doesn't reach
        // it. Idling then lets the service act on it.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
