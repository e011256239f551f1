/*
 * Keeps the user's points, routes, tracks and areas in a SQLite database. features holds one row
 * per item, parts holds path geometry as little-endian double blobs, collections holds groups, and
 * members links groups to features. addRoute and addTrack turn point lists into a PathBuffer and
 * call the full addFeature, which writes the feature and its part in one transaction. Readers
 * rebuild Feature objects by column name, and group membership is read through a join on members.
 */
package com.ralrovex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The user's own points, routes, tracks and areas, with their geometry, and the groups
 * (collections) that gather them, kept in SQLite. Coordinates are latitude and longitude.
 */
public class FeatureStore extends SQLiteOpenHelper {

    /** The codes are the shape codes the map engine is handed. */
    public enum FeatureType {
        /**
         * The code, not the ordinal, is what goes into features.type.
         */
        Point(0), Route(1), Polygon(2), Track(3);

        private final int code;

        FeatureType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static FeatureType fromCode(int code) {
            for (FeatureType t : values()) {
                if (t.code == code) return t;
            }
            // An unknown stored code is read back as Point.
            return Point;
        }
    }

    /**
     * Stored in collections.type by ordinal and read back through values()[...], so reordering
     * these constants changes the meaning of saved groups.
     */
    public enum GroupType {User, OmaRiista}

    public static class Feature {
        public long id;
        public String name;
        public double latitude;
        public double longitude;
        public FeatureType type;
        public int color;
        /** The fill colour given to addFeature; the map takes it as the marker's icon value. */
        public int iconId;
        /** 1 shown on the map, 0 hidden. */
        public int visibility;
        /** Length in metres, or area in square metres for a polygon. */
        public double size;
        /**
         * These defaults apply only to new objects; readFeatures replaces them with the column
         * values, which may be null.
         */
        public String symbol = "";
        public String description = "";
        public Date created;
        public Date modified;
    }

    public static class GpsGroup {
        public long id;
        public String name;
        public int visible;
        public GroupType type;
    }

    /** Latitude and longitude pairs of a path. */
    public static class PathBuffer {
        /**
         * Its position counts the doubles written so far, two per point.
         */
        public final DoubleBuffer coords;

        public PathBuffer(int pointCount) {
            // Room for exactly pointCount points; adding more overflows the buffer.
            coords = DoubleBuffer.allocate(pointCount * 2);
        }

        public void add(double lat, double lon) {
            coords.put(lat);
            coords.put(lon);
        }

        /** Great-circle length in metres of the pairs written so far. */
        public double computeLength() {
            double length = 0;
            // i indexes the latitude of each pair from the second one onward, so fewer than two
            // points give a length of 0.
            for (int i = 2; i + 1 < coords.position(); i += 2) {
                double lat1 = Math.toRadians(coords.get(i - 2)), lat2 = Math.toRadians(coords.get(i));
                double dLat = lat2 - lat1, dLon = Math.toRadians(coords.get(i + 1) - coords.get(i - 1));
                // Haversine with a mean Earth radius in metres. For (0,0) to (0,1), a is about
                // 7.6e-5, which gives about 111195 m.
                double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
                // Math.min keeps rounding from pushing the value past 1, where asin would return
                // NaN.
                length += 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
            }
            return length;
        }
    }

    /** One stored path of a feature: count points as latitude and longitude pairs. */
    public static class FeaturePart {
        /**
         * coords holds 2 × count doubles, latitude first.
         */
        public int count;
        public DoubleBuffer coords;
    }

