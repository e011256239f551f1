/*
 * Persists a recorded track in a local SQLite database made of a Points table of GPS fixes and a
 * one-row State table holding the recording state code. onCreate seeds that row with id 0 and
 * state 0, and saveState, getState and reset all reach it by id 0. addPoint appends one Location
 * per call. getPoints and getPointsAsFloat read every point back ordered by GPS time, the latter
 * converted through GeoUtils into a flat float array. The constructor opens the writable database
 * so both tables exist once an instance is built.
 */
package com.ralrovex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class TrackSaveDatabase extends SQLiteOpenHelper {

    public TrackSaveDatabase(Context context) {
        super(context, "TrackPoints.db", null, 1);
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE Points (id INTEGER PRIMARY KEY, lat REAL NOT NULL, lon REAL NOT NULL," +
                " altitude REAL NOT NULL, localTime INTEGER NOT NULL, gpsTime INTEGER NOT NULL, verticalAccuracy REAL NOT NULL, horizontalAccuracy REAL NOT NULL);";
        db.execSQL(sql);
        String sqlState = "CREATE TABLE State (id INTEGER PRIMARY KEY, state INTEGER NOT NULL);";
        db.execSQL(sqlState);
        // saveState only updates, so this seeded row must exist for any state to be stored.
        String sqlInitState = "INSERT INTO State (id,state) VALUES (0,0);";
        db.execSQL(sqlInitState);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes state.getCode() into the id 0 row; getState turns it back into a state with
     * RecordingState.fromCode.
     */
    public void saveState(MapControls.RecordingState state) {
        Log.d("TrackSaveDatabase", "saveState:"+state);
        SQLiteDatabase writeDB = getWritableDatabase();
        try {
            SQLiteStatement sqlStatement = writeDB.compileStatement("UPDATE State SET state = ? WHERE id = 0;");
            sqlStatement.bindLong(1, state.getCode());
            sqlStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to code 0 when the State row is absent. Code 0 is also what onCreate and reset
     * write.
     */
    public MapControls.RecordingState getState() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT state FROM State WHERE id=0;", new String[] {});
        int code = 0;
        if (cursor.moveToFirst()) {
            code = cursor.getInt(0);
        }
        cursor.close();
        Log.d("TrackSaveDatabase", "readState:"+code);
        return MapControls.RecordingState.fromCode(code);
    }

    public void addPoint(Location location, long localTime) {
        Log.d("TrackSaveDatabase", "addPoint");
        SQLiteDatabase writeDB = getWritableDatabase();
        try {
            // id is left out so SQLite assigns it; readPoints does not read it back.
            SQLiteStatement sqlStatement = writeDB.compileStatement("INSERT INTO Points(lat,lon,altitude,localTime,gpsTime,verticalAccuracy,horizontalAccuracy) VALUES (?,?,?,?,?,?,?)");

            sqlStatement.bindDouble(1, location.getLatitude());
            sqlStatement.bindDouble(2, location.getLongitude());
            sqlStatement.bindDouble(3, location.getAltitude());
            // localTime comes from the caller and gpsTime from location.getTime(); readPoints
            // turns localTime into a Date, so it is expected in epoch milliseconds.
            sqlStatement.bindLong(4, localTime);
            sqlStatement.bindLong(5, location.getTime());
            // Vertical accuracy is always stored as -1; only horizontal accuracy comes from the
            // fix.
            sqlStatement.bindDouble(6, -1);
            sqlStatement.bindDouble(7, location.getAccuracy());

            sqlStatement.execute();
            sqlStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every point and puts the state code back to 0, matching a freshly created database.
     */
    public void reset() {
        Log.d("TrackSaveDatabase", "reset()");
        SQLiteDatabase db = getWritableDatabase();

        String sqlDelete = "DELETE FROM Points;";
        db.execSQL(sqlDelete);
        String sqlUpdate = "UPDATE State SET state = 0 WHERE id = 0;";
        db.execSQL(sqlUpdate);
    }

    public ArrayList<TrackPoint> getPoints() {
        SQLiteDatabase readDB = getReadableDatabase();
        return readPoints(readDB);
    }

    /**
     * The constructor sets the given position, zeroes every other number and stamps localTime with
     * the current time, which readPoints then overwrites.
     */
    public static class TrackPoint {
        public double lat;
        public double lon;
        public float altitude;

        public Date localTime;
        public long gpsTime;
        /**
         * Stays 0 for points built by readPoints, which does not select the id column.
         */
        public long pointId;
        public float verticalAccuracy;
        public float horizontalAccuracy;

        public TrackPoint(double lat, double lon, float altitude) {
            super();
            this.lat = lat;
            this.lon = lon;
            this.altitude = altitude;
            this.pointId = 0;
            this.verticalAccuracy = 0;
            this.horizontalAccuracy =0;
            this.gpsTime = 0;
            this.localTime = new Date();
        }
    }

    public ArrayList<TrackPoint> readPoints(SQLiteDatabase readDB) {
        Log.d("TrackSaveDatabase", "getPoints");
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(100);

        // Points come back in gpsTime order rather than insertion order; points with equal gpsTime
        // have no defined order.
        Cursor cursor = readDB.query("Points",
                new String[]{"lat", "lon", "altitude", "localTime", "gpsTime", "verticalAccuracy", "horizontalAccuracy"},
                null,
                null,
                null,
                null,
                " gpsTime ASC ");

        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            TrackPoint p = new TrackPoint(0, 0, 0);
            p.lat = cursor.getDouble(0);
            p.lon = cursor.getDouble(1);
            // Altitude and both accuracies are read as float, so the stored doubles lose precision
            // here.
            p.altitude = cursor.getFloat(2);
            p.localTime = new Date(cursor.getLong(3));
            p.gpsTime = cursor.getLong(4);
            p.verticalAccuracy = cursor.getFloat(5);
            p.horizontalAccuracy = cursor.getFloat(6);

            points.add(p);
            cursor.moveToNext();
        }

        cursor.close();

        return points;
    }

    private float [] readPointsAsFloat(SQLiteDatabase readDB) {
        Log.d("TrackSaveDatabase", "getPointsAsFloat");

        // The count sizes the array up front at two floats per point, so 3 points give a float[6].
        Cursor countCursor = readDB.rawQuery("SELECT COUNT(*) FROM Points", new String[]{});
        int count = 0;
        if (countCursor.moveToFirst()) {
            count = countCursor.getInt(0);
        }
        countCursor.close();

        float[] points = new float[count * 2];
        Cursor cursor = readDB.query("Points",
                new String[]{"lat", "lon"},
                null,
                null,
                null,
                null,
                " gpsTime ASC ");

        cursor.moveToFirst();
        // Reused for every row: lat and lon go in, and slots 0 and 1 are read back after
        // GeoUtils.latLonToUtmDefault(ENPoint, 0).
        double[] ENPoint = new double[2];
        int i=0;
        while (!cursor.isAfterLast()) {
            ENPoint[0] = cursor.getDouble(0);
            ENPoint[1] = cursor.getDouble(1);
            GeoUtils.latLonToUtmDefault(ENPoint, 0);
            // The output is interleaved pairs in gpsTime order, each value narrowed to float.
            points[i++] = (float)ENPoint[0];
            points[i++] = (float)ENPoint[1];
            cursor.moveToNext();
        }

        cursor.close();

        return points;
    }

    /**
     * Uses the same point order as getPoints but returns only the converted coordinate pairs.
     */
    public float [] getPointsAsFloat() {
        SQLiteDatabase readDB = getReadableDatabase();
        return readPointsAsFloat(readDB);
    }
}
