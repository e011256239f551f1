/*
 * Starts the map screen and recreates it so that the first instance is destroyed. It then idles
 * the main looper so the queued teardown runs before Robolectric's list of unbound connections is
 * read.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The map screen lets go of both services when it is destroyed. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBindingTest {

    @Test
    public void destroyedScreenUnbindsBothServices() {
        RalrovexActivity activity = MapScreen.start();
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        // Exactly two unbinds are expected; only the activity's own serviceConnection is checked
        // by identity.
        assertEquals(2, unbound.size());
        assertTrue(unbound.contains(activity.serviceConnection));
        // Teardown also drops the screen's downloadService reference.
        assertNull(activity.downloadService);
    }
}
