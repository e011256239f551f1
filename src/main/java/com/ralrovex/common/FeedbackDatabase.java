/*
 * Stores feedback records in a local SQLite table and keeps them there until they are delivered.
 * saveFeedback gives each record the next free id and inserts it with hasBeenSent set to 0.
 * getUnsentFeedback and queryUnsent read back every row still at 0 as GeoUtils.Feedback objects,
 * and markSent sets one row to 1 by its id. The constructor opens the writable database at once,
 * so the table exists as soon as an instance is built.
 */
package com.ralrovex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class FeedbackDatabase extends SQLiteOpenHelper {
    public FeedbackDatabase(Context context) {
        super(context, "MMLFeedback.db", null, 1);
        // Opening the database here runs onCreate on first use, so the table is in place before
        // any other method is called.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database file does not exist yet, so a
        // change to this statement applies only to newly created databases.
        String sql = "CREATE TABLE MMLFeedback (id INTEGER PRIMARY KEY, LahetysHetki INTEGER NOT NULL, MaastokohdeNimi TEXT NOT NULL, KuvausTeksti STRING NOT NULL, SyyTeksti TEXT NOT NULL, x REAL NOT NULL, y REAL NOT NULL, Nimi TEXT NOT NULL, SahkopostiosoiteTeksti TEXT NOT NULL,PuhelinnumeroTeksti TEXT NOT NULL, YhteydenottopyyntoKytkin INTEGER NOT NULL, hasBeenSent INTEGER NOT NULL);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<GeoUtils.Feedback> getUnsentFeedback() {
        return queryUnsent(getReadableDatabase());
    }

    public ArrayList<GeoUtils.Feedback> queryUnsent(SQLiteDatabase readDB) {
        ArrayList<GeoUtils.Feedback> unsent = new ArrayList(10);

        // Only rows whose hasBeenSent is 0 are returned, and no ordering is given, so the rows
        // come back in no defined order.
        Cursor cursor = readDB.query("MMLFeedback",
                new String[]{"id", "LahetysHetki", "MaastokohdeNimi", "KuvausTeksti", "SyyTeksti", "x", "y", "Nimi", "SahkopostiosoiteTeksti", "PuhelinnumeroTeksti", "YhteydenottopyyntoKytkin", "hasBeenSent"},
                " hasBeenSent=?",
                new String[]{"0"},
                null,
                null,
                null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GeoUtils.Feedback feedback = new GeoUtils.Feedback();
            // Cursor indices 0 to 11 follow the projection array above, not the table definition,
            // so reordering that array means changing every getter in this loop.
            feedback.serial = cursor.getLong(0);
            // LahetysHetki holds epoch milliseconds, as written by saveFeedback from
            // sentDate.getTime().
            feedback.sentDate = new Date(cursor.getLong(1));
            feedback.featureName = cursor.getString(2);
            feedback.description = cursor.getString(3);
            feedback.reason = cursor.getString(4);
            feedback.location = new GeoUtils.Point2(cursor.getDouble(5), cursor.getDouble(6));
            feedback.contactName = cursor.getString(7);
            feedback.contactEmail = cursor.getString(8);
            feedback.contactPhone = cursor.getString(9);
            // Any stored value other than 1 reads as false; saveFeedback only ever writes 0 or 1
            // here.
            feedback.callbackRequested = 1 == cursor.getLong(10);
            // sent is filled from hasBeenSent. Because the query keeps only rows where
            // that column is 0, this is always false here.
            feedback.sent = 1 == cursor.getLong(11);

            unsent.add(feedback);
            cursor.moveToNext();
        }

        cursor.close();

        return unsent;
    }

    public void saveFeedback(GeoUtils.Feedback feedback) {
        SQLiteDatabase writeDB = getWritableDatabase();
        // The id is chosen before the insert and set on the caller's object even if the insert
        // then fails; serial is the key that markSent expects later.
        feedback.serial = nextId(writeDB);
        try {
            // Every string field bound below must be non-null, because bindString rejects null and
            // the columns are NOT NULL; only SQLException is caught.
            SQLiteStatement sqlStatement = writeDB.compileStatement("INSERT INTO MMLFeedback(LahetysHetki,MaastokohdeNimi,KuvausTeksti,SyyTeksti,x,y,Nimi,SahkopostiosoiteTeksti,PuhelinnumeroTeksti,YhteydenottopyyntoKytkin,hasBeenSent,id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");

            sqlStatement.bindLong(1, feedback.sentDate.getTime());
            sqlStatement.bindString(2, feedback.featureName);
            sqlStatement.bindString(3, feedback.description);
            sqlStatement.bindString(4, feedback.reason);
            sqlStatement.bindDouble(5, feedback.location.easting);
            sqlStatement.bindDouble(6, feedback.location.northing);
            sqlStatement.bindString(7, feedback.contactName);
            sqlStatement.bindString(8, feedback.contactEmail);
            sqlStatement.bindString(9, feedback.contactPhone);
            sqlStatement.bindLong(10, (feedback.callbackRequested) ? 1 : 0);
            sqlStatement.bindLong(11, 0); // not sent (yet)
            sqlStatement.bindLong(12, feedback.serial); // serial

            sqlStatement.execute();
            sqlStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one more than the largest stored id, so with ids 1 to 5 present it returns 6. maxId
     * starts at 0, so if no row is read the result is 1.
     */
    long nextId(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT MAX(id) AS total FROM MMLFeedback", new String[]{});
        long maxId = 0;
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(0);
        }
        cursor.close();

        return maxId + 1;
    }

    /**
     * Sets hasBeenSent to 1 for the row with this id, so later queryUnsent calls leave that row
     * out; an id with no matching row changes nothing.
     */
    public void markSent(long id) {
        SQLiteDatabase writeDB = getWritableDatabase();
        try {
            SQLiteStatement sqlStatement = writeDB.compileStatement("UPDATE MMLFeedback SET hasBeenSent = ? WHERE id = ?;");
            sqlStatement.bindLong(1, 1); // is sent
            sqlStatement.bindLong(2, id); // id
            sqlStatement.execute();
            sqlStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
