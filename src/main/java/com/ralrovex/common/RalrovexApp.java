package com.ralrovex.common;

import android.content.SharedPreferences;

/**
 * The app's Application: reads the app-wide settings, the map server addresses.
 */
public class RalrovexApp extends RalrovexApplication {

    @Override
    protected void loadSettings(SharedPreferences settings) {
        MapDownloadJsonReader.serverUrl = settings.getString("mapServerUrl", MapDownloadJsonReader.SERVER_URL);
        MapDownloadJsonReader.backupUrl = settings.getString("mapBackupUrl", MapDownloadJsonReader.BACKUP_URL);
    }

    @Override
    protected void onVersionUpgrade(int oldVersion, int currentVersion) {
        // Nothing kept by an older version needs changing.
    }
}
