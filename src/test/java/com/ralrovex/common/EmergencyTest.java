/*
 * Drives the GPS button's emergency entry end to end on the map screen. Settings point the
 * emergency URL at a local server and store an own phone number; then a simulated GPS fix is
 * delivered. The test checks that the entry appears only once a fix exists, that choosing it sends
 * the position, and that the dialler opens afterwards. The dialog manager's state is polled until
 * it returns to None, which is what marks the background send as finished.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListAdapter;

import com.ralrovex.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The emergency entry of the GPS list: the position sent to the position server, then the dialler. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void emergencyEntryOnceFixedSendsThePositionAndDials() throws Exception {
        // Port 0 lets the server pick a free port, so server.getUrl() must be read after it starts
        // and is used to build the emergency URL.
        StandInServer server = new StandInServer(tmp.getRoot(), 0);
        Application app = RuntimeEnvironment.getApplication();
        // Both settings are committed before the activity starts, so the screen already sees them
        // when it is built.
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("emergencyUrl", server.getUrl() + "v1/positions/create_from/native_json").commit();
        app.getSharedPreferences("ralrovex_settings", 0).edit().putString("ownEmergencyPhone", "+358401234567").commit();
        // Without the fine-location grant the GPS button could not start tracking, and no fix
        // would ever arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RalrovexActivity activity = MapScreen.start();
        // The first click starts tracking and the second opens the GPS list, as the button cycle
        // in GpsControlsTest shows.
        activity.findViewById(3).performClick();
        activity.findViewById(3).performClick();
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Before any fix the list holds only the Close GPS entry, so the emergency entry must
        // depend on having a position.
        assertEquals(1, entries.getCount()); // no fix yet: Close GPS only

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.17);
        location.setLongitude(24.94);
        location.setAccuracy(5);
        // Wall-clock and elapsed-realtime stamps are both set to now, so the fix is fresh by
        // either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the screen's listener before the
        // button is clicked again.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(3).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // With a fix, the emergency entry sits at position 1, after Close GPS at 0.
        assertEquals(activity.getString(R.string.EMERGENCY), list.getListView().getAdapter().getItem(1));
        shadowOf(list).clickOnItem(1);
        assertEquals(ActivityStates.ActivityState.EmergencySending, activity.dialogManager.getState());

        // Polls for up to 200 × 50 ms, about 10 s, and idles the looper each round so results
        // posted from the sending thread can move the state back to None.
        for (int i = 0; i < 200 && activity.dialogManager.getState() != ActivityStates.ActivityState.None; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped before its received list is read, so no late request can change it
        // during the checks.
        server.stop();
        assertEquals(1, server.positions.size());
        assertTrue(server.positions.get(0).contains("\"latitude\":60.17,\"longitude\":24.94"));
        // The posted number lacks the leading plus that the stored setting has.
        assertTrue(server.positions.get(0).contains("\"phoneNumber\":\"358401234567\""));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialler is opened with tel:112, not with the own number that went into the report.
        assertEquals("tel:112", dial.getDataString());
    }
}
