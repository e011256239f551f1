/*
 * Returns an identifier for this app installation: a random UUID written once to the file
 * INSTALLATION in the app's files directory and read back on later calls. The value is kept in a
 * static field after the first read, and the synchronized getter keeps two threads from both
 * creating the file.
 */
package com.ralrovex.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Helper class to get a persistent installation ID
 */
public class InstallationId {
	/**
	 * Null until the first successful read.
	 */
	private static String installationId = null;
	
    public synchronized static String getInstallationId(Context context) {
            if (installationId == null) {
                    File installation = new File(context.getFilesDir(), "INSTALLATION");
                    try {
                            if (!installation.exists())
                                    writeNewId(installation);
                            installationId = readIdFile(installation);
                    } catch (Exception e) {
                            // Any I/O failure becomes unchecked; the field stays null, so the next
                            // call tries again.
                            throw new RuntimeException(e);
                    }
            }
            return installationId;
    }

    private static String readIdFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            // The whole file content is the id.
            return new String(bytes);
    }

    private static void writeNewId(File installation) throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
            out.close();
    }
}
