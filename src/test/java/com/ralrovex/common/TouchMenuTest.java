/*
 * Drives the map screen's long-press menu end to end under Robolectric. start brings the screen up
 * with its surface created, and longPress holds a touch through a second of looper time, reads the
 * menu's entries and then picks one. fix switches GPS on once and feeds locations, and await polls
 * with the main looper idled until an asynchronous result shows. Results are read where they land:
 * feedback XML on a StandInServer, saved features in the FeatureStore, the clipboard, route
 * polylines under "route:1" in AddressIndex.lines, and the LockPanel's route line.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.ralrovex.server.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map's long-press menu and the route guidance it starts. */
@RunWith(RobolectricTestRunner.class)
public class TouchMenuTest {
    /**
     * An empty folder for the feedback test's StandInServer; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); every helper below uses it, so each test calls start first.
     */
    private RalrovexActivity activity;

    /** The map screen with its GL surface up, as the GL thread reports it on a device. */
    private void start() {
        activity = MapScreen.start();
        // Both arguments are null, so this works only while the screen's onSurfaceCreated uses
        // neither of them.
        activity.glView.onSurfaceCreated(null, null);
    }

    /** Holds a finger on the map at (100, 150) until the menu comes, then picks the entry of that text. */
    private List<String> longPress(String entry) {
        // Down and up share the down time t, as one gesture needs; idling a second of looper time
        // between them lets delayed long-press work run while the finger is still down.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 150, 0));
        // The latest alert dialog is taken to be the menu, and its list adapter gives the entries
        // in the order shown.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) entries.add(adapter.getItem(i).toString());
        // A null entry closes the menu unpicked, so a test can just read the entries; a text that
        // is not in the menu gives index -1.
        if (entry != null) shadowOf(menu).clickOnItem(entries.indexOf(entry));
        else menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return entries;
    }

