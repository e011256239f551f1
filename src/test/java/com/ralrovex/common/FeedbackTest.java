/*
 * Tests the map-feedback path: FeedbackDatabase keeps only unsent records, and MmlFeedbackSender
 * posts them as XML to the configured URL. It also tests the JSON built for a position report. The
 * sender tests run a JDK HttpServer on a free port and write its address into the settings before
 * the sender is built. They wait through await, which polls while idling the main looper, until
 * the sender's onIdle override sets a flag. The wake-lock test uses a semaphore to hold requests
 * open on the server's thread, so that retries and new sends overlap while the sender is still
 * busy.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fully filled record; sentDate is epoch zero so the timestamp element has a fixed
     * value, and the location uses the grid values that GeoUtilsTest projects for the same spot.
     */
    private static GeoUtils.Feedback feedback(String name) {
        GeoUtils.Feedback f = new GeoUtils.Feedback();
        f.sentDate = new Date(0);
        f.featureName = name;
        f.description = "Bridge gone";
        f.reason = "Missing";
        f.location = new GeoUtils.Point2(385700.5, 6672126.5);
        f.contactName = "Anna";
        f.contactEmail = "anna@example.org";
        f.contactPhone = "+358401234567";
        f.callbackRequested = true;
        return f;
    }

    @Test
    public void databaseKeepsOnlyUnsentFeedback() {
        FeedbackDatabase db = new FeedbackDatabase(context);
        GeoUtils.Feedback sent = feedback("Road"), unsent = feedback("Bridge");
        db.saveFeedback(sent);
        db.saveFeedback(unsent);
        // saveFeedback must have given each record its serial, because markSent is keyed by it.
        db.markSent(sent.serial);
        ArrayList<GeoUtils.Feedback> left = db.getUnsentFeedback();
        assertEquals(1, left.size());
        GeoUtils.Feedback f = left.get(0);
        assertEquals(unsent.serial, f.serial);
        assertEquals("Bridge", f.featureName);
        assertEquals(6672126.5, f.location.northing, 0);
        assertTrue(f.callbackRequested);
    }

    @Test
    public void senderPostsXmlWithEveryFieldAndMarksItSent() throws Exception {
        List<String> bodies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so bodies is filled under a lock.
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                synchronized (bodies) {
                    bodies.add(out.toString("UTF-8"));
                }
            }
            // A length of -1 sends the 201 with no response body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        try {
            final boolean[] idle = {false};
            MmlFeedbackSender sender = sender(server, idle);
            sender.enqueue(feedback("Bridge & road"));
            // The sender falls idle only after it has posted and marked the record, so the
            // database must be empty by then.
            await(() -> idle[0]);
            assertEquals(0, new FeedbackDatabase(context).getUnsentFeedback().size());
            String xml = bodies.get(0);
            for (String part : new String[]{"<LahetysHetki>1970-01-01T00:00:00Z</LahetysHetki>",
                    "<MaastokohdeNimi>Bridge &amp; road</MaastokohdeNimi>", "<KuvausTeksti>Bridge gone</KuvausTeksti>",
                    "<SyyTeksti>Missing</SyyTeksti>", "<x>385700.5</x>", "<y>6672126.5</y>", "<Nimi>Anna</Nimi>",
                    "<SahkopostiosoiteTeksti>anna@example.org</SahkopostiosoiteTeksti>",
                    "<PuhelinnumeroTeksti>+358401234567</PuhelinnumeroTeksti>",
                    "<YhteydenottopyyntoKytkin>true</YhteydenottopyyntoKytkin>"}) {
                assertTrue(part + " in " + xml, xml.contains(part));
            }
            sender.shutdown();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void wakeLockHeldAndNoIdleWhileAnySendRuns() throws Exception {
        // the server refuses the first post and holds the later ones until the test lets them go
        AtomicInteger posts = new AtomicInteger();
        Semaphore held = new Semaphore(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().transferTo(new ByteArrayOutputStream());
            // The count is read again when the response is sent; post 1 gets 500, while posts 2
            // and later wait for a permit and then get 201.
            if (posts.incrementAndGet() > 1) {
                held.acquireUninterruptibly();
            }
            exchange.sendResponseHeaders(posts.get() == 1 ? 500 : 201, -1);
            exchange.close();
        });
        server.start();
        try {
            final boolean[] idle = {false};
            MmlFeedbackSender sender = sender(server, idle);
            ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
            sender.enqueue(feedback("Road"));
            // A scheduled alarm is the sign that the refused first post was queued for a retry.
            await(() -> alarms.peekNextScheduledAlarm() != null);
            // The sender's wake lock is taken from Robolectric's latest created lock.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

            // the retry fires while a new feedback's send runs
            sender.enqueue(feedback("Bridge"));
            // Post 2 now blocks on the semaphore, so a send is in progress when the retry alarm is
            // fired.
            await(() -> posts.get() == 2);
            alarms.getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Firing the retry while a send runs must not release the lock.
            assertTrue(lock.isHeld());

            // the new one is sent, and the refused one goes out next
            held.release();
            // Post 2 returns 201, and the retried first feedback goes out as post 3, which blocks
            // in turn.
            await(() -> posts.get() == 3);
            assertTrue(lock.isHeld());
            alarms.getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lock.isHeld());
            // With post 3 still held the sender must neither drop the lock nor report idle.
            assertFalse(idle[0]);

            held.release();
            await(() -> idle[0]);
            // Once the last post succeeds the sender falls idle and only then lets the lock go.
            assertFalse(lock.isHeld());
            assertEquals(0, new FeedbackDatabase(context).getUnsentFeedback().size());
            sender.shutdown();
        } finally {
            // Frees any handler still waiting, so that stopping the server is not held up by a
            // blocked request.
            held.release(10);
            server.stop(0);
        }
    }

    /** A sender posting to server that sets idle[0] when it falls idle. */
    private MmlFeedbackSender sender(HttpServer server, boolean[] idle) {
        // Committed before the sender is created, so the port chosen at server start is the one it
        // posts to.
        context.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("feedbackUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/palaute").commit();
        return new MmlFeedbackSender(context) {
            @Override
            public void onIdle() {
                idle[0] = true;
            }
        };
    }

    /**
     * Waits up to 200 × 50 ms, about 10 s, and idles the main looper each round so callbacks
     * posted from worker threads run; a condition still false at the end fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void reportJsonHoldsPositionAndCaller() throws Exception {
        GeoUtils.LocationReport report = new GeoUtils.LocationReport();
        report.location = new GeoUtils.LatLon(60.17, 24.94);
        report.accuracy = 12;
        report.timestamp = "2024-05-01T10:00:00Z";
        report.phoneNumber = "358401234567";
        JSONObject json = new JSONObject(GeoUtils.reportToJson(report));
        assertEquals(60.17, json.getDouble("latitude"), 0);
        assertEquals(24.94, json.getDouble("longitude"), 0);
        // Accuracy is written so that it reads back as the integer 12.
        assertEquals(12, json.getInt("accuracy"));
        assertEquals("2024-05-01T10:00:00Z", json.getString("timestamp"));
        assertEquals("358401234567", json.getString("phoneNumber"));
        // heading is left out of the JSON while headingDegrees is unset, and appears once it is
        // given a value.
        assertTrue(!json.has("heading"));
        report.headingDegrees = 90.0;
        assertEquals(90.0, new JSONObject(GeoUtils.reportToJson(report)).getDouble("heading"), 0);
    }
}
