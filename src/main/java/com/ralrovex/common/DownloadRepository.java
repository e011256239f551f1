/*
 * Locates, checks and groups the map sheets the catalogue offers for download. The groups methods
 * read area numbers for a map kind from an asset, ask DownloadActivity for each area's versions,
 * and return them newest first. resolveFile looks for an installed version on primary storage,
 * then secondary storage. checkDownloadStatus and getResumeOffset compare the on-disk length with
 * the catalogue size to decide whether a download resumes, is done or must start over.
 * getDownloadUrls gives each block's main and mirror address.
 */
package com.ralrovex.common;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The downloadable map sheets: catalogue entries, where their files lie, how far a download got,
 * where its blocks are fetched, and the sheets of each map kind. The area numbers of each kind are
 * read from the asset map_areas.properties.
 */
public class DownloadRepository {

    /** A download is fetched and appended in blocks of this many bytes (16 MiB). */
    public static final long BLOCK_SIZE = 16777216L;

    /** One downloadable file: a map sheet of the catalogue or an ortho picture. */
    public interface DownloadItem {
        /**
         * getValue gives a fixed number for each type: Map is 0 and Ortho is 1.
         */
        enum DownloadType {
            Map(0), Ortho(1);
            private final int value;

            DownloadType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /** The area (map) number, or the ortho group. */
        int getId();

        int getVersion();

        /** Size of the whole file in bytes. */
        long getSize();

        String getFileName();

        /** The label, "" when it has none. */
        String getName();

        DownloadType getType();

        default void setLabel(String label) {}

        /** Null for items that get no download record (ortho pictures). */
        default String getUrl() { return null; }

        default String getMd5() { return null; }

        /** The catalogue MD5, "" when the catalogue gives none. */
        default String expectedChecksum() { return getMd5() == null ? "" : getMd5(); }

        default String getBaseFilename() { return null; }

        default String getVersionInfo() { return null; }

        /**
         * By default the id in decimal, e.g. 12 gives "12".
         */
        default String getGroupIdString() { return String.valueOf(getId()); }

        default String getBaseUrl() { return ""; }

        default String getAttribution() { return ""; }

        default String getOverviewUrl() { return null; }

        default void setLocalPath(String localPath) {}

        /**
         * -1 means the item has no timestamp.
         */
        default long getTimestamp() { return -1; }

        default int getSheetId() { return 0; }
    }

    /** A catalogue entry of a map sheet, as the catalogue and the database give it. */
    public static class MapInfoBuilder implements DownloadItem {
        public String baseFilename;
        public String versionInfo;
        public String md5;
        /**
         * The -1 values stand until the catalogue fills them in. With fileSize still -1, any
         * existing file is longer than the size, so checkDownloadStatus returns -3.
         */
        public int areaNumber = -1;
        public int versionNumber = -1;
        public long fileSize = -1;
        public long timestamp = -1;
        public String label = "";

        @Override public int getId() { return areaNumber; }
        @Override public int getVersion() { return versionNumber; }
        @Override public long getSize() { return fileSize; }
        /** "<baseFilename>_<version>.bin", the form MapFileCache reads back. */
        @Override public String getFileName() { return baseFilename + "_" + versionNumber + ".bin"; }
        @Override public String getName() { return label; }
        @Override public void setLabel(String label) { this.label = label; }
        @Override public DownloadType getType() { return DownloadType.Map; }
        /**
         * The file name is appended directly to serverUrl with no separator added between them.
         */
        @Override public String getUrl() { return MapDownloadJsonReader.serverUrl + getFileName(); }
        @Override public String getMd5() { return md5; }
        @Override public String getBaseFilename() { return baseFilename; }
        @Override public String getVersionInfo() { return versionInfo; }
    }

    /** Where the file of an item was found. index is the item's position in the set it was looked up in. */
    public static class FileResult {
        public enum FileStatus {
            Error, InternalMassStorage, SDCardMassStorage
        }

        public final FileStatus status;
        public final int index;
        public final DownloadItem item;
        public final String path;

        FileResult(FileStatus status, int index, DownloadItem item, String path) {
            this.status = status;
            this.index = index;
            this.item = item;
            this.path = path;
        }

