package com.ralrovex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The points, routes, areas and tracks an older version kept in its own database, read once on
 * upgrade (ImportTask) into the feature store. A fresh install finds the tables empty.
 */
public class PathGeometry extends SQLiteOpenHelper {

	/** Row kinds, equal to the FeatureStore.FeatureType codes that fromCode reads. */
	public static final class RowType {
		public static final int Point = 0;
		public static final int Route = 1;
		public static final int Track = 3;
		public static final int Area = 2;
	}

	/** One stored item; lat and lon are the latitude and longitude of its start. */
	public static class TrackRow {
		public int rowType;
		public String name;
		public double lat;
		public double lon;
		public Date startDate;
		public Date endDate;
		public float measure;
		public int color;
		public long trackId;
	}

	/** One point of a route, area or track. */
	public static class RoutePoint {
		public double lat;
		public double lon;
		public float altitude;
		public float time;
		public byte speed;
	}

	public PathGeometry(Context context) {
		super(context, "Routes.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Tracks (_id INTEGER PRIMARY KEY, type INTEGER, name TEXT, lat REAL, lon REAL,"
				+ " startDate INTEGER, endDate INTEGER, measure REAL, color INTEGER)");
		db.execSQL("CREATE TABLE Points (trackId INTEGER, lat REAL, lon REAL, altitude REAL, time REAL, speed INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<TrackRow> getTrackRows() {
		ArrayList<TrackRow> rows = new ArrayList<TrackRow>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT _id, type, name, lat, lon, startDate, endDate, measure, color FROM Tracks ORDER BY _id", null);
		try {
			while (c.moveToNext()) {
				TrackRow row = new TrackRow();
				row.trackId = c.getLong(0);
				row.rowType = c.getInt(1);
				row.name = c.getString(2);
				row.lat = c.getDouble(3);
				row.lon = c.getDouble(4);
				row.startDate = new Date(c.getLong(5));
				row.endDate = new Date(c.getLong(6));
				row.measure = c.getFloat(7);
				row.color = c.getInt(8);
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	public ArrayList<RoutePoint> getPoints(long trackId) {
		ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT lat, lon, altitude, time, speed FROM Points WHERE trackId = ? ORDER BY rowid",
				new String[]{String.valueOf(trackId)});
		try {
			while (c.moveToNext()) {
				RoutePoint p = new RoutePoint();
				p.lat = c.getDouble(0);
				p.lon = c.getDouble(1);
				p.altitude = c.getFloat(2);
				p.time = c.getFloat(3);
				p.speed = (byte) c.getInt(4);
				points.add(p);
			}
		} finally {
			c.close();
		}
		return points;
	}
}
