/*
 * Starts RalrovexActivity under Robolectric the way a device would. First a sticky battery
 * broadcast is sent. Then each service is created once and its binder is registered, so the
 * activity's bindService calls are answered with it. Only then is the activity set up. start()
 * adds a click on the terms dialog's agree button, and fix() feeds a GPS location through the
 * shadow location manager. Both idle the main looper, so the work their events post has run before
 * they return.
 */
package com.ralrovex.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the launcher as a device does: the battery state held, both services served to its bindings. */
final class MapScreen {

    static RalrovexActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // a device always holds the battery state the GPS service reads at its start
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Both binders are registered before the activity's setup(), so any binding made while the
        // activity is created and resumed already finds them.
        serve(app, RalrovexGPSService.class, Robolectric.buildService(RalrovexGPSService.class).create().get().onBind(null));
        serve(app, RalrovexDownloadService.class, Robolectric.buildService(RalrovexDownloadService.class).create().get().onBind(null));
        // setup() drives the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(RalrovexActivity.class).setup().get();
    }

    /** The launcher with its terms agreed. */
    static RalrovexActivity start() {
        RalrovexActivity activity = launch();
        // The splash dialog is already showing after launch(). The click and the idle that follows
        // let the agree handling, and anything it posts, finish.
        activity.splashDialog.findViewById(R.id.splash_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A GPS fix at the point now, as the location manager hands it on. */
    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Wall time and elapsed-realtime time are both set to now, so the fix reads as current to
        // code that checks either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // The simulated location reaches listeners on the main looper, so idling makes the fix
        // delivered by the time fix() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric binds a service by handing over the binder of a service it built. */
    private static void serve(Application app, Class<? extends Service> type, android.os.IBinder binder) {
        // Robolectric answers a bindService for this intent with the given component and binder
        // instead of starting a service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
    }
}
