/*
 * Checks that StringResIds constants are ids that the app's Context resolves to the expected text
 * of its own string resources.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void namedStringIdsReadTheAppsOwnText() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Storage not available", context.getString(StringResIds.ALERT_TITLE));
        assertEquals("Call", context.getString(StringResIds.CALL_BUTTON));
    }
}
