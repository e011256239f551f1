/*
 * Runs the catalogue fetch, RalrovexDownloadService, DownloadActivity and FileCheckTask against a
 * StandInServer that serves a temporary folder with one folder per area. Each test places a file
 * with serve, has the app fetch the catalogue until the entry's MD5 matches that file, then
 * downloads or checks it into the app's storage path. Background work runs on real threads, so
 * await polls with sleeps while idling the main looper.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Catalogue, download service, download screen and file check against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final RalrovexApp app = (RalrovexApp) RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String storage;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(tmp.getRoot(), 0);
        storage = GeoUtils.getStoragePath(app);
        // Gives the storage path a block count and free and available block counts, so free-space
        // queries on it return non-zero values under the shadow file system.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        // the app's own catalogue fetch at its start, from the start's map folder (areas 121-203), lands first
        await(() -> RalrovexApplication.getDataManager().getMapInfo(203) != null);
        // Both URLs are redirected only after the start's own fetch has landed, so all later
        // fetches and downloads go to the test server.
        pointAt(server.getUrl(), server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointAt(String server, String backup) {
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("mapServerUrl", server).putString("mapBackupUrl", backup).commit();
        app.loadSettingsDefault();
    }

    /** A map file on the server: area 131, pattern bytes. */
    private byte[] serve(int area, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // A repeating pattern of the values 0 to 250, unlike the all-7 and all-zero contents the
        // tests write locally, so the source of each byte can be told apart.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i % 251);
        File dir = tmp.newFolder(String.valueOf(area));
        Files.write(new File(dir, name).toPath(), bytes);
        return bytes;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 polls 50 ms apart, about 30 seconds; the final assert fails the test if the
        // condition never holds.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private DownloadRepository.DownloadItem fetchCatalogue(int area) throws Exception {
        // Takes the MD5 of the area folder's only file and waits for a catalogue entry with that
        // MD5, because the start's fetch may already have left an entry for the area with other
        // data.
        String md5 = GeoUtils.fileMd5Hex(new File(tmp.getRoot(), String.valueOf(area)).listFiles()[0].getPath());
        AppStartup.StartupTasks.run();
        await(() -> RalrovexApplication.getDataManager().getMapInfo(area) != null
                && md5.equals(RalrovexApplication.getDataManager().getMapInfo(area).getMd5()));
        return RalrovexApplication.getDataManager().getMapInfo(area);
    }

    private MapDatabaseHelper.DownloadStatus download(DownloadRepository.DownloadItem item) throws Exception {
        RalrovexDownloadService service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        service.enqueue(item, storage);
        // hasWork turning false marks the end; after that, the first downloaded-map record for the
        // item holds the outcome.
        await(() -> !service.hasWork());
        MapDatabaseHelper.DownloadedMapRecord record = RalrovexApplication.getDataManager().getDownloadedMaps(item.getId()).get(0);
        return record.status;
    }

    @Test
    public void catalogueIsFetchedAtStartAndStored() throws Exception {
        byte[] bytes = serve(131, "terrain131_7.bin", 1000);
        DownloadRepository.DownloadItem map = fetchCatalogue(131);
        assertEquals("terrain131_7.bin", map.getFileName());
        assertEquals(7, map.getVersion());
        assertEquals(bytes.length, map.getSize());
        assertEquals(GeoUtils.fileMd5Hex(tmp.getRoot() + "/131/terrain131_7.bin"), map.getMd5());
    }

    @Test
    public void mapDownloadsInTwoBlocksAndIsComplete() throws Exception {
        // BLOCK_SIZE + 5000 bytes means one full block followed by a second block of 5000, so the
        // file is complete only if both arrive.
        byte[] bytes = serve(131, "terrain131_7.bin", StandInServer.BLOCK_SIZE + 5000);
        assertEquals(MapDatabaseHelper.DownloadStatus.Complete, download(fetchCatalogue(131)));
        assertArrayEquals(bytes, Files.readAllBytes(new File(storage, "terrain131_7.bin").toPath()));
        assertEquals(DownloadNotifier.ACTION_DOWNLOAD_FINISHED, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void partialFileIsResumedAtItsNextBlock() throws Exception {
        byte[] bytes = serve(131, "terrain131_7.bin", StandInServer.BLOCK_SIZE + 5000);
        DownloadRepository.DownloadItem map = fetchCatalogue(131);
        byte[] firstBlock = new byte[StandInServer.BLOCK_SIZE];
        Arrays.fill(firstBlock, (byte) 7);
        // A local file exactly one block long and filled with 7s, which differs from the server's
        // pattern.
        Files.write(new File(storage, map.getFileName()).toPath(), firstBlock);
        RalrovexDownloadService service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        service.enqueue(map, storage);
        await(() -> !service.hasWork());
        byte[] got = Files.readAllBytes(new File(storage, map.getFileName()).toPath());
        assertEquals(bytes.length, got.length);
        // The first byte stays 7, so the first block was not fetched again, while the full length
        // and the last byte come from the server's second block.
        assertEquals(7, got[0]);
        assertEquals(bytes[bytes.length - 1], got[got.length - 1]);
    }

    @Test
    public void failingServerFallsBackToTheMirror() throws Exception {
        serve(131, "terrain131_7.bin", 3000);
        DownloadRepository.DownloadItem map = fetchCatalogue(131);
        // The catalogue was fetched before this switch; from now on the main URL points at a path
        // with no files, and only the backup works.
        pointAt(server.getUrl() + "missing/", server.getUrl());
        assertEquals(MapDatabaseHelper.DownloadStatus.Complete, download(map));
        assertEquals(3000, new File(storage, map.getFileName()).length());
    }

    @Test
    public void downloadScreenShowsADownloadedSheet() throws Exception {
        serve(121, "sea121_2.bin", 2000);
        assertEquals(MapDatabaseHelper.DownloadStatus.Complete, download(fetchCatalogue(121)));
        RalrovexDownloadService service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RalrovexDownloadService.class), service.onBind(null));
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("maps", "sea")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView row = activity.findViewById(R.id.downloadList).findViewById(R.id.itemTitle);
        assertEquals("FI-21: " + app.getString(R.string.downloadedInternal), row.getText().toString());
    }

    @Test
    public void fileCheckReportsACorruptFile() throws Exception {
        serve(132, "terrain132_4.bin", 4000);
        fetchCatalogue(132);
        // Same length as the server's file but all zeros, so only the content check can tell that
        // it is damaged.
        Files.write(new File(storage, "terrain132_4.bin").toPath(), new byte[4000]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FileCheckTask(activity).execute();
        // Waits for an alert dialog with the expected title, then checks its message text.
        await(() -> "Virhe!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\"maps\" on vioittunut"));
    }
}
