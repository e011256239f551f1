/*
 * Posts one location report as JSON to a configured endpoint on a background thread, retrying
 * until an attempt succeeds, the task is cancelled or 16 attempts are used. Each attempt rewrites
 * the report's status and note, every failed attempt is published as progress, and the final
 * report is passed on after completion or cancellation. All three paths end in the same onResult
 * callback, so subclasses see intermediate and final states alike.
 */
package com.ralrovex.common;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrovex.common.GeoUtils.LocationReport;
import com.ralrovex.common.GeoUtils.LocationReport.SubmitStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class PositionUploadTask extends AsyncTask<LocationReport, LocationReport, LocationReport> {

    /**
     * Holds the thread running doInBackground while it loops and is reset to null when the loop
     * ends.
     */
    Thread workerThread = null;
    private final Context context;

    public PositionUploadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    private LocationReport uploadPosition(LocationReport r) {

        HttpURLConnection urlConnection = null;

        try {
            // The target comes from the emergencyUrl shared preference, falling back to a built-in
            // default.
            URL url = new URL(context.getSharedPreferences("ralrovex_app_settings", 0).getString("emergencyUrl", "https://cloud.112suomi.fi/v1/positions/create_from/native_json"));
            String token = "YOUR_BASIC_AUTH_TOKEN";

            // In JDK HttpURLConnection this property lifts the restriction on setting the Host
            // header below.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Host", url.getAuthority());
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Authorization", "Basic " + token);

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();
            String json = GeoUtils.reportToJson(r);
            Writer out = new OutputStreamWriter(urlConnection.getOutputStream(), "utf-8");
            out.write(json);
            out.flush();
            out.close();

            int status = urlConnection.getResponseCode();
            // 200, 201 and 202 count as success. Any other status, or any exception, marks the
            // report TryingAgain so doInBackground retries. For statuses of 400 and above
            // getInputStream throws, and readResponse catches this and appends an empty body.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED || status == HttpURLConnection.HTTP_CREATED) {
                r.note = "EME returned: " + status + " message:" + urlConnection.getResponseMessage() + "\n->" + readResponse(urlConnection);
                r.status = SubmitStatus.Succes;
            } else {
                r.note = "EME error: " + status + " message:" + urlConnection.getResponseMessage() + "\n->" + readResponse(urlConnection);
                r.status = SubmitStatus.TryingAgain;
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.status = SubmitStatus.TryingAgain;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return r;
    }


    @Override
    protected LocationReport doInBackground(LocationReport... params) {
        workerThread = Thread.currentThread();
        LocationReport r = params[0];

        // Sleeps after failures are 0.5, 1, 2 and 4 seconds, then 10 seconds for each later
        // failure, including after the last attempt. An interrupted sleep just moves on to the
        // next attempt.
        int retry = 16;
        long waitMs = 500; // initial waiting time
        while (!isCancelled() && r.status != SubmitStatus.Succes && retry > 0) {
            r = uploadPosition(r);
            // check success or failure, if failure wait and try again
            if (r.status != SubmitStatus.Succes) {
                publishProgress(r); //means wating time
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                }
            }
            --retry;
            if (waitMs < 4000)  // max time to wait between retries
                waitMs *= 2;
            else
                waitMs = 10000;
        }
        //still alive give up
        if (r.status != SubmitStatus.Succes) {
            r.status = SubmitStatus.Failed;
        }
        workerThread = null;

        return r;
    }

    @Override
    protected void onProgressUpdate(LocationReport... values) {
        onResult(values[0]);
    }

    /**
     * Rebuilds the body line by line with newlines restored; on a read error it returns whatever
     * was read so far, possibly an empty string.
     */
    protected String readResponse(HttpURLConnection c) {

        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) sb.append(line + '\n');
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCancelled(LocationReport locationReport) {
        // A cancelled task still reports the report in its last state through onResult.
        onResult(locationReport);
    }

    @Override
    protected void onPostExecute(LocationReport locationReport) {
        onResult(locationReport);
    }

    public abstract void onResult(LocationReport r);


}
