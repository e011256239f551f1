package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalrovexActivityTest {

    /** Robolectric binds a service by handing over the binder of a service it built. */
    private static void serve(Application app, Class<? extends android.app.Service> type, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
    }

    @Test
    public void startsWithTheTermsAndAfterAgreeingShowsTheControlsWithBothServicesBound() {
        Application app = RuntimeEnvironment.getApplication();
        // a device always holds the battery state the GPS service reads at its start
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        serve(app, RalrovexGPSService.class, Robolectric.buildService(RalrovexGPSService.class).create().get().onBind(null));
        serve(app, RalrovexDownloadService.class, Robolectric.buildService(RalrovexDownloadService.class).create().get().onBind(null));

        RalrovexActivity activity = Robolectric.buildActivity(RalrovexActivity.class).setup().get();
        Dialog terms = activity.gpsDialog;
        assertTrue(terms.isShowing());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.splash_terms_text).getVisibility());

        terms.findViewById(R.id.splash_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(terms.isShowing());
        assertTrue(activity.getSharedPreferences("ralrovex_settings", 0).getBoolean("hasAgreed", false));
        assertNotNull(activity.getGpsService());
        assertNotNull(activity.downloadService);
        assertTrue(activity.findViewById(3).isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(7).getVisibility());
    }
}
