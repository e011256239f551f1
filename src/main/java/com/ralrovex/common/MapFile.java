/*
 * Pairs a downloaded map file path and its bounds with up to two optional ortho images, and works
 * out the directory that holds the file.
 */
package com.ralrovex.common;

import java.io.File;

// Downloaded map file for a particular area
public class MapFile {
    public final String path; // Downloaded file path
    public final GeoUtils.Bounds bounds; // [minX,minY,maxX,maxY]
    public final OrthoImage primaryOrtho, secondaryOrtho;

    public MapFile(String path, GeoUtils.Bounds bounds, OrthoImage primaryOrtho, OrthoImage secondaryOrtho) {
        this.path = path;
        this.bounds = bounds;
        this.primaryOrtho = primaryOrtho; // can be null
        this.secondaryOrtho = secondaryOrtho; // can be null
    }

    /**
     * Resolves the path canonically, keeping the raw path if that throws, then takes its parent
     * and ends it with the separator, so /data/maps/a.ecw gives /data/maps/.
     */
    public String getDirectory() {
        String directory = null;
        File file;

        if (path != null) {
            file = new File(path);
            directory = path;
            try {
                directory = file.getCanonicalPath();
            } catch (Exception e) {
            }

            directory = new File(directory).getParent();
        }

        String sep = File.separator;
        if (!directory.endsWith(sep))
            directory += sep;

        return directory;
    }
}
