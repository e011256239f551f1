/*
 * Describes ortho image sheets listed in bundled JSON index assets and exposes them as download
 * items. OrthoIndexLoader parses each JSON array into entries, drops any entry missing a required
 * field, and sorts the rest by their rounded bounds. loadIndex reads two asset files once, groups
 * every entry by mapGroup, and keeps the first entry seen for each group as its representative.
 * The results live in static caches shared by getOrthos, getAllOrthos and getOrthosByGroup, and
 * equality and the download name both depend only on mapGroup and sheetNumber.
 */
package com.ralrovex.common;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// Class that holds ortho image data and related methods
public class OrthoImage implements DownloadRepository.DownloadItem {
    /**
     * When built by readEntry, none of these fields is -1.
     */
    public final int version, sheetNumber, mapGroup, pixelWidth, pixelHeight;
    /**
     * Raw coordinates as read; a coordinate missing from the JSON stays 0.
     */
    public final double maxX, maxY, minX, minY;
    public final long fileSize;
    // [minX, minY, maxX, maxY]
    public final GeoUtils.Bounds rawBounds;

    // Bounds rounded to the nearest thousand
    public final GeoUtils.Bounds indexBounds;

    public OrthoImage(int version, int sheetNumber, int mapGroup, double minX, double minY, double maxX, double maxY, int pixelWidth, int pixelHeight, long fileSize, GeoUtils.Bounds rawBounds, GeoUtils.Bounds indexBounds) {
        this.version = version;
        this.sheetNumber = sheetNumber;
        this.mapGroup = mapGroup;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minX = minX;
        this.minY = minY;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.fileSize = fileSize;
        this.rawBounds = rawBounds;
        this.indexBounds = indexBounds;
    }

    public static class OrthoIndexLoader {
        /**
         * Closing the JsonReader also closes the underlying reader and stream, whether parsing
         * succeeds or throws.
         */
        public static List<OrthoImage> readList(InputStream in) throws IOException {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            try {
                return readEntries(reader);
            } finally {
                reader.close();
            }
        }

        /**
         * Reads one JSON object and ignores unknown keys. It returns null when version, group,
         * sheet, pixel width, pixel height or file size was absent, or when FILENAME lacked the
         * expected shape, leaving a -1 default.
         */
        public static OrthoImage readEntry(JsonReader reader) throws IOException {
            int version = -1;
            int sheetNumber = -1;
            int mapGroup = -1;
            // Coordinates are not checked: one missing from the object stays 0 and the entry is
            // still built.
            double maxX = 0.f, maxY = 0.f, minX = 0.f, minY = 0.f;
            long fileSize = -1;
            int pixelWidth = -1, pixelHeight = -1;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("VERSIO")) {
                    version = reader.nextInt();
                } else if (name.equals("FILENAME")) {
                    // FILENAME is expected as group_sheet.extension, so 12_345.ecw gives mapGroup
                    // 12 and sheetNumber 345; any other count of underscores or dots leaves the -1
                    // defaults.
                    String fileName = reader.nextString();
                    String[] groupAndSheet = fileName.split("_");
                    if (groupAndSheet.length == 2) {
                        mapGroup = Integer.parseInt(groupAndSheet[0]);
                        String[] sheetAndExtension = groupAndSheet[1].split("\\.");
                        if (sheetAndExtension.length == 2) {
                            sheetNumber = Integer.parseInt(sheetAndExtension[0]);
                        }
                    }
                } else if (name.equals("X_MAX")) {
                    maxX = reader.nextDouble();
                } else if (name.equals("Y_MAX")) {
                    maxY = reader.nextDouble();
                } else if (name.equals("X_MIN")) {
                    minX = reader.nextDouble();
                } else if (name.equals("Y_MIN")) {
                    minY = reader.nextDouble();
                } else if (name.equals("FILESIZE")) {
                    fileSize = reader.nextLong();
                } else if (name.equals("WIDTH_PIXELS")) {
                    pixelWidth = reader.nextInt();
                } else if (name.equals("HEIGHT_PIXELS")) {
                    pixelHeight = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            if (mapGroup == -1 || version == -1 || sheetNumber == -1 || pixelWidth == -1 || pixelHeight == -1 || fileSize == -1) {
                return null;
            }

            // rawBounds truncates each coordinate toward zero, so 385000.7 becomes 385000.
            // indexBounds passes each truncated value through GeoUtils.roundToNearestThousand, and
            // the sort uses these rounded bounds.
            GeoUtils.Bounds origBounds = new GeoUtils.Bounds((int)minX, (int)minY, (int)maxX, (int)maxY);
            GeoUtils.Bounds bounds = new GeoUtils.Bounds(
                    (int)GeoUtils.roundToNearestThousand((long)minX), (int)GeoUtils.roundToNearestThousand((long)minY), (int)GeoUtils.roundToNearestThousand((long)maxX), (int)GeoUtils.roundToNearestThousand((long)maxY));
            return new OrthoImage(version, sheetNumber, mapGroup, minX, minY, maxX, maxY, pixelWidth, pixelHeight, fileSize, origBounds, bounds);
        }

