/*
 * Tests PictureCache, which loads tiles of ortho sheets on a loader thread and registers each
 * loaded tile with the map engine through AddressIndex. The first test loads one tile and frees
 * it. The second fills the cache directly with addPicture. The third downloads a sheet from the
 * panel and waits until the GL side has a texture for a tile of it. Background results cross to
 * the test thread through a blocking queue or bounded polling.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.ralrovex.server.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Ortho tiles decoded from the downloaded sheets and shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class OrthoPictureTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final RalrovexApp app = (RalrovexApp) RuntimeEnvironment.getApplication();
    /**
     * The app's ortho grid is used, so tile keys match the ones the cache and map compute.
     */
    private final TileGrid grid = RalrovexApplication.orthoTileGrid;

    @Test
    public void theCacheLoadsATileOfASheetOnDiskAndFreesItWithItsArea() throws Exception {
        File sheet = new File(GeoUtils.getStoragePath(app), "ortho/1_2.ecw");
        sheet.getParentFile().mkdirs();
        Files.write(sheet.toPath(), new byte[6000]);
        OrthoPictureFileIndex index = new OrthoPictureFileIndex(app, grid);
        index.scanDirectories();
        // onPictureLoaded runs on the loader thread, so a blocking queue hands each picture to the
        // test thread.
        final BlockingQueue<PictureCache.CachedPicture> loaded = new LinkedBlockingQueue<PictureCache.CachedPicture>();
        PictureCache cache = new PictureCache(index) {
            @Override
            protected void onPictureLoaded(CachedPicture pic) {
                loaded.add(pic);
            }
        };
        cache.startLoader();
        // The key of the level-1 tile holding the given point.
        long key = grid.tileKeyAt(1, 1049500, 6709500);
        // One tile is requested at level 1 with an empty second list.
        cache.requestLoad(new PriorityQueue<TileGrid.TileKey>(Collections.singletonList(new TileGrid.TileKey(key, grid.tileRect(key, 1024)))),
                new ArrayList<TileGrid.TileKey>(), 1);

        // Waits up to 10 s for the loader; if it times out, pic is null.
        PictureCache.CachedPicture pic = loaded.poll(10, TimeUnit.SECONDS);
        // The engine learns the sheet path for the loaded key.
        assertEquals(sheet.getAbsolutePath(), AddressIndex.pictures.get(key));
        assertSame(pic, cache.getPicture(key));
        cache.clearArea(1);
        cache.stopLoader();
        // the loader is woken, not the thread that stops it
        assertFalse(Thread.interrupted());
        assertNull(AddressIndex.pictures.get(key));
        assertNull(cache.getPicture(key));
    }

    @Test
    public void aPictureAddedAgainForTheOldestKeyReplacesItAndKeepsItsNativePicture() throws Exception {
        File sheet = tmp.newFile("1_2.ecw");
        // No index is needed, because pictures are added directly instead of being loaded.
        PictureCache cache = new PictureCache(null) {
            @Override
            protected void onPictureLoaded(CachedPicture pic) {
            }
        };
        // the first key comes again while it is the oldest of two; two more fill the four places
        for (int index : new int[] {0, 1, 0, 2, 3}) {
            // Key 0 arrives twice, so five adds leave four distinct keys at level 1.
            long key = TileGrid.packKey(index, 1);
            cache.addPicture(PictureCache.CachedPicture.create(sheet.getPath(), key, 1024, 1024, grid.tileRect(key, 1024)));
        }
        assertEquals(4, cache.listForLevel(1).size());
        // Key 0 stays registered with the engine after its second add.
        assertEquals(sheet.getPath(), AddressIndex.pictures.get(TileGrid.packKey(0, 1)));
        // Clears the cache, and with it the static engine entries, so later tests start empty.
        cache.clearAll();
    }

    @Test
    public void aSheetDownloadedFromThePanelShowsOnTheMapAboveItsLayers() throws Exception {
        Files.write(new File(tmp.newFolder("1"), "1_2.ecw").toPath(), new byte[6000]);
        StandInServer server = new StandInServer(tmp.getRoot(), 0);
        app.getSharedPreferences("ralrovex_app_settings", 0).edit()
                .putString("mapServerUrl", server.getUrl()).putString("mapBackupUrl", server.getUrl()).commit();
        app.loadSettingsDefault();
        ShadowStatFs.registerStats(new File(GeoUtils.getStoragePath(app), "ortho"), 100000, 100000, 100000);
        RalrovexActivity activity = MapScreen.start();
        // The surface is created by hand, as a device's GL thread would, so textures can be
        // recorded.
        activity.glView.onSurfaceCreated(null, null);
        // Centres on a point inside area 1 at zoom 1 before the panel is opened.
        activity.setMapCenter(1049500, 6709500, 1, 0);
        activity.findViewById(8).performClick();
        activity.findViewById(R.id.download_button).performClick();

        for (int i = 0; i < 600 && activity.downloadService.hasWork(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        // The centre then moves to another point, whose level-1 tile is the one awaited below.
        activity.setMapCenter(1051500, 6711500, 1, 0);

        long key = grid.tileKeyAt(1, 1051500, 6711500);
        // Polls up to 100 rounds of 50 ms for that tile's texture entry.
        for (int i = 0; i < 100 && !AddressIndex.textures.containsKey(key); i++) {
            Thread.sleep(50);
        }
        // level 1 at depth 1/100, drawn with the map (Hybrid)
        assertEquals(0.01f, AddressIndex.textures.get(key), 0);
    }
}
