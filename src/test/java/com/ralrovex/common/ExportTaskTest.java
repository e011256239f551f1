package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.ralrovex.common.FeatureStore.FeatureType;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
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
    public void exportWritesGpxOfTheFeaturesAndOffersIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeatureStore store = new FeatureStore(activity);
        store.addFeature("Cabin", 61.5, 23.75, FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0xffff0000, 0xffff0000, "Old & red");
        store.addFeature("Road", 60, 25, FeatureType.Route, new Date(), new Date(), 1112, "OTHER", 0xff0000ff, 0xff0000ff,
                FeatureStoreTest.path(60, 25, 60.01, 25), null, null, "", true);
        List<String> calls = new ArrayList<>();
        DialogHost host = (DialogHost) Proxy.newProxyInstance(DialogHost.class.getClassLoader(), new Class<?>[] {DialogHost.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("getFeatureStore") ? store : activity;
                });

        // an empty selection exports the whole store
        new ExportTask(host).execute(new ArrayList<>()).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.contains("onStartLoading") && calls.contains("releaseDialog"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File[] files = new File(activity.getCacheDir(), "export").listFiles();
        String gpx = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(gpx, gpx.contains("xmlns=\"http://www.topografix.com/GPX/1/1\""));
        assertTrue(gpx, gpx.contains("<wpt lat=\"61.5\" lon=\"23.75\">"));
        assertTrue(gpx, gpx.contains("<desc>Old &amp; red</desc>"));
        assertTrue(gpx, gpx.contains("<color>0000FF</color></extensions><rtept lat=\"60.0\" lon=\"25.0\" />"));
    }
}
