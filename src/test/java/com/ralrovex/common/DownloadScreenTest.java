/*
 * Runs the download screen for the sea_no map set against a StandInServer that serves sheet files
 * from a temporary folder, with the download service built by Robolectric and bound in directly.
 * Each test puts sheets on the server and reruns the startup tasks so the catalogue lists them. It
 * then opens the screen and works a row through its popup menu, comparing entries by item id.
 * Finally it waits for the service to go idle and checks the files in storage, the row titles and
 * the database records.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralrovex.server.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

/** The download screen of the Norwegian sea maps: its row menu and "download all", against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final RalrovexApp app = (RalrovexApp) RuntimeEnvironment.getApplication();
    private StandInServer server;
    private RalrovexDownloadService service;
    private String storage;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, and getUrl then gives the address written into
        // the settings.
        server = new StandInServer(tmp.getRoot(), 0);
        storage = GeoUtils.getStoragePath(app);
        // StatFs queries on the storage path report these block counts during the test.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        // Both the main and the backup server settings point at the local server, and
        // loadSettingsDefault runs after the commit so the app reads them.
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("mapServerUrl", server.getUrl()).putString("mapBackupUrl", server.getUrl()).commit();
        app.loadSettingsDefault();
        service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        // Binding the download service hands the screen this same instance's binder, so hasWork
        // and isQueued are asked of the service the screen actually uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RalrovexDownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 20 ms, about 12 seconds. The main looper is idled each round so that
        // results posted back from worker threads are delivered.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Puts sea sheet sea<area>_<version> of size bytes on the server and fetches the catalogue that lists it. */
    private void serve(int area, int version, int size) throws Exception {
        File dir = new File(tmp.getRoot(), String.valueOf(area));
        dir.mkdirs();
        // Each sheet sits in a folder named by its area number, as sea<area>_<version>.bin.
        Files.write(new File(dir, "sea" + area + "_" + version + ".bin").toPath(), new byte[size]);
        // The wait ends only when the data manager holds this exact version, so a later call with
        // a higher version waits until the update has been seen.
        AppStartup.StartupTasks.run();
        await(() -> RalrovexApplication.getDataManager().getMapInfo(area) != null
                && RalrovexApplication.getDataManager().getMapInfo(area).getVersion() == version);
    }

    private DownloadActivity open(Class<? extends DownloadActivity> type) {
        // The maps extra picks the map set; setup carries the activity through create, start and
        // resume.
        DownloadActivity screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("maps", "sea_no")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Opens the row's menu and returns the ids it offers; picks the entry with id pick, if any. */
    private static List<Integer> choose(DownloadActivity screen, int row, int pick) {
        // The row index is used as a view id inside the list.
        screen.findViewById(R.id.downloadList).findViewById(row).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        // Passing an id the menu lacks, such as 0 below, only reads the menu and picks nothing.
        if (menu.findItem(pick) != null) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(pick));
        shadowOf(Looper.getMainLooper()).idle();
        return ids;
    }

    private static String title(DownloadActivity screen, int row) {
        return ((TextView) screen.findViewById(R.id.downloadList).findViewById(row).findViewById(R.id.itemTitle)).getText().toString();
    }

    @Test
    public void aSheetIsDownloadedUpdatedToTheServersNewerVersionAndDeleted() throws Exception {
        serve(1421, 2, 3000);
        DownloadActivity screen = open(DownloadActivity.class);
        assertEquals(Arrays.asList(1), choose(screen, 0, 1)); // no second storage: download only
        await(() -> !service.hasWork());
        assertEquals("NO-21: " + app.getString(R.string.downloadedInternal), title(screen, 0));
        assertEquals(Arrays.asList(2), choose(screen, 0, 0)); // the newest: delete only

        // A newer version on the server turns the row into an update offering 7 and 2, and picking
        // 7 replaces version 2 with version 3 on disk.
        serve(1421, 3, 4000);
        screen = open(DownloadActivity.class);
        assertEquals("NO-21: " + app.getString(R.string.updateAvailable), title(screen, 0));
        assertEquals(Arrays.asList(7, 2), choose(screen, 0, 7));
        await(() -> !service.hasWork());
        assertEquals(4000, new File(storage, "sea1421_3.bin").length());
        assertFalse(new File(storage, "sea1421_2.bin").exists());

        // Picking 2 deletes the sheet, and the row goes back to its download title with the size
        // in brackets.
        assertEquals(Arrays.asList(2), choose(screen, 0, 2));
        assertFalse(new File(storage, "sea1421_3.bin").exists());
        assertTrue(title(screen, 0).startsWith("NO-21: " + app.getString(R.string.download) + " ("));
    }

    @Test
    public void aPartlyDownloadedSheetIsResumed() throws Exception {
        // The server copy is one block plus 1000 bytes and the stored file exactly one block, so
        // the row is partly downloaded and entry 5 completes it to the full length.
        serve(1422, 1, StandInServer.BLOCK_SIZE + 1000);
        Files.write(new File(storage, "sea1422_1.bin").toPath(), new byte[StandInServer.BLOCK_SIZE]);
        DownloadActivity screen = open(DownloadActivity.class);
        assertTrue(title(screen, 0).startsWith("NO-22: " + app.getString(R.string.partlyDownloaded)));
        assertEquals(Arrays.asList(5, 2), choose(screen, 0, 5));
        await(() -> !service.hasWork());
        assertEquals(StandInServer.BLOCK_SIZE + 1000, new File(storage, "sea1422_1.bin").length());
    }

    @Test
    public void anUpdateCancelledAfterItsFirstBlockKeepsTheOldSheetAndIsNotComplete() throws Exception {
        serve(1421, 2, 3000);
        choose(open(DownloadActivity.class), 0, 1);
        await(() -> !service.hasWork());
        // The update is one block plus 1000 bytes, so it needs more than one block request.
        serve(1421, 3, StandInServer.BLOCK_SIZE + 1000);
        // the map server answers the first block of the update only once the user has cancelled it
        CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // A local HttpServer on a free port holds each request until cancelled is counted down,
        // then answers with a 302 redirect to the same path on the StandInServer.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", exchange -> {
            asked.countDown();
            try {
                cancelled.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().add("Location", server.getUrl() + exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        gate.start();
        // Only the main server URL is moved to the gate; the backup URL still points at the
        // StandInServer.
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("mapServerUrl", "http://127.0.0.1:" + gate.getAddress().getPort() + "/").commit();
        app.loadSettingsDefault();
        DownloadActivity screen = open(DownloadActivity.class);
        choose(screen, 0, 7);
        // Waits until the update's first request has reached the gate, so the cancel below happens
        // while that block is still outstanding.
        assertTrue(asked.await(30, TimeUnit.SECONDS));
        // While the update runs, the row offers only 4, and picking it cancels the download.
        assertEquals(Arrays.asList(4), choose(screen, 0, 4));
        // Released after the cancel, so the held first block is still delivered.
        cancelled.countDown();
        await(() -> !service.hasWork());
        gate.stop(0);
        // One block of version 3 remains and the old file keeps its 3000 bytes. The records list
        // version 3 first with status Started, then version 2.
        assertEquals(StandInServer.BLOCK_SIZE, new File(storage, "sea1421_3.bin").length());
        assertEquals(3000, new File(storage, "sea1421_2.bin").length());
        List<MapDatabaseHelper.DownloadedMapRecord> records = RalrovexApplication.getDataManager().getDownloadedMaps(1421);
        assertEquals(3, records.get(0).map.getVersion());
        assertEquals(MapDatabaseHelper.DownloadStatus.Started, records.get(0).status);
        assertEquals(2, records.get(1).map.getVersion());
    }

    @Test
    public void snowmobileScreenShowsOnlyTheMapsThatAreKnown() throws Exception {
        serve(203, 1, 1000); // the road graph is known, the snowmobile routes (1400) are not
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("maps", "snowmobile")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(R.id.downloadList)).getChildCount());
    }

    @Test
    public void downloadAllBeforeTheServiceIsConnectedQueuesNothing() throws Exception {
        serve(1421, 1, 1000);
        // With binding refused, the screen never gets the service, so download all must leave the
        // service without work.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RalrovexDownloadService.class));
        DownloadActivity screen = open(DownloadActivity.class);
        screen.findViewById(R.id.downloadAllButton).performClick();
        // Item 0 of the download-all dialog is the choice that queues every row, as the last test
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(service.hasWork());
    }

    /** The download screen on a device with a memory card. */
    public static class CardScreen extends DownloadActivity {
        /**
         * Static because Robolectric, not the test, creates the activity, so the card must be set
         * before open.
         */
        static File card;

        @Override
        public File[] getExternalFilesDirs(String type) {
            // Returning the card as a second external files dir gives the screen a second storage.
            return new File[] {getExternalFilesDir(type), card};
        }
    }

    @Test
    public void theMemoryCardIsOfferedAndDownloadedTo() throws Exception {
        CardScreen.card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageState(CardScreen.card, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(CardScreen.card, 100000, 100000, 100000);
        serve(1423, 1, 2000);
        DownloadActivity screen = open(CardScreen.class);
        // With a card, the row offers 1 and 6, and picking 6 writes the file onto the card.
        assertEquals(Arrays.asList(1, 6), choose(screen, 0, 6));
        await(() -> !service.hasWork());
        assertEquals(2000, new File(CardScreen.card, "sea1423_1.bin").length());
        assertEquals("NO-23: " + app.getString(R.string.downloadedSdCard), title(screen, 0));
    }

    @Test
    public void downloadAllQueuesEveryRowAndCancelTakesOneOut() throws Exception {
        serve(1421, 1, 1000);
        serve(1422, 1, 1000);
        serve(1423, 1, 1000);
        List<Runnable> pending = new ArrayList<>();
        // Async tasks are collected in pending instead of run, so rows stay queued while their
        // menus are checked.
        ShadowPausedAsyncTask.overrideExecutor(pending::add); // downloads wait until run below
        DownloadActivity screen = open(DownloadActivity.class);
        screen.findViewById(R.id.downloadAllButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Row 1, area 1422, shows as queued after download all.
        assertEquals("NO-22: " + app.getString(R.string.queued), title(screen, 1));
        // A queued row offers only 4, and picking it for row 2 takes area 1423 out of the queue.
        assertEquals(Arrays.asList(4), choose(screen, 2, 4));
        assertFalse(service.isQueued(RalrovexApplication.getDataManager().getMapInfo(1423)));
        // Runs the held tasks in order; pending is checked each round, so tasks added while
        // running are picked up too.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(storage, "sea1421_1.bin").exists() && new File(storage, "sea1422_1.bin").exists());
        assertFalse(new File(storage, "sea1423_1.bin").exists());
    }
}


