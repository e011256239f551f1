/*
 * Drives the map screen's controls and checks the state fields they change. Button 3 is the GPS
 * button and button 2 the lock button. Key events go in through dispatchKeyEvent. Each test grants
 * fine location and starts a fresh screen, and tap idles the main looper after each click so
 * posted work has run before the checks.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ralrovex.common.DialogHost.GpsButtonState;
import com.ralrovex.common.MapControls.LockState;
import com.ralrovex.common.MapGLView.MapMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The GPS button, the lock button, the volume keys and the own-location modes on the map screen. */
@RunWith(RobolectricTestRunner.class)
public class GpsControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RalrovexActivity activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = MapScreen.start();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int code) {
        // Only a key-down event is sent, with no matching key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Four alternating volume presses swap the On and Keys locks. */
    private void volumeSequence() {
        // Presses go up, down, up, down.
        for (int i = 0; i < 4; i++)
            key(i % 2 == 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    @Test
    public void gpsButtonCyclesItsStatesAndLockSwapsWithVolumeKeys() {
        tap(3);
        assertEquals(GpsButtonState.Tracking, activity.gpsState);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // The left d-pad key drops tracking back to Inactive.
        assertEquals(GpsButtonState.Inactive, activity.gpsState);
        tap(3);
        assertEquals(GpsButtonState.Tracking, activity.gpsState);
        tap(3);
        // A tap while Tracking opens the GPS list instead of changing state.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.CLOSE_GPS), list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);
        assertEquals(GpsButtonState.NoGPS, activity.gpsState);
        // Closing GPS also detaches the screen from the service's listener.
        assertEquals(null, activity.getGpsService().listener); // the screen no longer takes fixes
        tap(3);
        // A tap from NoGPS shows the z1 toast and restarts tracking.
        assertEquals(activity.getString(R.string.z1), ShadowToast.getTextOfLatestToast());
        assertEquals(GpsButtonState.Tracking, activity.gpsState);

        tap(2);
        assertEquals(LockState.On, activity.trackingMode);
        // While locked, the GPS button is hidden.
        assertEquals(View.GONE, activity.findViewById(3).getVisibility());
        volumeSequence();
        assertEquals(LockState.Keys, activity.trackingMode);
        tap(2);
        // The lock button does nothing in Keys; only the volume sequence leaves it.
        assertEquals(LockState.Keys, activity.trackingMode);
        // The second sequence swaps Keys back to On, so the next tap can unlock.
        volumeSequence();
        tap(2);
        assertEquals(LockState.Off, activity.trackingMode);
        assertEquals(View.VISIBLE, activity.findViewById(3).getVisibility());
    }

    @Test
    public void gpsIsClosedAfterLocationWasTurnedOffInTheSettings() {
        tap(3);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(3);
        // Even with the provider now disabled, the list still offers Close GPS at item 0, and it
        // still closes GPS.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(GpsButtonState.NoGPS, activity.gpsState);
    }

    @Test
    public void ownLocationModesCycleWithTheCentreKeyWhileLocked() {
        tap(3);
        // The surface must be reported before a fix can move the map into OwnLocation mode.
        activity.glView.onSurfaceCreated(null, null); // the device's GL thread
        MapScreen.fix(60.17, 24.94);
        assertEquals(MapMode.OwnLocation, activity.mapPosition.mode);

        tap(2);
        // The C key cycles the own-location modes only while the lock is on.
        key(KeyEvent.KEYCODE_C);
        assertEquals(MapMode.RotatingOwnLocation, activity.mapPosition.mode);
        key(KeyEvent.KEYCODE_C);
        assertEquals(MapMode.CompassLocation, activity.mapPosition.mode);
        // The rotation is set by hand so that the unlock is seen to reset it to 0.
        activity.mapPosition.rotation = 45;
        tap(2);
        assertEquals(MapMode.OwnLocation, activity.mapPosition.mode);
        assertEquals(0, activity.mapPosition.rotation, 0);
    }
}
