/*
 * Feeds view intents to a running map screen. An http link to a GPX file on a local HttpServer
 * must be downloaded while a loading dialog shows and then imported, while geo links and a
 * map-search link must neither move nor zoom the map nor add features.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Links opened with the map screen running: geo points and GPX files on the web. */
@RunWith(RobolectricTestRunner.class)
public class LinkIntentTest {

    @Test
    public void aGpxLinkIsDownloadedBehindTheLoadingDialogAndImported() throws Exception {
        byte[] gpx = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"61.5\" lon=\"23.75\"><name>Cabin</name></wpt></gpx>"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back later through getAddress()
        // to build the link.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/trips/Lake.gpx", exchange -> {
            // Sends the exact length first, so the client receives a complete fixed-length body.
            exchange.sendResponseHeaders(200, gpx.length);
            exchange.getResponseBody().write(gpx);
            exchange.close();
        });
        web.start();
        try {
            RalrovexActivity activity = MapScreen.start();
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + web.getAddress().getPort() + "/trips/Lake.gpx")));
            Dialog loading = ShadowDialog.getLatestDialog();
            // The dialog must already be showing right after onNewIntent returns, before any
            // download work has run.
            assertTrue(loading.isShowing());
            // The download runs on a real thread here, so the loop polls up to 100 times at 20 ms,
            // about two seconds, and idles the main looper each time so the completion posted
            // there can dismiss the dialog.
            for (int i = 0; i < 100 && loading.isShowing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(loading.isShowing());
            assertEquals(1, activity.getFeatureStore().getFeatures(false).size());
            assertEquals("Cabin", activity.getFeatureStore().getFeatures(false).get(0).name);
        } finally {
            // Stops with no delay, so the port is freed even when an assertion fails.
            web.stop(0);
        }
    }

    @Test
    public void geoAndGoogleMapsLinksLeaveTheMapWhereItWas() {
        RalrovexActivity activity = MapScreen.start();
        double x = activity.mapPosition.centerX, zoom = activity.mapPosition.zoom;
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:60.17,24.94")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Helsinki")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=60.17,24.94")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x, activity.mapPosition.centerX, 0);
        assertEquals(zoom, activity.mapPosition.zoom, 0);
        assertEquals(0, activity.getFeatureStore().getFeatures(false).size());
    }
}
