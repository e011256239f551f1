/*
 * Indexes the ortho picture files on device storage, one file per map group, so that tiles can be
 * matched to a picture by bounds. scanDirectories rebuilds the index from the file names and sizes
 * in each storage's ortho folder and collects superseded files for deleteBrokenFiles. The lookups
 * and removeEntry then share the pictures list under a read-write lock, and removeEntry also
 * deletes the file. The index is empty until scanDirectories has run.
 */
package com.ralrovex.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OrthoPictureFileIndex {

    private ArrayList<MapFile> pictures = new ArrayList<MapFile>();
    private ArrayList<MapFile> brokenPictures = new ArrayList<MapFile>();
    /**
     * Guards pictures: lookups hold the read lock together, while removeEntry holds the write lock
     * alone.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Context context;
    private TileGrid tileGrid;

    public OrthoPictureFileIndex(Context context, TileGrid tileGrid) {
        this.context = context;
        this.tileGrid = tileGrid;
    }

    public void deleteBrokenFiles() {
        // Uses the list from the last scan; the list is not cleared, so a later call tries the
        // same paths again.
        for (MapFile pic : brokenPictures) {
            new File(pic.path).delete();
            Log.d("Ralrovex", "OrthoPictureFileIndex deleteBrokenFiles:"+pic.path );
        }
    }
    public void deleteOlderVersions(int areaNumber) {
        List<MapFile> items = listByArea(areaNumber);
        // the first entry has the highest sheet number and is kept
        for (int i = 1; i < items.size(); i++) {
            MapFile mapFile = items.get(i);
            removeEntry(mapFile.primaryOrtho);
        }
    }

    /**
     * Matches by reference and drops only the first entry found. The file is deleted after the
     * lock is released, and an unknown ortho changes nothing.
     */
    public void removeEntry(OrthoImage ortho) {
        MapFile map = null;
        lock.writeLock().lock();
        try{
            for (int i = 0; i < pictures.size(); i++) {
                if(pictures.get(i).primaryOrtho == ortho) {
                    map = pictures.get(i);
                    pictures.remove(i);
                    break;
                }
            }
        }finally {
            lock.writeLock().unlock();
        }
        if(map != null) {
            new File(map.path).delete();
        }
    }

    /**
     * Returns the first entry whose bounds pass boundsContain with the tile's rect, or null. When
     * several entries match, the winner follows the order of the HashMap values the scan stored.
     */
    public MapFile findPicture(long tileKey, int tilePixelSize) {
        GeoUtils.Bounds drawArea = tileGrid.tileRect(tileKey, tilePixelSize);
        lock.readLock().lock();
        try {
            for (MapFile mapFile : pictures) {
                if (mapFile != null && GeoUtils.boundsContain(drawArea, mapFile.bounds)) {
                    return mapFile;
                }

            }
        } finally {
            lock.readLock().unlock();
        }
    return null;
    }
    public List<MapFile> listByArea(int areaIndex) {
        ArrayList<MapFile> items = new ArrayList<MapFile>();
        lock.readLock().lock();
        try{
            for (MapFile mapFile : pictures) {
                if(mapFile.primaryOrtho.mapGroup == areaIndex) {
                    // keep the list sorted by descending sheet number
                    boolean found = false;
                    // Insertion sort: sheets arriving as 300, 345, 310 leave as [345, 310, 300],
                    // and an equal sheet number goes after the one already there.
                    for(int i = 0; i < items.size(); i++) {
                        MapFile mf = items.get(i);
                        if(mapFile.primaryOrtho.sheetNumber > mf.primaryOrtho.sheetNumber ) {
                            items.add(i, mapFile);
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        items.add(mapFile);
                    }
                }
            }
        }finally {
            lock.readLock().unlock();
        }
        return items;
    }

    public ArrayList<MapFile> getPictures() {
        lock.readLock().lock();
        try {
            // Returns a copy, so callers such as applyChoice can call removeEntry while iterating
            // over it.
            return new ArrayList<MapFile>(pictures);
        }finally {
            lock.readLock().unlock();
        }

    }

    /* Scans the ortho folders of the storage paths and indexes the newest
    * complete file of each map group.
    * Older or incomplete files are only collected; deleteBrokenFiles removes them.
    * */
    public boolean scanDirectories() {
        // Built in locals and assigned at the end, so lookups keep the previous index while the
        // scan runs.
        final HashMap<Integer, MapFile> pictures = new HashMap<Integer, MapFile>();
        final ArrayList<MapFile> brokenPictures = new ArrayList<MapFile>();
        for (final String dir: new String[]{GeoUtils.getStoragePath(context), GeoUtils.getSecondaryStoragePath(context)}) {
            if(dir != null) {
                // The filter is used only for the work it does on each file; it returns false, so
                // listFiles collects nothing.
                new File(dir + "/ortho/").listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String fname = file.getName();
                        if (!fname.endsWith(".ecw")) {
                            return false;
                        }
                        // Names look like "<group>_<sheet>.ecw", so "12_345.ecw" gives group 12
                        // and sheet 345. Other shapes are skipped, while a non-numeric part throws
                        // NumberFormatException out of the scan.
                        String[] parts = fname.split("_");
                        if (parts.length == 2) {
                            int mapGroup = Integer.parseInt(parts[0]);
                            parts = parts[1].split("\\.");
                            if (parts.length == 2) {
                                int sheetId = Integer.valueOf(parts[0]);
                                List<OrthoImage> orthos = OrthoImage.getOrthosByGroup(context, mapGroup);
                                if(orthos != null) {
                                    for (int i = 0; i < orthos.size(); i++) {
                                        OrthoImage ortho = orthos.get(i);
                                        if (ortho.getSheetId() == sheetId) {
                                            // A file length equal to the ortho's getSize counts as
                                            // complete.
                                            if(ortho.getSize() == file.length()){
                                                // Of two complete files in a group, the higher sheet
                                                // id stays indexed and the other goes to
                                                // brokenPictures. A second file with the same sheet
                                                // id, such as a copy on the other storage, goes to
                                                // neither.
                                                MapFile mf = pictures.get(mapGroup);
                                                // check if we already have newer map
                                                if(mf != null && mf.primaryOrtho.getSheetId() >= ortho.getSheetId()) {
                                                    // this file is older than the one already indexed
                                                    if(mf.primaryOrtho.getSheetId() > ortho.getSheetId()) {
                                                        brokenPictures.add(new MapFile(file.getAbsolutePath(), ortho.rawBounds, ortho, orthos.get(0)));
                                                    }
                                                } else {
                                                    MapFile prev = pictures.put(mapGroup, new MapFile(file.getAbsolutePath(), ortho.rawBounds, ortho, orthos.get(0)));
                                                    if(prev != null) {
                                                        brokenPictures.add(prev);
                                                    }
                                                }
                                            }else {
                                                // A size mismatch on the group's first ortho is left
                                                // on disk and unindexed; for any other ortho the
                                                // file is marked broken.
                                                if(i > 0) {
                                                    brokenPictures.add(new MapFile(file.getAbsolutePath(), ortho.rawBounds, ortho, orthos.get(0)));
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    }
                });
            }
        }
        this.pictures = new ArrayList<MapFile>(pictures.values());
        this.brokenPictures = brokenPictures;
        // Returns true on each scan that completes.
        return true;
    }

    public boolean hasPictures() {
        return !pictures.isEmpty();
    }
}
