/*
 * Downloads the map catalogue and turns it into DownloadItem entries. readMapList wraps a stream
 * in a UTF-8 JsonReader, and readMapArray reads the top-level array by calling readMapEntry once
 * per object. MapDownloadTask runs the download on an AsyncTask worker thread. It appends the
 * given path to serverUrl, then to backupUrl, and repeats with a pause until a parsed list
 * arrives, the task is cancelled or the retries run out. The two base URLs are static volatile
 * fields, so a change made on another thread is seen by the next attempt.
 */
package com.ralrovex.common;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the map catalogue, a JSON array of objects, into DownloadItem entries, and fetches it over
 * HTTP with retries.
 */
public class MapDownloadJsonReader {
    public static final String SERVER_URL = "https://livemaps.mapservice.example/maps/live/";
    public static final String BACKUP_URL = "https://mapsbackup.mapservice.example/maps/live/";
    /** The map server and its backup: settings (see RalrovexApp.loadSettings) whose defaults are the two above. */
    public static volatile String serverUrl = SERVER_URL;
    public static volatile String backupUrl = BACKUP_URL;

    /**
     * Closing the JsonReader in finally also closes the wrapped InputStreamReader and the stream.
     * This happens on success and when parsing throws.
     */
    public static List<DownloadRepository.DownloadItem> readMapList(InputStream in) throws IOException
    {
        // The charset is named explicitly, so decoding does not depend on the device default.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readMapArray(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Unknown keys are skipped, so extra fields in the catalogue are tolerated. A key that is
     * absent leaves its field at null (strings) or -1 (numbers), and callers must treat -1 as "not
     * given". A value of the wrong JSON type makes nextString, nextInt or nextLong throw, and
     * readMapArray turns that into a null catalogue.
     */
    static public DownloadRepository.DownloadItem readMapEntry(JsonReader reader) throws IOException {
        String baseFilename=null;
        String versionInfo=null;
        String md5=null;
        long fileSize=-1;
        int versionNumber=-1;
        int areaNumber=-1;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("baseFilename")) {
                baseFilename = reader.nextString();
            } else if (name.equals("versionInfo")) {
                versionInfo = reader.nextString();
            } else if (name.equals("md5")) {
                // nextString throws on a JSON null, so a null md5 is consumed with skipValue and
                // md5 stays null.
                if (reader.peek() != JsonToken.NULL)
                    md5 = reader.nextString();
                else
                    reader.skipValue();
            }
            else if (name.equals("versionNumber")) {
                versionNumber = reader.nextInt();
            }
            else if (name.equals("areaNumber")) {
                areaNumber = reader.nextInt();
            }
            else if (name.equals("fileSize")) {
                fileSize = reader.nextLong();
            }
            else
                reader.skipValue();
        }
        reader.endObject();

        // The builder is returned as the DownloadItem itself; no separate build step runs.
        DownloadRepository.MapInfoBuilder builder = new DownloadRepository.MapInfoBuilder();
        builder.baseFilename = baseFilename;
        builder.versionInfo = versionInfo;
        builder.areaNumber = areaNumber;
        builder.versionNumber = versionNumber;
        builder.fileSize = fileSize;
        builder.md5 = md5;


        return builder;
    }

    /**
     * One malformed entry makes the whole result null, and the entries parsed before it are
     * discarded. An empty array "[]" returns an empty, non-null list, which MapDownloadTask
     * accepts as success and does not retry.
     */
    public static List<DownloadRepository.DownloadItem> readMapArray(JsonReader reader) throws IOException {
        List<DownloadRepository.DownloadItem> items = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            try {
                items.add(readMapEntry(reader));
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        reader.endArray();
        return items;
    }


    /**
     * Subclasses implement only deliverResult. AsyncTask calls either onPostExecute or onCancelled
     * on the main thread, and both forward to it, so the subclass gets the result either way.
     */
    public abstract static class MapDownloadTask extends AsyncTask<String, Void, List<DownloadRepository.DownloadItem>> {

        /**
         * Returns null on a status other than 200, 201 or 202, on any exception (connect, timeout,
         * parse) and when readMapArray rejects an entry. In each of these cases doInBackground
         * tries the next URL or round.
         */
        private List<DownloadRepository.DownloadItem> downloadFromUrl(String urlString) {
            List<DownloadRepository.DownloadItem> items = null;
            InputStream inputStream = null;
            HttpURLConnection connection = null;

            try {

                URL url = new URL(urlString);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                // Each limit is 10 s, so one attempt that hangs can take about 20 s before it
                // counts as failed.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(true);

                connection.connect();

                int responseCode = connection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK ||
                        responseCode == HttpURLConnection.HTTP_ACCEPTED ||
                        responseCode == HttpURLConnection.HTTP_CREATED) {
                    inputStream = connection.getInputStream();
                }
                else
                {
                    Log.d("MapApp", "MapDownloadJsonReader error: " + responseCode + " message:" + connection.getResponseMessage());
                    return null;
                }

                items = readMapList(inputStream);
            }
            catch (Exception ex) {
                // a null result makes the caller retry
            }
            finally {
                if(connection != null)
                    connection.disconnect();

            }

            return items;
        }

        @Override
        protected List<DownloadRepository.DownloadItem> doInBackground(String... paths) {
            List<DownloadRepository.DownloadItem> files = null;
            int retCount = 0;
            // Only the first path is used. It must be present, because this line runs outside the
            // try and an empty call throws.
            String mapPath = paths[0];

            try {
                // For example, if both servers keep failing, the loop makes 10 rounds of two
                // requests with a 5 s sleep after each round. That is 20 requests and 50 s of
                // sleeping, plus the timeouts. Cancellation is checked only here, at the top of
                // each round.
                while (!isCancelled() && files == null && retCount < 10) {
                    files = downloadFromUrl(serverUrl + mapPath);
                    if (files == null) {
                        Log.d("MapApp", "MapDownloadJsonReader SOME ERROR IN DOWNLOAD, try backup url");
                        files = downloadFromUrl(backupUrl + mapPath);
                    }

                    if (files == null) {
                        retCount++;
                        Log.d("MapApp", "MapDownloadJsonReader SOME ERROR IN backup DOWNLOAD,  wait 5 sec and try again retCount:" + retCount);
                        // Cancelling with interruption ends this sleep with an
                        // InterruptedException. The catch below then returns files, which is still
                        // null at that point.
                        Thread.sleep(5000);
                    }
                }
            }
            catch(Exception ex) {
                // interrupted while waiting; return what we have
            }
            return files;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Receives null after every retry has failed or after cancellation, so implementations
         * must handle null.
         */
        public abstract void deliverResult(List<DownloadRepository.DownloadItem> result);

        @Override
        protected void onPostExecute(List<DownloadRepository.DownloadItem> result) {
            deliverResult(result);
        }

        @Override
        protected void onCancelled(List<DownloadRepository.DownloadItem> result) {
            deliverResult(result);
        }
    }


}
