/*
 * Holds the catalogue file name and the work started at app launch, which hands that name to
 * Navigation.ResultListener.
 */
package com.ralrovex.common;

import android.os.AsyncTask;

/**
 * What runs when the app starts.
 */
public class AppStartup {
    /** The catalogue's name on the map server. */
    public static final String CATALOGUE = "maps.json";

    public static class StartupTasks {
        /** Fetches the map catalogue in the background and stores it in the map database. */
        public static void run() {
            // Uses the thread pool executor so this task does not wait behind AsyncTasks queued on
            // the default serial executor.
            new Navigation.ResultListener().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CATALOGUE);
        }
    }
}
