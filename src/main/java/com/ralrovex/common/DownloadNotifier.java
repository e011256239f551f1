/*
 * Sends an app-internal broadcast saying that a download has finished, with the download id and a
 * type number as extras.
 */
package com.ralrovex.common;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app's parts that a download finished, by a broadcast kept inside the app's package.
 */
public class DownloadNotifier {
    public static final String ACTION_DOWNLOAD_FINISHED = "com.ralrovex.common.DOWNLOAD_FINISHED";

    public static void notifyFinished(Context context, int downloadId, int typeValue) {
        // setPackage limits delivery to receivers inside this app's own package.
        Intent intent = new Intent(ACTION_DOWNLOAD_FINISHED).setPackage(context.getPackageName());
        // Receivers read the values under the keys "downloadId" and "type".
        intent.putExtra("downloadId", downloadId);
        intent.putExtra("type", typeValue);
        context.sendBroadcast(intent);
    }
}
