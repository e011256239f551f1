package com.ralrovex.common;

import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * What runs when the app starts, and the volume key test of the map screen's lock.
 */
public class AppStartup {
    /** The catalogue's name on the map server. */
    public static final String CATALOGUE = "maps.json";

    public static class StartupTasks {
        /** Fetches the map catalogue in the background and stores it in the map database. */
        public static void run() {
            new Navigation.ResultListener().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CATALOGUE);
        }
    }

    /** True once for each press of a volume key: on its down event. */
    public static boolean isVolumeKeyPress(int keyCode, int action) {
        return action == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP);
    }
}
