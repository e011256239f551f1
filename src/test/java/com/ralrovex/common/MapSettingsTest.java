/*
 * Robolectric tests open the settings dialog from the map menu, change its spinners or switch, and
 * confirm with OK. They then check the activity's activeMapMode and the static AddressIndex.style
 * and fontScale the map engine received. Styles are loaded on another thread, so awaitStyle polls
 * for up to about 2 s instead of idling the looper. The first test relaunches with launch() alone
 * and opens settings on the new screen to read the saved values back. The second moves a GPS fix
 * from night to day to drive automatic night mode.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.Switch;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings dialog from the map screen's menu: saved, restored, and the night map it chooses. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    private static AlertDialog openSettings(Navigation activity) {
        // The settings entry is R.id.U in the map menu; the dialog it opens is taken as the latest
        // one shown.
        MapMenuTest.tap(MapMenuTest.openMenu(activity), R.id.U);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static Spinner spinner(AlertDialog dialog, int id) {
        return (Spinner) dialog.findViewById(id);
    }

    private static void ok(AlertDialog dialog) {
        // After the positive button is clicked, idling runs whatever the click posted, so the
        // saved settings are applied before the test goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine loads styles on the GL thread. */
    private static void awaitStyle(String style) throws InterruptedException {
        // Sleeps without idling, since the style is written by the GL thread rather than by
        // main-looper work.
        for (int i = 0; i < 100 && !style.equals(AddressIndex.style); i++) {
            Thread.sleep(20);
        }
        assertEquals(style, AddressIndex.style);
    }

    @Test
    public void fontSizeAndNightMapModeAreSavedAndReadBackAfterARestart() throws Exception {
        RalrovexActivity activity = MapScreen.start();
        AlertDialog settings = openSettings(activity);
        // Spinner positions are the enums' getValue() numbers, so the position chosen here names
        // the setting.
        spinner(settings, R.id.fontSizeSpinner).setSelection(Navigation.MapFontSize.MapFontSizeHuge.getValue());
        spinner(settings, R.id.mapModeSpinner).setSelection(Navigation.MapMode.MapModeNight.getValue());
        // Both statics are reset, so the asserts only pass on values written after this OK.
        AddressIndex.style = null;
        AddressIndex.fontScale = 1f;
        ok(settings);
        awaitStyle("MapModeNight");
        // The Huge font size reaches the engine as a scale of 1.6.
        assertEquals(1.6f, AddressIndex.fontScale, 0);
        activity.finish();
        // Cleared again, so the wait after relaunch shows the restarted screen loaded the saved
        // style itself.
        AddressIndex.style = null;

        RalrovexActivity restarted = MapScreen.launch();
        assertEquals(Navigation.MapMode.MapModeNight, restarted.activeMapMode);
        awaitStyle("MapModeNight");
        settings = openSettings(restarted);
        assertEquals(Navigation.MapFontSize.MapFontSizeHuge.getValue(), spinner(settings, R.id.fontSizeSpinner).getSelectedItemPosition());
        assertEquals(Navigation.MapMode.MapModeNight.getValue(), spinner(settings, R.id.mapModeSpinner).getSelectedItemPosition());
    }

    /** A place on the equator in the given phase of the day now; one of four a quarter turn apart always is. */
    private static Location place(GeoUtils.SolarCalculator.DaylightPhase phase) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Starts at -180 on the equator and steps 90 degrees east. For example, if -180 is in Day
        // and Night is wanted, it tries -90, 0 and 90 in turn. The loop only ends at a longitude
        // where the phase matches.
        int lon = -180;
        while (GeoUtils.SolarCalculator.getDaylightPhase(0, lon) != phase) {
            lon += 90;
        }
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A small accuracy is set along with fresh wall and elapsed times on the fix.
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void automaticNightModeFollowsTheSunAtTheFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The provider is enabled so simulated locations come from a provider reported as on.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RalrovexActivity activity = MapScreen.start();
        AlertDialog settings = openSettings(activity);
        ((Switch) settings.findViewById(R.id.autoNightSwitch)).setChecked(true);
        ok(settings);
        // Turns GPS on, so the fixes below reach the screen.
        activity.findViewById(3).performClick();

        shadowOf(gps).simulateLocation(place(GeoUtils.SolarCalculator.DaylightPhase.Night));
        // Six seconds covers at least one of the 5 s checks after the night fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Navigation.MapMode.MapModeNight, activity.activeMapMode);

        shadowOf(gps).simulateLocation(place(GeoUtils.SolarCalculator.DaylightPhase.Day));
        // the phase of the sun is kept for 30 s and looked at every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(Navigation.MapMode.MapModeNormal, activity.activeMapMode);
    }
}
