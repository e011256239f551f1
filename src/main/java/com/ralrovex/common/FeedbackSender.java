/*
 * Posts one feedback record as XML to a configurable HTTP endpoint on a background thread and
 * hands the record back with its sent flag set. doInBackground builds the body with
 * GeoUtils.feedbackToXml and writes it. A 200, 201 or 202 reply counts as delivered; any other
 * reply or any exception leaves sent false. The outcome reaches the subclass through onResult,
 * which runs on the UI thread both after normal completion and after cancellation.
 */
package com.ralrovex.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FeedbackSender extends AsyncTask<GeoUtils.Feedback, Void, GeoUtils.Feedback> {
    /**
     * Used only to read preferences, and cleared once the result is delivered so the task no
     * longer holds it.
     */
    Context context;

    public FeedbackSender(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected GeoUtils.Feedback doInBackground(GeoUtils.Feedback... params) {
        // Only the first argument is sent and any extra ones are ignored; callers must pass at
        // least one, since this index is read outside the try.
        GeoUtils.Feedback feedback = params[0];
        HttpURLConnection httpURLConnection = null;
        try {
            // The endpoint comes from the feedbackUrl key in private shared preferences, with a
            // built-in address used when the key is absent.
            URL url = new URL(context.getSharedPreferences("ralrovex_app_settings", Context.MODE_PRIVATE).getString("feedbackUrl", "https://aineistopalaute.maanmittauslaitos.fi/api/v1/palaute"));

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            httpURLConnection.setRequestMethod("POST");
            // Connecting and reading may each wait up to 30 seconds; a timeout lands in the catch
            // and leaves sent false.
            httpURLConnection.setConnectTimeout(30 * 1000);
            httpURLConnection.setReadTimeout(30 * 1000);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.connect();

            // send
            StringWriter feedbackXML = GeoUtils.feedbackToXml(feedback);

            Writer writer = new OutputStreamWriter(httpURLConnection.getOutputStream(), "utf-8");
            writer.write(feedbackXML.toString());
            writer.flush();
            writer.close();

            StringBuilder data = new StringBuilder();
            int responseCode = httpURLConnection.getResponseCode();
            // Only 200, 201 and 202 count as success. Other codes and any exception leave
            // sent false. On success the body is read only to be logged.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED && responseCode != HttpURLConnection.HTTP_CREATED) {
                Log.d("Ralrovex", "EME error: " + responseCode + " message:" + httpURLConnection.getResponseMessage());
                feedback.sent = false;
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    data.append(line + "\n");
                }
                br.close();
                feedback.sent = true;
                Log.d("Ralrovex", "EME returned: " + data.toString());
            }
        } catch (Exception e) {
            feedback.sent = false;
        } finally {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

        return feedback;
    }

    @Override
    protected void onPostExecute(GeoUtils.Feedback param) {
        context = null;
        onResult(param);
    }

    @Override
    protected void onCancelled(GeoUtils.Feedback param) {
        context = null;
        // AsyncTask may pass null here after a cancellation, so onResult implementations must
        // accept a null record.
        onResult(param);
    }

    /**
     * Subclasses act on the outcome here, for example by checking param.sent; it runs on the UI
     * thread.
     */
    abstract void onResult(GeoUtils.Feedback param);
}