    /** GPS on from its button, then a fix from the device. */
    private void fix(double lat, double lon, long second) {
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Permission, the GPS provider and the click on the view of id 3 are set up only while
        // lastFix is still null; later calls only feed a location.
        if (activity.lastFix == null) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            activity.findViewById(3).performClick();
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Wall-clock and elapsed time both move second seconds ahead, so fixes look that far
        // apart; second 10 adds 10 000 ms and 10 000 000 000 ns.
        location.setTime(System.currentTimeMillis() + second * 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1000000000L);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 tries 30 ms apart, about 3 s, with the main looper idled each time; the final
        // assertTrue fails the test if done still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The route line of the lock panel. */
    private String routeInfo() {
        for (int i = 0; i < activity.infoView.getChildCount(); i++) {
            if (activity.infoView.getChildAt(i) instanceof LockPanel) {
                // The route text is the LockPanel's second child, read as a TextView.
                return ((TextView) ((LockPanel) activity.infoView.getChildAt(i)).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void feedbackOnPressedPointReachesStandInServer() throws Exception {
        StandInServer server = new StandInServer(tmp.getRoot(), 0);
        try {
            // The URL is stored before start() so it is already in place when the screen comes up.
            app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                    .putString("feedbackUrl", server.getUrl() + "api/v1/palaute").commit();
            start();
            longPress("Send map feedback");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.feedbackDescription)).setText("Bridge gone");
            ((EditText) dialog.findViewById(R.id.feedbackName)).setText("Anna");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> !server.feedback.isEmpty());
            // The pressed screen point in projected coordinates must appear unchanged in the
            // feedback as <x> and <y>.
            GeoUtils.Point2 pressed = activity.screenToProjected(100, 150);
            String xml = server.feedback.get(0);
            assertTrue(xml, xml.contains("<KuvausTeksti>Bridge gone</KuvausTeksti>") && xml.contains("<Nimi>Anna</Nimi>"));
            assertTrue(xml, xml.contains("<x>" + pressed.easting + "</x>") && xml.contains("<y>" + pressed.northing + "</y>"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void savedLocationAndCopiedCoordinatesAreThePressedPoint() {
        start();
        longPress("Save location");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nameInput)).setText("Cabin");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        longPress("Copy coordinates");

        // get(0) takes the saved location to be the first feature returned.
        FeatureStore.Feature saved = activity.getFeatureStore().getFeatures(false).get(0);
        assertEquals("Cabin", saved.name);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts "N <lat>  E <lon>" with two spaces, each coordinate formatted
        // like the saved feature's, so copy and save must agree on the point.
        assertTrue(copied, copied.startsWith("N " + GeoUtils.formatDecimalDegrees(saved.latitude) + "  E " + GeoUtils.formatDecimalDegrees(saved.longitude)));
    }

    @Test
    public void routeEntriesNeedFixAndSnowmobileLayerAndLineShowsDistanceOnly() throws Exception {
        start();
        // Without a fix and with the snowmobile layer off, only three entries are offered, and
        // longPress(null) closes the menu.
        assertEquals(Arrays.asList("Send map feedback", "Save location", "Copy coordinates"), longPress(null));
        fix(60.17, 24.94, 0);
        // The snowmobile-routes layer together with the fix adds four route entries between Save
        // location and Copy coordinates.
        shadowOf(activity).clickMenuItem(R.id.menuSnowmobileRoutes);
        assertEquals(Arrays.asList("Send map feedback", "Save location", "Fastest route", "Sea route", "Snowmobile route",
                "Straight line", "Copy coordinates"), longPress("Straight line"));
        GeoUtils.Point2 from = GeoUtils.projectToUtm(60.17, 24.94), to = activity.screenToGeo(100, 150);
        float[] line = {(float) from.easting, (float) from.northing, (float) to.easting, (float) to.northing};
        // A straight line is just its two ends as floats, so exact equality after the float cast
        // shows that it runs from the fix to the pressed point.
        await(() -> Arrays.equals(line, AddressIndex.lines.get("route:1")));
        // The route line then shows only the formatted length and a trailing space, with no time
        // or point count.
        assertEquals(GeoUtils.formatLength(GeoUtils.distance(from.easting, from.northing, to.easting, to.northing)) + " ", routeInfo());
    }

    /** The engine draws the road route from the own position to the point; the panel shows what is left. */
    private void assertRoadRoute(GeoUtils.Point2 from, GeoUtils.Point2 to) throws InterruptedException {
        // The expected road route is four points with each end doubled, so it traces the straight
        // segment from the own position to the point.
        float[] route = {(float) from.easting, (float) from.northing, (float) from.easting, (float) from.northing,
                (float) to.easting, (float) to.northing, (float) to.easting, (float) to.northing};
        await(() -> Arrays.equals(route, AddressIndex.lines.get("route:1")));
        double metres = GeoUtils.distance(from.easting, from.northing, to.easting, to.northing);
        // The time shown is the metres divided by GeoUtils.kmhToMs(60), cut to a whole long before
        // formatting, followed by " 1 point".
        assertEquals(GeoUtils.formatLength(metres) + " "
                + GeoUtils.formatHoursMinutes((long) (metres / GeoUtils.kmhToMs(60))) + " 1 point", routeInfo());
    }

    @Test
    public void roadRouteToPressedPointDrawnThroughEngineAndRenewedOffRoute() throws Exception {
        start();
        fix(60.17, 24.94, 0);
        longPress("Fastest route");
        // Read right after the route starts, so the same screen point serves as the target of both
        // checks.
        GeoUtils.Point2 to = activity.screenToGeo(100, 150);
        assertRoadRoute(GeoUtils.projectToUtm(60.17, 24.94), to);
        fix(60.5, 24.94, 10); // some 17 km off the route: routed again from there
        // The target stays the pressed point; only the start moves to the new fix.
        assertRoadRoute(GeoUtils.projectToUtm(60.5, 24.94), to);
    }
}
