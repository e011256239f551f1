/*
 * Tests the ortho sheet index and the panel's download actions. It uses a RalrovexDownloadService
 * built directly and a StandInServer rooted at the temporary folder. setUp points both server
 * settings at that server, reloads the settings and registers StatFs figures for the ortho folder.
 * choose() applies one panel action at a fixed point, waits for the service queue to empty, then
 * rescans the folder. That way the index reflects the files on disk. The index runs on its own
 * TileGrid, not the app's.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Ortho sheet index, the panel's download choices against the stand-in server, and the sheet files found on disk. */
@RunWith(RobolectricTestRunner.class)
public class OrthoDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final RalrovexApp app = (RalrovexApp) RuntimeEnvironment.getApplication();
    /**
     * A small grid of its own keeps area numbers here independent of the app's ortho grid.
     */
    private final OrthoPictureFileIndex index = new OrthoPictureFileIndex(app, new TileGrid(256, 0, 0, 1000, 1000, 2));
    private StandInServer server;
    private File orthoDir;
    private RalrovexDownloadService service;

    @Before
    public void setUp() throws Exception {
        // Files written under the temporary folder, such as 1/1_2.ecw, are what the server hands
        // out.
        server = new StandInServer(tmp.getRoot(), 0);
        orthoDir = new File(GeoUtils.getStoragePath(app), "ortho");
        orthoDir.mkdirs();
        // Space checks on the ortho folder read these registered StatFs figures.
        ShadowStatFs.registerStats(orthoDir, 100000, 100000, 100000);
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("mapServerUrl", server.getUrl()).putString("mapBackupUrl", server.getUrl()).commit();
        // Settings are reloaded after the commit, so the server URLs written above are the ones in
        // use.
        app.loadSettingsDefault();
        service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, so none outlive their test.
        server.stop();
    }

    private void choose(DialogHost.DownloadChoice choice) throws Exception {
        // a point in group 1 (and no other group)
        OrthoDownloadView.applyChoice(app, service, index, choice, 1049000, 6709000);
        // Waits up to 600 rounds of 50 ms, about 30 s, idling the looper so main-thread steps of
        // the download run.
        for (int i = 0; i < 600 && service.hasWork(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.hasWork());
        // A rescan is needed because the index only learns of files added or removed on disk when
        // it scans.
        index.scanDirectories();
    }

    @Test
    public void indexIsReadFromBothAssetsNewestSheetFirst() {
        // Four sheets come from both assets. Group 1 is ordered newest sheet first, so sheet 2
        // precedes sheet 1.
        assertEquals(4, OrthoImage.getOrthos(app).size());
        List<OrthoImage> group1 = OrthoImage.getOrthosByGroup(app, 1);
        assertEquals(2, group1.get(0).getSheetId());
        assertEquals(1, group1.get(1).getSheetId());
        assertEquals(6708000, group1.get(1).rawBounds.getMinY());
    }

    @Test
    public void anIndexEntryLackingAFieldOrOfAnotherNameIsSkipped() throws Exception {
        // Only the first and last entries are complete. The second lacks Y_MAX and FILESIZE, and
        // the third's filename isn't in the number_number form of the others.
        String json = "[{\"VERSIO\": 1, \"FILENAME\": \"5_1.ecw\", \"Y_MAX\": 6714000, \"FILESIZE\": 1, \"WIDTH_PIXELS\": 1, \"HEIGHT_PIXELS\": 1},"
                + "{\"VERSIO\": 1, \"FILENAME\": \"5_2.ecw\", \"WIDTH_PIXELS\": 1, \"HEIGHT_PIXELS\": 1},"
                + "{\"VERSIO\": 1, \"FILENAME\": \"sheet.ecw\", \"FILESIZE\": 1, \"WIDTH_PIXELS\": 1, \"HEIGHT_PIXELS\": 1},"
                + "{\"VERSIO\": 1, \"FILENAME\": \"6_1.ecw\", \"Y_MAX\": 6720000, \"FILESIZE\": 1, \"WIDTH_PIXELS\": 1, \"HEIGHT_PIXELS\": 1}]";
        List<OrthoImage> list = OrthoImage.OrthoIndexLoader.readList(new ByteArrayInputStream(json.getBytes("UTF-8")));
        assertEquals(2, list.size());
        // The two kept entries come back with id 6 before id 5.
        assertEquals(6, list.get(0).getId());
        assertEquals(5, list.get(1).getId());
    }

    @Test
    public void downloadedSheetIsFoundAndDeleted() throws Exception {
        // The server offers a 6000-byte sheet 2 of area 1 for download.
        Files.write(new File(tmp.newFolder("1"), "1_2.ecw").toPath(), new byte[6000]);
        choose(DialogHost.DownloadChoice.Download);
        assertEquals(new File(orthoDir, "1_2.ecw").getPath(), index.listByArea(1).get(0).path);
        choose(DialogHost.DownloadChoice.Delete);
        assertFalse(index.hasPictures());
        assertFalse(new File(orthoDir, "1_2.ecw").exists());
    }

    @Test
    public void updateReplacesTheOlderSheet() throws Exception {
        Files.write(new File(tmp.newFolder("1"), "1_2.ecw").toPath(), new byte[6000]);
        // An older 3000-byte sheet 1 is already on disk and scanned, so Update has something to
        // replace.
        Files.write(new File(orthoDir, "1_1.ecw").toPath(), new byte[3000]);
        index.scanDirectories();
        choose(DialogHost.DownloadChoice.Update);
        // After Update, area 1's primary sheet is sheet 2 and the older file is gone.
        assertEquals(2, index.listByArea(1).get(0).primaryOrtho.getSheetId());
        assertFalse(new File(orthoDir, "1_1.ecw").exists());
    }

    @Test
    public void brokenOlderSheetIsDeletedButAnUnfinishedNewestStays() throws Exception {
        // Both sheets are 100 bytes. deleteBrokenFiles removes the older one but keeps the newest,
        // which may still be downloading.
        Files.write(new File(orthoDir, "1_1.ecw").toPath(), new byte[100]);
        Files.write(new File(orthoDir, "1_2.ecw").toPath(), new byte[100]);
        index.scanDirectories();
        index.deleteBrokenFiles();
        assertFalse(new File(orthoDir, "1_1.ecw").exists());
        assertTrue(new File(orthoDir, "1_2.ecw").exists());
    }
}