        /** The folder of path, with a trailing separator. */
        public String getDirectory() {
            // Only for results that have a path. Error results carry a null path, and new
            // File(null) throws a NullPointerException.
            return new File(path).getParent() + File.separator;
        }
    }

    /** The first version of the set (newest first) whose file is on primary or secondary storage. */
    public static FileResult resolveFile(ArrayList<DownloadItem> set, Context context) {
        // The set's order decides the winner: the first version with any file wins, even if a
        // later version is also installed.
        for (int i = 0; i < set.size(); i++) {
            FileResult result = resolveItemFile(i, set.get(i), context);
            if (result.status != FileResult.FileStatus.Error) {
                return result;
            }
        }
        // No version was found, which includes an empty set, so the index is -1 and the item is
        // null.
        return new FileResult(FileResult.FileStatus.Error, -1, null, null);
    }

    public static FileResult resolveItemFile(int index, DownloadItem item, Context context) {
        // Index 0 is the primary storage path and index 1 the secondary one. A null entry is
        // skipped.
        String[] dirs = {GeoUtils.getStoragePath(context), GeoUtils.getSecondaryStoragePath(context)};
        for (int i = 0; i < dirs.length; i++) {
            // Primary storage is checked first, so a file present on both is reported as
            // InternalMassStorage.
            if (dirs[i] != null && new File(dirs[i], item.getFileName()).exists()) {
                return new FileResult(i == 0 ? FileResult.FileStatus.InternalMassStorage : FileResult.FileStatus.SDCardMassStorage,
                        index, item, new File(dirs[i], item.getFileName()).getPath());
            }
        }
        // Even on failure the index and item are kept, so callers can tell which entry is missing.
        return new FileResult(FileResult.FileStatus.Error, index, item, null);
    }

    /** -1 absent, -2 complete, -3 invalid, otherwise the number of whole blocks on disk. */
    public static int checkDownloadStatus(DownloadItem item, String path) {
        // Uses the catalogue size and whole 16 MiB blocks. Take a 41943040-byte (40 MiB) sheet: a
        // 33554432-byte file gives 2 blocks, a 20 MiB file gives -3, and a 41943040-byte file
        // gives -2.
        File file = new File(path);
        if (!file.exists()) return -1;
        // The completeness test comes before the block test, so a full file whose last block is
        // short still counts as complete.
        if (file.length() == item.getSize()) return -2;
        if (file.length() > item.getSize() || file.length() % BLOCK_SIZE != 0) return -3;
        // An empty file is counted as 0 blocks, not as absent, so its download begins at block 0.
        return (int) (file.length() / BLOCK_SIZE);
    }

    /** The block a download into dir goes on with: -1 new, -2 complete, -3 stale file. */
    public static int getResumeOffset(DownloadItem item, String dir) {
        // dir is joined directly to the file name, so it must end with a separator, as
        // FileResult.getDirectory returns it.
        return checkDownloadStatus(item, dir + item.getFileName());
    }

    /** The block's ZIP on the map server and on its mirror. */
    public static List<String> getDownloadUrls(DownloadItem item, int block) {
        // For example, block 2 of north_3.bin is "north_3.bin/2.zip" on the map server and on its
        // mirror, in that order.
        String path = item.getFileName() + "/" + block + ".zip";
        return Arrays.asList(MapDownloadJsonReader.serverUrl + path, MapDownloadJsonReader.backupUrl + path);
    }

    /** Each catalogue item of the groups whose file (same base name and version) is installed, with its path. */
    public static Collection<Pair<DownloadItem, String>> collectMatching(ArrayList<ArrayList<DownloadItem>> groups, ArrayList<MapFileCache.CachedMapFile> files) {
        ArrayList<Pair<DownloadItem, String>> pairs = new ArrayList<>();
        for (ArrayList<DownloadItem> group : groups) {
            for (DownloadItem item : group) {
                for (MapFileCache.CachedMapFile file : files) {
                    if (file.baseName.equals(item.getBaseFilename()) && file.versionNumber == item.getVersion()) {
                        pairs.add(new Pair<>(item, file.filePath));
                    }
                }
            }
        }
        return pairs;
    }

    /**
     * Read once and then kept for the process. A failed read is also kept, as an empty set, and
     * the asset is not read again.
     */
    private static Properties areas;

