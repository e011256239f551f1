/*
 * Launches the map screen and clicks decline on its splash dialog. After idling the main looper so
 * the click takes effect, it expects the activity to be finishing with hasAgreed stored as false.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void decliningTheTermsLeavesTheMapScreenUnagreed() {
        RalrovexActivity activity = MapScreen.launch();
        activity.splashDialog.findViewById(R.id.splash_decline).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // The default is true, so this fails unless false was really written.
        assertFalse(activity.getSharedPreferences("ralrovex_settings", 0).getBoolean("hasAgreed", true));
    }
}
