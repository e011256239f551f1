/*
 * Checks that the installation id is the same across calls and is kept, byte for byte, in a file
 * named INSTALLATION in the app's files directory.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationIdTest {
    @Test
    public void keepsOneIdAcrossCallsInTheAppsFilesDir() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = InstallationId.getInstallationId(context);
        assertEquals(id, InstallationId.getInstallationId(context));
        File file = new File(context.getFilesDir(), "INSTALLATION");
        assertTrue(file.exists());
        // The file holds just the id, with no line break, read back in the default charset.
        assertEquals(id, new String(Files.readAllBytes(file.toPath())));
    }
}