    /** One group (newest version first) for each area of the kind that the catalogue or a download knows. */
    static ArrayList<ArrayList<DownloadItem>> groups(String kind, String label) {
        if (areas == null) {
            Properties read = new Properties();
            try (InputStream in = RalrovexApplication.getAppContext().getAssets().open("map_areas.properties")) {
                read.load(in);
            } catch (IOException e) {
                // If the asset can't be read, every key is missing, so every kind returns no
                // groups.
                e.printStackTrace();
            }
            areas = read;
        }
        ArrayList<ArrayList<DownloadItem>> groups = new ArrayList<>();
        // Each key holds area numbers separated by whitespace, e.g. "12 15" gives two lookups. A
        // missing key becomes "", which splits to one empty token, and that token is skipped.
        for (String area : areas.getProperty(kind, "").trim().split("\\s+")) {
            // A token that is not a decimal integer makes Integer.parseInt throw a
            // NumberFormatException out of this method.
            ArrayList<DownloadItem> group = area.isEmpty() ? new ArrayList<>() : DownloadActivity.collectDownloads(Integer.parseInt(area), label);
            // Areas with no versions are dropped, so a group's position need not match its token's
            // position.
            if (!group.isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Each method passes its own property key. The Headers methods read a separate key named after
     * the kind.
     */
    public static ArrayList<ArrayList<DownloadItem>> propertyGroups() { return groups("property", ""); }
    public static ArrayList<ArrayList<DownloadItem>> propertyHeaders() { return groups("propertyHeaders", ""); }
    public static ArrayList<ArrayList<DownloadItem>> fieldGroups() { return groups("field", ""); }
    public static ArrayList<ArrayList<DownloadItem>> fieldHeaders() { return groups("fieldHeaders", ""); }
    public static ArrayList<ArrayList<DownloadItem>> seaGroups() { return groups("sea", ""); }
    public static ArrayList<ArrayList<DownloadItem>> terrainGroups() { return groups("terrain", ""); }
    public static ArrayList<ArrayList<DownloadItem>> terrainHeaders() { return groups("terrainHeaders", ""); }
    public static ArrayList<ArrayList<DownloadItem>> roadGraphGroups() { return groups("roadgraph", ""); }
    public static ArrayList<ArrayList<DownloadItem>> seaSeGroups() { return groups("sea_se", ""); }
    public static ArrayList<ArrayList<DownloadItem>> seaNoGroups() { return groups("sea_no", ""); }
    public static ArrayList<ArrayList<DownloadItem>> terrainSeGroups() { return groups("terrain_se", ""); }
    public static ArrayList<ArrayList<DownloadItem>> terrainSeHeaders() { return groups("terrain_seHeaders", ""); }
    public static ArrayList<ArrayList<DownloadItem>> terrainNoGroups() { return groups("terrain_no", ""); }
    public static ArrayList<ArrayList<DownloadItem>> terrainNoHeaders() { return groups("terrain_noHeaders", ""); }
    public static ArrayList<ArrayList<DownloadItem>> mgrsGroups() { return groups("mgrs", ""); }

    // The installed data sets the file check verifies, labelled with their kind
    public static ArrayList<ArrayList<DownloadItem>> typeMaps() { return groups("maps", "maps"); }
    public static ArrayList<ArrayList<DownloadItem>> typeRoutes() { return groups("routes", "routes"); }
    public static ArrayList<ArrayList<DownloadItem>> typeBorders() { return groups("borders", "borders"); }
    public static ArrayList<ArrayList<DownloadItem>> typePois() { return groups("pois", "pois"); }
    public static ArrayList<ArrayList<DownloadItem>> typeHighways() { return groups("highways", "highways"); }
    public static ArrayList<ArrayList<DownloadItem>> typeStreets() { return groups("streets", "streets"); }
    public static ArrayList<ArrayList<DownloadItem>> typeTowns() { return groups("towns", "towns"); }
    public static ArrayList<ArrayList<DownloadItem>> typeCities() { return groups("cities", "cities"); }
    public static ArrayList<ArrayList<DownloadItem>> typeElevation() { return groups("elevation", "elevation"); }
    public static ArrayList<ArrayList<DownloadItem>> typeSatellite() { return groups("satellite", "satellite"); }
}
