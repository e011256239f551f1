/*
 * Walks the GPS control, the view with id 3, through three stages in one activity: location
 * permission refused, permission granted with the GPS provider off, and provider on. Each stage
 * clicks the view, checks the title of the newest alert dialog, presses a button and checks which
 * settings screen was started. Each stage relies on the state left by the one before, so their
 * order matters.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The location permission, the location settings and the battery optimisation dialogs met on the way to tracking. */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    @Test
    public void gpsButtonLeadsThroughPermissionLocationSettingsAndBatteryDialogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turned off before the activity starts, so the second stage finds GPS disabled.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RalrovexActivity activity = MapScreen.start();
        ShadowActivity screen = shadowOf(activity);
        // The activity already asks for coarse and fine location with request code 123 at startup;
        // Robolectric grants nothing by default, so the first click meets a refused permission.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // refused: the rationale dialog leads to the app's settings
        activity.findViewById(3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Q0), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles before reading the started activity in case the button's handler posts its work;
        // getNextStartedActivity also takes the intent off the queue, so each stage sees only its
        // own.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getNextStartedActivity().getAction());

        // granted, GPS off: the location settings dialog
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(3).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.locationSettingsTitle), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.getNextStartedActivity().getAction());
        // The state is still NoGPS after the settings screen opens, because the provider stays off
        // until the next stage.
        assertEquals(DialogHost.GpsButtonState.NoGPS, activity.gpsState);

        // GPS on: tracking starts and asks to be spared from battery optimisation
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This click both starts tracking and raises the battery-optimisation dialog, and the test
        // checks them in that order.
        activity.findViewById(3).performClick();
        assertEquals(DialogHost.GpsButtonState.Tracking, activity.gpsState);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.batteryOptimizationTitle), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getNextStartedActivity().getAction());
        // the system answers that request only for an app that asks for its permission
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }
}