        public static List<OrthoImage> readEntries(JsonReader reader) throws IOException {
            List<OrthoImage> maps = new ArrayList<OrthoImage>();

            reader.beginArray();
            while (reader.hasNext()) {
                OrthoImage entry = readEntry(reader);
                if (entry != null) maps.add(entry);
            }
            reader.endArray();

            /* Sort by Y_MAX descending, then X_MIN ascending */
            Collections.sort(maps, new Comparator<OrthoImage>() {
                @Override
                public int compare(OrthoImage lhs, OrthoImage rhs) {
                    if (lhs.indexBounds.getMaxY() > rhs.indexBounds.getMaxY()) return -1;
                    if (lhs.indexBounds.getMaxY() < rhs.indexBounds.getMaxY()) return 1;
                    if (lhs.indexBounds.getMinX() < rhs.indexBounds.getMinX()) return -1;
                    if (lhs.indexBounds.getMinX() > rhs.indexBounds.getMinX()) return 1;

                    return 0;
                }
            });

            return maps;
        }
    }

    /**
     * Returns the same one-per-group list as getOrthos.
     */
    public static List<OrthoImage> getAllOrthos(Context context) {
        getOrthos(context);
        return cachedList;
    }

    /**
     * Both caches are filled together by loadIndex and never cleared, so the assets are parsed at
     * most once per process; after a failed load they hold empty collections and are not reloaded.
     */
    private static List<OrthoImage> cachedList = null;
    private static HashMap<Integer, ArrayList<OrthoImage>> cachedByGroup = null;

    /**
     * Returns one representative image per mapGroup, in the order groups are first met: the first
     * file's sorted order, then any new groups from the second file.
     */
    public static List<OrthoImage> getOrthos(Context context) {
        if (cachedList == null)
            loadIndex(context);

        return cachedList;
    }

    /**
     * Only cachedByGroup is checked, but both caches are assigned in the same pass, so one being
     * set means the other is set too.
     */
    private static HashMap<Integer, ArrayList<OrthoImage>> loadIndex(Context context) {
        if (cachedByGroup == null) {
            HashMap<Integer, ArrayList<OrthoImage>> hash = new HashMap<Integer, ArrayList<OrthoImage>>();
            ArrayList<OrthoImage> uniqueList = new ArrayList<OrthoImage>();
            try {
                ArrayList<List<OrthoImage>> lists = new ArrayList();
                // The files are read in this order, so for a group present in both, the
                // representative in cachedList comes from the first file, and the group's list
                // holds the first file's entries before the second's.
                InputStream in = context.getAssets().open("ortho241022.json");
                List<OrthoImage> list1 = OrthoIndexLoader.readList(in);
                in.close();
                lists.add(list1);
                in = context.getAssets().open("ortho2210.json");
                List<OrthoImage> list2 = OrthoIndexLoader.readList(in);
                in.close();
                lists.add(list2);

                for (List<OrthoImage> currentList : lists) {
                    for (OrthoImage map : currentList) {
                        // Using Integer map.mapGroup to have the .equals to compare right
                        ArrayList<OrthoImage> arrayList = hash.get(new Integer(map.mapGroup));
                        if (arrayList == null) {
                            arrayList = new ArrayList<OrthoImage>();
                            hash.put(new Integer(map.mapGroup), arrayList);
                            // Added only when the group is first seen, which leaves uniqueList
                            // with one entry per group.
                            uniqueList.add(map);
                        }
                        arrayList.add(map);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any read failure throws away what was parsed so far and caches empty results
                // instead.
                uniqueList = new ArrayList<>();
                hash = new HashMap<>();
            }

            cachedByGroup = hash;
            cachedList = uniqueList;
        }

        return cachedByGroup;
    }

    /**
     * Returns every entry with this mapGroup from both files, or null when the group is unknown.
     */
    public static List<OrthoImage> getOrthosByGroup(Context context, int mapGroup) {
        HashMap<Integer, ArrayList<OrthoImage>> hash = loadIndex(context);
        return hash.get(new Integer(mapGroup));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OrthoImage) {
            OrthoImage that = (OrthoImage)obj;
            // Version and bounds are ignored, so the same sheet listed in both index files
            // compares equal.
            if (that.sheetNumber == sheetNumber && that.mapGroup == mapGroup)
                return true;
        }
        return false;
    }

    @Override
    public String getGroupIdString() {
        return mapGroup +"";
    }

    @Override
    public String getFileName() {
        // Builds group_sheet.ecw from mapGroup and sheetNumber, for example 12_345.ecw.
        return getGroupIdString()+"_"+getSheetId()+".ecw";
    }

    @Override
    public DownloadRepository.DownloadItem.DownloadType getType() {
        return DownloadRepository.DownloadItem.DownloadType.Ortho;
    }

    @Override
    public String getBaseUrl() {
        return "";
    }

    @Override
    public String getAttribution() {
        return "";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getOverviewUrl() {
        return null;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setLocalPath(String localPath) {}

    @Override
    public long getTimestamp() {
        return -1;
    }

    @Override
    public long getSize() {
        return fileSize;
    }
    @Override
    public int getSheetId() { return sheetNumber; }
    @Override
    public int getId() { return mapGroup; }
}
