/*
 * Starts a map screen with location permission and an own emergency phone setting, and gives it a
 * position fix. It opens the emergency dialog from the list behind view 3 and waits until the
 * status reads TRYING_AGAIN, since the StandInServer refuses positions. Each test presses one
 * dialog button, lets the server accept, and checks the started activity and the positions the
 * server received.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralrovex.server.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The emergency dialog's buttons while the position server refuses the position. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private RalrovexActivity activity;
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(tmp.getRoot(), 0);
        // Refusing from the start keeps the dialog retrying, which setUp waits for.
        server.setRefusing(true);
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("emergencyUrl", server.getUrl() + "v1/positions/create_from/native_json").commit();
        app.getSharedPreferences("ralrovex_settings", 0).edit().putString("ownEmergencyPhone", "+358401234567").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = MapScreen.start();
        // View 3 is clicked before and after the fix; after the second click, item 1 of the latest
        // list dialog is the emergency entry.
        activity.findViewById(3).performClick();
        MapScreen.fix(60.17, 24.94);
        activity.findViewById(3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the emergency entry
        // The dialog is taken from the activity's dialog manager.
        dialog = (AlertDialog) activity.dialogManager.getDialog();
        TextView status = dialog.findViewById(R.id.STATUS_TEXT);
        await(() -> activity.getString(R.string.TRYING_AGAIN).equals(status.getText().toString()));
        // Cleared so that only what the button starts is seen by the tests.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds, idling the main looper each time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void callDialsAtOnceWhileThePositionIsStillSent() throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The positive button dials 112, not the own emergency phone from the settings, and closes
        // the dialog.
        assertEquals("tel:112", dial.getDataString());
        assertFalse(dialog.isShowing());
        server.setRefusing(false);
        // Sending goes on after the dial: once the server stops refusing, exactly one position
        // arrives.
        await(() -> server.positions.size() == 1);
    }

    @Test
    public void cancelClosesTheDialogAndStopsSending() throws Exception {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        server.setRefusing(false);
        Thread.sleep(1500); // the next try was due after 0.5 s
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel stops the retries, so no position arrives after the server accepts again, and
        // nothing is dialled.
        assertEquals(0, server.positions.size());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
