package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.ralrovex.server.StandInServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class OrthoPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thePanelsDownloadChoiceFetchesTheSheetUnderTheMapCentreIntoTheOrthoFolder() throws Exception {
        Files.write(new File(tmp.newFolder("1"), "1_2.ecw").toPath(), new byte[6000]);
        StandInServer server = new StandInServer(tmp.getRoot(), 0);
        RalrovexApp app = (RalrovexApp) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("mapServerUrl", server.getUrl()).putString("mapBackupUrl", server.getUrl()).commit();
        app.loadSettingsDefault();
        File orthoDir = new File(GeoUtils.getStoragePath(app), "ortho");
        ShadowStatFs.registerStats(orthoDir, 100000, 100000, 100000);
        RalrovexActivity activity = MapScreen.start();

        activity.setMapCenter(385000, 6673000, activity.mapPosition.zoom, 0);
        View orthoButton = activity.findViewById(8);
        assertEquals(View.VISIBLE, orthoButton.getVisibility());
        orthoButton.performClick();
        activity.findViewById(R.id.download_button).performClick();
        for (int i = 0; i < 600 && activity.downloadService.hasWork(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();

        assertEquals(6000, new File(orthoDir, "1_2.ecw").length());
    }
}
