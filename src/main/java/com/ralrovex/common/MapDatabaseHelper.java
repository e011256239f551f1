/*
 * Keeps map metadata in a local SQLite database with two tables: MAPS holds one row per area
 * number describing the map on offer, and DOWNLOADEDMAPS holds one row per area and version with
 * the local folder, a status code and the download time. insertDownloadedMap records a download as
 * Started and updateStatus moves it on. getDownloadedMaps returns an area's rows newest version
 * first, and deleteStaleDownloads relies on that order to remove files and rows older than the
 * newest complete one. The row readers take columns by position, so each SELECT's column order
 * must match its reader.
 */
package com.ralrovex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;

public class MapDatabaseHelper extends SQLiteOpenHelper {

    public MapDatabaseHelper(Context context) {
        super(context, "mapdownload.db", null, 1);
        // Opening the writable database here runs onConfigure, and onCreate on first use, at
        // construction instead of at the first query.
        getWritableDatabase();
    }

    // keeps the newest complete download of the area and deletes the older ones
    public void deleteStaleDownloads(int id) {
        // The list comes newest version first, so rows before the first Complete one are newer
        // versions and are left alone. Example: versions 5 Started, 4 Complete, 3 Complete and 2
        // Started keep 5 and 4 and remove 3 and 2.
        ArrayList<DownloadedMapRecord> list = getDownloadedMaps(id);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            DownloadedMapRecord current = list.get(i);
            if (!found && current.status == DownloadStatus.Complete) {
                found = true;
            }else if (found){
                // getFolderPath supplies the separator, so a folder stored as "maps" or as "maps/"
                // both give "maps/" followed by the file name.
                File file = new File(current.getFolderPath()+current.map.getFileName());
                try{
                    file.delete();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // The row is dropped only once the file is gone, so a file that could not be
                // deleted keeps its row and is tried again on the next call.
                if(!file.exists()) {
                    deleteDownloadedMap(current.map.getId(), current.map.getVersion());
                }
            }
        }
    }
    /**
     * Returns true when a row was deleted; UNIQUE(areaNumber, versionNumber) allows at most one
     * match.
     */
    public boolean deleteDownloadedMap(int id, int version) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("DELETE FROM DOWNLOADEDMAPS WHERE areaNumber=? AND versionNumber=?");
        stmt.bindLong(1, id);
        stmt.bindLong(2, version);
        return stmt.executeUpdateDelete() > 0;
    }


    /**
     * Gives an empty list when the area has no rows; the capacity of 20 is only a starting size.
     */
    public ArrayList<DownloadedMapRecord> getDownloadedMaps(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DownloadedMapRecord> items = new ArrayList<DownloadedMapRecord>(20);
        Cursor c = db.rawQuery("SELECT id,filename,status,downloadTimestamp,baseFilename,versionInfo,md5,areaNumber,versionNumber,fileSize FROM DOWNLOADEDMAPS WHERE areaNumber="+id+" ORDER BY versionNumber DESC",null);
        c.moveToFirst();
        while (!c.isAfterLast()){
            items.add(readDownloadedMap(c));
            c.moveToNext();
        }
        c.close();
        return items;
    }

    /**
     * Returns null when MAPS has no row for the area; UNIQUE(areaNumber) allows at most one.
     */
    public DownloadRepository.DownloadItem getMapInfo(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        DownloadRepository.DownloadItem map = null;
        Cursor c = db.rawQuery("SELECT baseFilename,versionInfo,md5,areaNumber,versionNumber,fileSize,timestamp FROM MAPS WHERE areaNumber="+id,null);
        c.moveToFirst();
        if (!c.isAfterLast()){
            map = readMapInfo(c);
        }
        c.close();
        return map;
    }


    /**
     * The filename column is passed on as the record's folder, and an unknown status code gives a
     * null status through fromCode.
     */
    DownloadedMapRecord readDownloadedMap(Cursor c) {
        long id = c.getLong(0);
        String folder = c.getString(1);
        DownloadStatus status = DownloadStatus.fromCode(c.getInt(2));
        long downloadTimestamp = c.getLong(3);
        DownloadRepository.MapInfoBuilder mapInfo = new DownloadRepository.MapInfoBuilder();
        mapInfo.baseFilename = c.getString(4);
        mapInfo.versionInfo = c.getString(5);
        mapInfo.md5 = c.getString(6);
        mapInfo.areaNumber = c.getInt(7);
        mapInfo.versionNumber = c.getInt(8);
        mapInfo.fileSize = c.getLong(9);
        return new DownloadedMapRecord(id, folder, mapInfo, status, downloadTimestamp);
    }

    /**
     * Fills a MapInfoBuilder, which the return type shows is itself a DownloadItem, in the column
     * order of getMapInfo; a NULL md5 leaves the builder's md5 unset.
     */
    DownloadRepository.DownloadItem readMapInfo(Cursor c){
        DownloadRepository.MapInfoBuilder mapInfoBuilder = new DownloadRepository.MapInfoBuilder();
        mapInfoBuilder.baseFilename = c.getString(0);
        mapInfoBuilder.versionInfo = c.getString(1);
        if (!c.isNull(2)) {
            mapInfoBuilder.md5 = c.getString(2);
        }
        mapInfoBuilder.areaNumber = c.getInt(3);
        mapInfoBuilder.versionNumber = c.getInt(4);
        mapInfoBuilder.fileSize   = c.getLong(5);
        mapInfoBuilder.timestamp = c.getLong(6);
        return mapInfoBuilder;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs before onCreate, so auto_vacuum is set while a new database is still
        // empty, which SQLite needs for the setting to take effect without a VACUUM.
        db.execSQL("PRAGMA foreign_keys = ON;");
        // reclaim the space freed by deleted rows
        db.execSQL("PRAGMA auto_vacuum = FULL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Both tables are created in one transaction: if either statement throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back both.
            db.beginTransaction();
            db.execSQL("CREATE TABLE MAPS (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "baseFilename TEXT NOT NULL, " +
                    "versionInfo TEXT NOT NULL, " +
                    "md5 TEXT, " +
                    "areaNumber INTEGER NOT NULL, " +
                    "versionNumber INTEGER NOT NULL, " +
                    "fileSize INTEGER NOT NULL, " +
                    "timestamp INTEGER NOT NULL, " +
                    "UNIQUE(areaNumber));");
            // UNIQUE(areaNumber, versionNumber) is what lets insertDownloadedMap's INSERT OR
            // REPLACE overwrite an earlier download of the same version.
            db.execSQL("CREATE TABLE DOWNLOADEDMAPS (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "baseFilename TEXT NOT NULL, " +
                    "versionInfo TEXT NOT NULL, " +
                    "md5 TEXT, " +
                    "areaNumber INTEGER NOT NULL, " +
                    "versionNumber INTEGER NOT NULL, " +
                    "fileSize INTEGER NOT NULL, " +
                    "filename TEXT NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "downloadTimestamp INTEGER NOT NULL, " +
                    "UNIQUE(areaNumber, versionNumber));");
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The constructor passes schema version 1; raising it there makes SQLiteOpenHelper call this
     * method, which leaves the tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}


    /**
     * Each call records the download as Started with the current time, and a row for the same area
     * and version is replaced, resetting its status and timestamp. Returns the new row id, or -1
     * when the insert fails.
     */
    public long insertDownloadedMap(DownloadRepository.DownloadItem map, String folder) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO DOWNLOADEDMAPS(filename,status,downloadTimestamp,baseFilename,versionInfo,md5,areaNumber,versionNumber,fileSize) " +
                "VALUES (?,?,?,?,?,?,?,?,?)");
        stmt.bindString(1, folder);
        stmt.bindLong(2, DownloadStatus.Started.getCode());
        stmt.bindLong(3, System.currentTimeMillis());
        stmt.bindString(4,map.getBaseFilename());
        stmt.bindString(5, map.getVersionInfo());
        if (map.getMd5() == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, map.getMd5());
        }
        stmt.bindLong(7, map.getId());
        stmt.bindLong(8, map.getVersion());
        stmt.bindLong(9, map.getSize());
        return stmt.executeInsert();
    }

    /**
     * Returns false when no download of that area and version is recorded.
     */
    public boolean updateStatus(int areaNumber, int versionNumber, DownloadStatus status) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("UPDATE DOWNLOADEDMAPS SET status=? WHERE areaNumber=? AND versionNumber=?");
        stmt.bindLong(1, status.getCode());
        stmt.bindLong(2, areaNumber);
        stmt.bindLong(3, versionNumber);
        return stmt.executeUpdateDelete() > 0;
    }


    /**
     * UNIQUE(areaNumber) makes this replace the area's previous MAPS row; the timestamp column
     * records when it was stored.
     */
    public boolean insertMap(DownloadRepository.DownloadItem map) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO MAPS(baseFilename,versionInfo,md5,areaNumber,versionNumber,fileSize,timestamp) " +
                "VALUES (?,?,?,?,?,?,?)");
        stmt.bindString(1,map.getBaseFilename());
        stmt.bindString(2,map.getVersionInfo());
        if (map.getMd5() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3,map.getMd5());
        }
        stmt.bindLong(4, map.getId());
        stmt.bindLong(5, map.getVersion());
        stmt.bindLong(6, map.getSize());
        stmt.bindLong(7, System.currentTimeMillis());
        return stmt.executeInsert() != -1;
    }

    /**
     * The codes are what the status column stores; fromCode maps any other code to null.
     */
    public enum DownloadStatus {
        Uninitialised(-1), Complete(0), Started(1);
        private final int code;

        DownloadStatus(int code) {
            this.code = code;
        }

        public static DownloadStatus fromCode(int code) {
            switch (code) {
                case -1:
                    return Uninitialised;
                case 0:
                    return Complete;
                case 1:
                    return Started;
                default:
                    return null;
            }
        }


        public int getCode() {
            return code;
        }

    }
    /**
     * One DOWNLOADEDMAPS row as built by readDownloadedMap, with folder holding the filename
     * column.
     */
    public static class DownloadedMapRecord {
        public final long id;
        public final String folder;
        public final DownloadRepository.DownloadItem map;
        public final DownloadStatus status;
        public final long downloadTimestamp;

        public DownloadedMapRecord(long id, String folder, DownloadRepository.DownloadItem map, DownloadStatus status, long downloadTimestamp) {
            this.id = id;
            this.folder = folder;
            this.map = map;
            this.status = status;
            this.downloadTimestamp = downloadTimestamp;
        }

        public String getFolderPath() {
            // Example: "/data/maps" becomes "/data/maps/", while "/data/maps/" is returned as it
            // is.
            return folder.endsWith(File.separator) ? folder : (folder + File.separator);
        }
    }
}
