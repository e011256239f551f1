/*
 * Keeps an in-memory list of map files found in the primary and secondary storage directories.
 * scanMapFiles rebuilds the list under the write lock. getMapFiles returns a copy under the read
 * lock, so callers can iterate over it while a later scan replaces the contents.
 */
package com.ralrovex.common;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MapFileCache {

    /**
     * Immutable record of one file: the name part and version come from the file name, and the
     * path and size from the file itself.
     */
    public static class CachedMapFile
    {
        public CachedMapFile(String baseName, int versionNumber, String filePath, long fileSize){
            this.baseName = baseName;
            this.versionNumber = versionNumber;
            this.filePath = filePath;
            this.fileSize = fileSize;
        }

        public final String baseName;
        public final int versionNumber;
        public final String filePath;
        public final long fileSize;

    }

    private Context context;


    public MapFileCache(Context context) {
        this.context = context;
    }

    private ArrayList<CachedMapFile> mapFiles = new ArrayList<>();
    private ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();


    public ArrayList<CachedMapFile> getMapFiles() {
        fileLock.readLock().lock();
        try {
            return new ArrayList<CachedMapFile>(mapFiles);
        } finally {
            fileLock.readLock().unlock();
        }
    }

    /**
     * For example, "area_12.bin" gives baseName "area" and version 12. "a_b_3.bin" splits into
     * three tokens and is skipped. "area_v2.bin" makes Integer.valueOf throw NumberFormatException
     * out of this method, and the finally still releases the lock.
     */
    public void scanMapFiles() {
        fileLock.writeLock().lock();
        try {
            // Clearing first drops entries for files deleted since the previous scan.
            mapFiles.clear();

            String dataPaths[] = new String[2];
            dataPaths[0] = GeoUtils.getStoragePath(context);
            dataPaths[1] = GeoUtils.getSecondaryStoragePath(context);

            for(String dataPath : dataPaths) {
                // Either storage path may be absent; a null path is skipped.
                if(dataPath == null)
                    continue;

                File dir = new File(dataPath);
                // the filter collects "<name>_<version>.bin" files itself and accepts none
                dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".bin")) {
                            String tokens[] = fileName.split("_");
                            if (tokens.length == 2) {
                                String baseName = tokens[0];
                                tokens = tokens[1].split("\\.");
                                if (tokens.length == 2) {
                                    int versionNumber = Integer.valueOf(tokens[0]);

                                    mapFiles.add(new CachedMapFile(baseName, versionNumber, file.getAbsolutePath(), file.length()));
                                }
                            }
                        }
                        return false;
                    }
                });
            }
        } finally {
            fileLock.writeLock().unlock();
        }
    }

}
