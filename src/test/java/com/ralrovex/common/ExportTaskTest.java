/*
 * Checks that an export writes a GPX file, offers it through a share chooser, and that GpxParser
 * reads it back. A point and a route are added to a FeatureStore. A dynamic proxy stands in for
 * DialogHost: it records each method name called on it, and it returns the store for
 * getFeatureStore and the activity for every other call. The same host is then passed to the
 * parser, so the imported copies land in the store beside the originals.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.ralrovex.common.FeatureStore.Feature;
import com.ralrovex.common.FeatureStore.FeatureType;
import java.io.File;
import java.lang.reflect.Proxy;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTaskTest {

    @Test
    public void exportedGpxIsOfferedAndReadBackByTheImport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeatureStore store = new FeatureStore(activity);
        store.addFeature("Cabin", 61.5, 23.75, FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0xffff0000, 0xffff0000, "Old & red");
        store.addFeature("Road", 60, 25, FeatureType.Route, new Date(), new Date(), 1112, "OTHER", 0xff0000ff, 0xff0000ff,
                FeatureStoreTest.path(60, 25, 60.01, 25), null, null, "", true);
        List<String> calls = new ArrayList<>();
        // Every host call is logged in calls; void methods get the activity back as well, and the
        // proxy ignores that value.
        DialogHost host = (DialogHost) Proxy.newProxyInstance(DialogHost.class.getClassLoader(), new Class<?>[] {DialogHost.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("getFeatureStore") ? store : activity;
                });

        // an empty selection exports the whole store
        new ExportTask(host).execute(new ArrayList<>()).get();
        // Idling the main looper runs the task's main-thread completion, which starts the chooser
        // and releases the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // Both loading and release callbacks must have reached the host, which shows the task
        // opened and closed its progress dialog.
        assertTrue(calls.contains("onStartLoading") && calls.contains("releaseDialog"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The GPX is expected as the first file in the cache's export folder; listFiles would give
        // null if the folder were missing.
        File[] files = new File(activity.getCacheDir(), "export").listFiles();
        // read back by the import into the same store
        assertEquals(GpxParser.GpxException.ParseResult.Success, new GpxParser(host).parse(new FileInputStream(files[0]), "export"));
        List<Feature> all = store.getFeatures(false);
        // Two originals plus two imported copies give four, and the copies come last at indexes 2
        // and 3.
        assertEquals(4, all.size());
        Feature cabin = all.get(2), road = all.get(3);
        assertEquals("Cabin", cabin.name);
        // The ampersand in the description survives the round trip through the file.
        assertEquals("Old & red", cabin.description);
        assertEquals(FeatureType.Point, cabin.type);
        assertEquals(61.5, cabin.latitude, 0);
        assertEquals(23.75, cabin.longitude, 0);
        assertEquals(0xffff0000, cabin.color);
        assertEquals("Road", road.name);
        assertEquals(FeatureType.Route, road.type);
        assertEquals(0xff0000ff, road.color);
        // Part coordinates are interleaved as latitude and longitude, so index 2 is the second
        // point's latitude, 60.01.
        assertEquals(60.01, store.getParts(road.id).get(0).coords.get(2), 0);
        // The route length is checked within 1 m, so it need not be carried exactly through the
        // file.
        assertEquals(1112, road.size, 1);
    }
}
