/*
 * Checks a first start of RalrovexActivity. launch() leaves the terms dialog showing with its text
 * visible. Clicking agree and idling closes it and stores hasAgreed in ralrovex_settings. It also
 * leaves both services bound, view 3 clickable and view 7 visible.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalrovexActivityTest {

    @Test
    public void startsWithTheTermsAndAfterAgreeingShowsTheControlsWithBothServicesBound() {
        RalrovexActivity activity = MapScreen.launch();
        Dialog terms = activity.splashDialog;
        assertTrue(terms.isShowing());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.splash_terms_text).getVisibility());

        terms.findViewById(R.id.splash_agree).performClick();
        // Idling runs whatever the agree click posted before the state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(terms.isShowing());
        assertTrue(activity.getSharedPreferences("ralrovex_settings", 0).getBoolean("hasAgreed", false));
        assertNotNull(activity.getGpsService());
        assertNotNull(activity.downloadService);
        assertTrue(activity.findViewById(3).isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(7).getVisibility());
    }
}