    public FeatureStore(Context context) {
        // Database version 1; onUpgrade does nothing, so a version change would run no migration.
        super(context, "Features.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // fillColor is read back into Feature.iconId.
        db.execSQL("CREATE TABLE features (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, lat REAL, lon REAL,"
                + " type INTEGER, created INTEGER, modified INTEGER, size REAL, symbol TEXT, color INTEGER, fillColor INTEGER,"
                + " description TEXT, visible INTEGER)");
        // getParts reads only count and coords; times and speeds are written but not read here.
        db.execSQL("CREATE TABLE parts (id INTEGER PRIMARY KEY AUTOINCREMENT, feature INTEGER, count INTEGER, coords BLOB, times BLOB, speeds BLOB)");
        db.execSQL("CREATE TABLE collections (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type INTEGER, visible INTEGER)");
        // The composite key lets a feature belong to a group only once, which the INSERT OR IGNORE
        // in addFeaturesToGroup relies on.
        db.execSQL("CREATE TABLE members (collection INTEGER, feature INTEGER, PRIMARY KEY (collection, feature))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Feature> getFeatures(boolean visibleOnly) {
        // Ordered by id, which follows insertion order; indexOfFeature counts positions in this
        // same order.
        return readFeatures("SELECT * FROM features" + (visibleOnly ? " WHERE visible <> 0" : "") + " ORDER BY id", new String[0]);
    }

    public ArrayList<GpsGroup> getGroups(boolean visibleOnly) {
        ArrayList<GpsGroup> groups = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, name, visible, type FROM collections"
                + (visibleOnly ? " WHERE visible <> 0" : "") + " ORDER BY id", new String[0])) {
            while (c.moveToNext()) {
                GpsGroup g = new GpsGroup();
                g.id = c.getLong(0);
                g.name = c.getString(1);
                g.visible = c.getInt(2);
                // A stored type outside the enum's range throws an ArrayIndexOutOfBoundsException.
                g.type = GroupType.values()[c.getInt(3)];
                groups.add(g);
            }
        }
        return groups;
    }

    public ArrayList<Feature> getGroupMembers(long groupId) {
        return readFeatures("SELECT f.* FROM features f JOIN members m ON m.feature = f.id WHERE m.collection = ? ORDER BY f.id",
                new String[] {String.valueOf(groupId)});
    }

