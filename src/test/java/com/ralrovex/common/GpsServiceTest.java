/*
 * Tests RalrovexGPSService directly: fixes, the choice of a starting position, track recording
 * across pause and restart, and retried uploads of map feedback and emergency positions. setUp
 * points both upload URLs at a local server and reports the battery as unplugged. It then enables
 * GPS, starts the service and registers a listener that records events and report statuses. fix()
 * feeds simulated GPS locations with steadily rising timestamps. await polls while idling the main
 * looper, for results that come from background threads.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrovex.common.GeoUtils.LocationReport.SubmitStatus;
import com.ralrovex.common.GpsListener.GpsEvent;
import com.ralrovex.common.MapControls.RecordingState;
import com.ralrovex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The GPS service: fixes, track recording, map feedback and the emergency position. */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<GpsEvent> events = new ArrayList<>();
    private final List<SubmitStatus> statuses = new ArrayList<>();
    private StandInServer server;
    private RalrovexGPSService service;
    /**
     * Advanced 2000 ms per fix and used for both clocks, so each fix is newer than the last; the
     * first fix is stamped 3000 ms, or 3,000,000,000 ns of elapsed time.
     */
    private long time = 1000;
    private final GpsListener listener = new GpsListener() {
        @Override
        public void onPositionReportStatus(GeoUtils.LocationReport point) {
            statuses.add(point.status);
        }

        @Override
        public void onGpsEvent(GpsEvent event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(tmp.getRoot(), 0);
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("feedbackUrl", server.getUrl() + "api/v1/palaute")
                .putString("emergencyUrl", server.getUrl() + "v1/positions/create_from/native_json").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A sticky battery broadcast with plugged set to 0 is in place before the service starts
        // and reads it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.setupService(RalrovexGPSService.class);
        // A listener registration that returns false would stop every test here.
        assertTrue(service.registerListener(listener));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time += 2000);
        location.setElapsedRealtimeNanos(time * 1000000);
        location.setAccuracy(5);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void fixReachesListenerWithProjectedPositionAndTrace() {
        fix(60.17, 24.94);
        GeoUtils.Point2 expected = GeoUtils.projectToUtm(60.17, 24.94);
        LocationHolder last = service.getLastLocation();
        assertEquals(expected.easting, last.coordinate.easting, 0.001);
        assertEquals(expected.northing, last.coordinate.northing, 0.001);
        assertEquals(GpsListener.GpsFixStatus.GPSFix, service.getFixStatus());
        assertTrue(events.contains(GpsEvent.EGPSLocationChanged));
        assertTrue(events.contains(GpsEvent.EGPSTraceUpdated));
        // The first two track coordinates are floats, so index 1 is compared exactly against the
        // northing cast to float.
        assertEquals((float) expected.northing, service.getTrackCoordinates()[1], 0);
    }

    @Test
    public void networkPositionDeliveredAsTrackingStartsOutlivesAnOldCachedGpsFix() {
        // Unregistering first makes the next registration pick a starting position again from the
        // cached locations set below.
        service.unregisterListener();
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(61.5);
        gps.setTime(System.currentTimeMillis() - 3600000);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(60.17);
        network.setTime(System.currentTimeMillis());
        network.setAccuracy(50);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(service.registerListener(listener));
        // The hour-old GPS fix loses to the current network position, even though the network fix
        // is only accurate to 50 m.
        assertEquals(60.17, service.getLastLocation().location.getLatitude(), 0);
    }

    @Test
    public void recordedTrackPausedResumedAndReadBack() {
        service.startRecording();
        fix(60.170, 24.94);
        fix(60.171, 24.94);
        service.pauseRecording();
        // This fix comes while paused and is not kept.
        fix(60.175, 24.94);
        service.resumeRecording();
        fix(60.173, 24.94);
        assertEquals(RecordingState.On, service.getRecordingState());
        List<TrackSaveDatabase.TrackPoint> points = service.getTrackPoints();
        // The paused fix is left out, which leaves three points.
        assertEquals(3, points.size());
        assertEquals(60.173, points.get(2).lat, 1e-9);
        float length = service.getTrackLength();
        // The kept points run from 60.170 through 60.171 to 60.173, 0.003° of latitude, about 334
        // m, checked within 2 m.
        assertEquals(335, length, 2);
        // A second service instance sees the same recording state and length, so both are kept
        // across instances.
        RalrovexGPSService restarted = Robolectric.setupService(RalrovexGPSService.class);
        assertEquals(RecordingState.On, restarted.getRecordingState());
        assertEquals(length, restarted.getTrackLength(), 0.5);
        restarted.stopRecording();
        // Stopping through the restarted instance also empties the points that the first instance
        // reads.
        assertEquals(0, service.getTrackPoints().size());
    }

    @Test
    public void feedbackKeptAndRetriedWhileRefusedThenSentAndMarked() throws Exception {
        server.setRefusing(true);
        GeoUtils.Feedback feedback = new GeoUtils.Feedback();
        feedback.sentDate = new Date(0);
        feedback.featureName = "Bridge";
        feedback.description = feedback.reason = feedback.contactName = feedback.contactEmail = feedback.contactPhone = "";
        feedback.location = new GeoUtils.Point2(385700, 6672126);
        service.sendFeedback(feedback);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        // The retry is scheduled 300000 ms after now on the elapsed-realtime clock, within 1000
        // ms.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertEquals(1, new FeedbackDatabase(app).getUnsentFeedback().size());
        // While refusing, the server keeps nothing, and the record stays unsent in the database.
        assertEquals(0, server.feedback.size());

        server.setRefusing(false);
        // Firing the pending alarm by hand runs the retry without waiting out the delay.
        alarms.getNextScheduledAlarm().operation.send();
        await(() -> new FeedbackDatabase(app).getUnsentFeedback().isEmpty());
        assertEquals(1, server.feedback.size());
        assertTrue(server.feedback.get(0).contains("<MaastokohdeNimi>Bridge</MaastokohdeNimi>"));
    }

    @Test
    public void emergencyPositionTriesAgainWhileRefusedThenSucceeds() throws Exception {
        server.setRefusing(true);
        GeoUtils.LocationReport report = new GeoUtils.LocationReport();
        report.location = new GeoUtils.LatLon(60.17, 24.94);
        report.timestamp = "2024-05-01T10:00:00Z";
        report.phoneNumber = "358401234567";
        service.sendPositionReport(report);
        // Once the first attempt is refused, the listener is told TryingAgain, and the service
        // keeps retrying on its own with no alarm fired by the test.
        await(() -> statuses.contains(SubmitStatus.TryingAgain));
        server.setRefusing(false);
        // After the server accepts, the status reaches Succes and exactly one position has been
        // stored.
        await(() -> statuses.contains(SubmitStatus.Succes));
        assertEquals(1, server.positions.size());
        assertTrue(server.positions.get(0).contains("358401234567"));
    }
}
