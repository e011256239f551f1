/*
 * Drives RalrovexActivity through two file paths with AsyncTask work run inline. A GPX file handed
 * in by a view intent must end up as features in its FeatureStore, and a granted
 * storage-permission result must export the stored features as a file in the public folder. Before
 * the activity is built, the launch helper registers both services' binders with the shadow
 * application, so the activity's bindService calls connect during setup.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import com.ralrovex.common.FeatureStore.Feature;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GpxIntentTest {

    @Before
    public void tasksRunInTurn() {
        // Runs each AsyncTask's background work at once on the calling thread, so only the results
        // posted to the main looper remain, and idling that looper finishes the task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aGpxFileOpenedByIntentIsImportedIntoTheFeatureList() throws Exception {
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Cabins.gpx");
        // One waypoint and one route of two points: the route counts as a single feature, so there
        // are two features in all, with the waypoint first at latitude 61.5.
        Files.write(gpx.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"61.5\" lon=\"23.75\"><name>Cabin</name></wpt>"
                + "<rte><name>Way</name><rtept lat=\"60\" lon=\"25\"/><rtept lat=\"60.01\" lon=\"25\"/></rte></gpx>").getBytes());
        RalrovexActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        shadowOf(Looper.getMainLooper()).idle();

        List<Feature> features = activity.getFeatureStore().getFeatures(false);
        assertEquals(2, features.size());
        assertEquals(61.5, activity.getFeatureStore().getFeature(features.get(0).id).latitude, 0);
    }

    @Test
    public void grantedStorageExportsEveryFeatureToThePublicFolder() throws Exception {
        RalrovexActivity activity = MapScreen.start();
        activity.getFeatureStore().addFeature("Cabin", 61.5, 23.75, FeatureStore.FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0, 0, "");
        // Calls the result callback directly, as the system would after the user grants write
        // storage; the export is finished once the main looper has been idled.
        activity.onRequestPermissionsResult(1231, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = Environment.getExternalStoragePublicDirectory("Ralrovex").listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("Cabin"));
    }

    /** The launcher opened by an intent, as MapScreen.launch() serves it both services. */
    private static RalrovexActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Leaves a sticky battery-changed intent, so a registration for that action returns an
        // intent at once instead of null.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        serve(app, RalrovexGPSService.class, Robolectric.buildService(RalrovexGPSService.class).create().get().onBind(null));
        serve(app, RalrovexDownloadService.class, Robolectric.buildService(RalrovexDownloadService.class).create().get().onBind(null));
        return Robolectric.buildActivity(RalrovexActivity.class, intent).setup().get();
    }

    private static void serve(Application app, Class<? extends Service> type, IBinder binder) {
        // Makes any bindService call for an intent to this service class connect with the given
        // binder, so the activity is handed a service that has already been created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
    }
}