    /** Index of the feature in getFeatures(visibleOnly), or -1. */
    public int indexOfFeature(long id, boolean visibleOnly) {
        // Loads the whole list on every call to find a single position.
        ArrayList<Feature> features = getFeatures(visibleOnly);
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i).id == id) return i;
        }
        return -1;
    }

    public Feature getFeature(long id) {
        ArrayList<Feature> found = readFeatures("SELECT * FROM features WHERE id = ?", new String[] {String.valueOf(id)});
        // null when no feature has this id.
        return found.isEmpty() ? null : found.get(0);
    }

    public ArrayList<FeaturePart> getParts(long featureId) {
        ArrayList<FeaturePart> parts = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT count, coords FROM parts WHERE feature = ? ORDER BY id",
                new String[] {String.valueOf(featureId)})) {
            while (c.moveToNext()) {
                FeaturePart part = new FeaturePart();
                part.count = c.getInt(0);
                // Decodes the little-endian doubles addFeature wrote. The buffer holds one double
                // per 8 blob bytes.
                part.coords = ByteBuffer.wrap(c.getBlob(1)).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                parts.add(part);
            }
        }
        return parts;
    }

    public long addFeature(String name, double lat, double lon, FeatureType type, Date created, Date modified, double measure,
                           String symbol, int color, int fillColor, String description) {
        // These overloads store a feature without a path; two are visible, and one takes the
        // visibility as an argument.
        return addFeature(name, lat, lon, type, created, modified, measure, symbol, color, fillColor, null, null, null, description, true);
    }

    public long addFeature(String name, double lat, double lon, FeatureType type, Date created, Date modified, double measure,
                           String symbol, int color, int fillColor, String description, boolean visible) {
        return addFeature(name, lat, lon, type, created, modified, measure, symbol, color, fillColor, null, null, null, description, visible);
    }

    public long addFeature(String name, double lat, double lon, FeatureType type, Date created, Date modified, double measure,
                           String symbol, int color, int fillColor, PathBuffer path, FloatBuffer times, ByteBuffer speeds, String description) {
        return addFeature(name, lat, lon, type, created, modified, measure, symbol, color, fillColor, path, times, speeds, description, true);
    }

    /**
     * Stores the feature and, when a path is given, its part. Returns the new id, or -1 when
     * nothing was stored.
     */
    public long addFeature(String name, double lat, double lon, FeatureType type, Date created, Date modified, double measure,
                           String symbol, int color, int fillColor, PathBuffer path, FloatBuffer times, ByteBuffer speeds,
                           String description, boolean visible) {
        SQLiteDatabase db = getWritableDatabase();
        // When either insert fails, the early return skips setTransactionSuccessful, so
        // endTransaction rolls back the feature row as well.
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("lat", lat);
            v.put("lon", lon);
            v.put("type", type.getCode());
            // A null date is stored as 0 and read back as Date(0).
            v.put("created", created == null ? 0 : created.getTime());
            v.put("modified", modified == null ? 0 : modified.getTime());
            v.put("size", measure);
            v.put("symbol", symbol);
            v.put("color", color);
            v.put("fillColor", fillColor);
            v.put("description", description);
            v.put("visible", visible ? 1 : 0);
            long id = db.insert("features", null, v);
            if (id < 0) return -1;
            if (path != null) {
                // The position, not the capacity, limits what is written: 3 points give n = 6, a
                // 48-byte blob and a count of 3.
                int n = path.coords.position();
                ByteBuffer bytes = ByteBuffer.allocate(n * Double.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < n; i++) bytes.putDouble(path.coords.get(i));
                ContentValues p = new ContentValues();
                p.put("feature", id);
                p.put("count", n / 2);
                p.put("coords", bytes.array());
                if (times != null) {
                    // Sized by capacity and filled from the whole backing array, so times must be
                    // array-backed and every slot is stored.
                    ByteBuffer t = ByteBuffer.allocate(times.capacity() * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                    t.asFloatBuffer().put(times.array());
                    p.put("times", t.array());
                }
                // The speed bytes are stored as they are.
                if (speeds != null) p.put("speeds", speeds.array());
                if (db.insert("parts", null, p) < 0) return -1;
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /** A GPX route: its points become the path, and its length the measure. */
    public long addRoute(String name, Date date, AbstractList<PathGeometry.RoutePoint> points, int color, String description) {
        PathBuffer path = new PathBuffer(points.size());
        for (PathGeometry.RoutePoint p : points) path.add(p.lat, p.lon);
        // The first point is the feature's location, which needs at least one point; the colour
        // serves as both stroke and fill.
        return addFeature(name, path.coords.get(0), path.coords.get(1), FeatureType.Route, date, date, path.computeLength(), "OTHER",
                color, color, path, null, null, description, true);
    }

    /** A recorded or imported track, dated by its first point; point times are seconds from it. */
    public long addTrack(String name, AbstractList<TrackSaveDatabase.TrackPoint> points, int color, String description) {
        PathBuffer path = new PathBuffer(points.size());
        FloatBuffer times = FloatBuffer.allocate(points.size());
        for (TrackSaveDatabase.TrackPoint p : points) {
            path.add(p.lat, p.lon);
            // Seconds since the first point, e.g. a point 90 s later stores 90.0. An empty list
            // throws at points.get(0).
            times.put((p.localTime.getTime() - points.get(0).localTime.getTime()) / 1000f);
        }
        Date start = points.get(0).localTime;
        return addFeature(name, path.coords.get(0), path.coords.get(1), FeatureType.Track, start, start, path.computeLength(), "OTHER",
                color, color, path, times, null, description, true);
    }

    /** Makes a User group holding the features. Returns its id, or -1. */
    public long createGroup(String name, Collection<Feature> features) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("type", GroupType.User.ordinal());
            v.put("visible", 1);
            long id = db.insert("collections", null, v);
            // addFeaturesToGroup uses the same helper's database inside this transaction, so a
            // failure there also undoes the new collection row.
            if (id < 0 || !addFeaturesToGroup(id, features)) return -1;
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /** A feature already in the group stays there once. */
    public boolean addFeaturesToGroup(long groupId, Collection<Feature> features) {
        try {
            for (Feature f : features) {
                // Stops at the first SQLException, but earlier inserts stay unless the caller's
                // transaction rolls back.
                getWritableDatabase().execSQL("INSERT OR IGNORE INTO members (collection, feature) VALUES (?, ?)", new Object[] {groupId, f.id});
            }
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** True when the feature was in the group. */
    public boolean removeFeatureFromGroup(long groupId, long featureId) {
        // The number of deleted rows shows whether the membership existed.
        return getWritableDatabase().delete("members", "collection = ? AND feature = ?",
                new String[] {String.valueOf(groupId), String.valueOf(featureId)}) > 0;
    }

    public void deleteFeature(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // Memberships and parts that refer to the id are removed before the feature row.
        db.delete("members", "feature = ?", args);
        db.delete("parts", "feature = ?", args);
        db.delete("features", "id = ?", args);
    }

    /** The group's members stay in the store. */
    public void deleteGroup(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // Only the links and the group row are deleted.
        db.delete("members", "collection = ?", args);
        db.delete("collections", "id = ?", args);
    }

    public void renameGroup(long id, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        getWritableDatabase().update("collections", v, "id = ?", new String[] {String.valueOf(id)});
    }

    public void updateFeature(long id, String name, int color, int fillColor) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("color", color);
        v.put("fillColor", fillColor);
        // Each update stamps modified with the current time.
        v.put("modified", System.currentTimeMillis());
        getWritableDatabase().update("features", v, "id = ?", new String[] {String.valueOf(id)});
    }

    public void setFeatureVisible(long id, int visible) {
        setVisible("features", id, visible);
    }

    public void setGroupVisible(long id, int visible) {
        setVisible("collections", id, visible);
    }

    public void setAllVisible(int visible) {
        ContentValues v = new ContentValues();
        v.put("visible", visible);
        // Affects every feature and every group at once.
        getWritableDatabase().update("features", v, null, null);
        getWritableDatabase().update("collections", v, null, null);
    }

    private void setVisible(String table, long id, int visible) {
        ContentValues v = new ContentValues();
        v.put("visible", visible);
        getWritableDatabase().update(table, v, "id = ?", new String[] {String.valueOf(id)});
    }

    private ArrayList<Feature> readFeatures(String sql, String[] args) {
        ArrayList<Feature> features = new ArrayList<>();
        // Columns are looked up by name, so both "*" and "f.*" selects work here.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feature f = new Feature();
                f.id = c.getLong(c.getColumnIndexOrThrow("id"));
                f.name = c.getString(c.getColumnIndexOrThrow("name"));
                f.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));
                f.longitude = c.getDouble(c.getColumnIndexOrThrow("lon"));
                f.type = FeatureType.fromCode(c.getInt(c.getColumnIndexOrThrow("type")));
                f.created = new Date(c.getLong(c.getColumnIndexOrThrow("created")));
                f.modified = new Date(c.getLong(c.getColumnIndexOrThrow("modified")));
                f.size = c.getDouble(c.getColumnIndexOrThrow("size"));
                f.symbol = c.getString(c.getColumnIndexOrThrow("symbol"));
                f.color = c.getInt(c.getColumnIndexOrThrow("color"));
                f.iconId = c.getInt(c.getColumnIndexOrThrow("fillColor"));
                f.description = c.getString(c.getColumnIndexOrThrow("description"));
                f.visibility = c.getInt(c.getColumnIndexOrThrow("visible"));
                features.add(f);
            }
        }
        return features;
    }
}
