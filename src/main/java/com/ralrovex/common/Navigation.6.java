package com.ralrovex.common;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ralrovex.common.DownloadCatalog.DownloadItem;
import com.ralrovex.common.MapDownloader.MapDownloadTask;
import com.ralrovex.common.MapOverlay.ByteBuffer2;
import com.ralrovex.common.MapOverlay.FeaturePart;
import com.ralrovex.common.MapOverlay.FloatBuffer;
import com.ralrovex.common.MapOverlay.MapSource;
import com.ralrovex.common.MapOverlay.PathBuffer;
import com.ralrovex.common.MapOverlay.Poi;
import com.ralrovex.common.MapOverlay.PoiCollection;
import com.ralrovex.common.MapUtils.Point2;
import com.ralrovex.common.PathGeometry.RoutePoint;
import com.ralrovex.common.PathGeometry.RowType;
import com.ralrovex.common.PathGeometry.TrackRow;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class Navigation extends Activity implements GpsListener, MapHost, RalrovexDownloadService.DownloadListener {
    protected GlSurface glView;
    protected String label = "";
    protected int appVersion = 0;
    /**
     * volatile so a value written on one thread is seen on others without locking.
     */
    protected volatile double altitude = 1150.0;
    /**
     * The starting altitude equals the default of the altitude field.
     */
    protected GlSurface.MapState mapPosition = new GlSurface.MapState(998848.0, 6980270.0, 1150.0, 0.0F);
    protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
    protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
    protected MapMode mapMode = MapMode.MapModeNormal;
    protected MapMode mapMode2 = MapMode.MapModeNormal;
    public MapOverlay mapDataManager;
    protected boolean showScale = true;
    protected boolean showSnowmobileRoutes = false;
    protected boolean dirty2 = false;
    protected boolean showSmallGameData = false;
    protected int zoomLevel = 0;
    boolean busy = false;
    long lastTime = 0;

    class GestureHandler extends MapScrollListener {
        @Override
        public void onTapDown(MotionEvent event) {
            showTouchMenu(event, trackingMode);
        }

        @Override
        public void onTapUp(MotionEvent event) {
            onTouchRelease(event, trackingMode);
        }

        @Override
        public boolean onFling(MotionEvent me1, MotionEvent me2, float x, float y) {
            // The first event of a fling can be null. The fling is reported as handled without
            // reaching handleFling.
            if (me1 == null)
                return true;
            return Navigation.this.handleFling(me1, me2, x, y);
        }
    }

    protected ActivityStates dialogManager = new ActivityStates();
    protected ProgressHandler loading = new ProgressHandler();

    private class LoadMapTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mapDataManager = new MapOverlay(Navigation.this);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is released whatever the result, and onTrackLoaded runs only when
            // MapOverlay was created.
            releaseDialog();
            if (result)
                onTrackLoaded();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled load still releases the dialog, but it skips onTrackLoaded.
            releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }
    }

    public static class ShapeLoadTask extends AsyncTask<Void, Void, Boolean> {

        MapHost activity;

        public ShapeLoadTask(MapHost activity) {
            this.activity = activity;
        }

        /**
         * Returns null when no POI has this id.
         */
        public static LoadedShape loadShapeById(long shapeId, MapOverlay dataManager) {
            final Poi shape = dataManager.findPoi(shapeId);
            if (null != shape)
                return buildShape(shape, dataManager);
            return null;
        }

        /**
         * indices holds the point count of each part, not vertex indices, and coords holds easting
         * and northing pairs. Parts of 3 and 5 points give indices {3, 5} and 16 coords. A Point
         * shape gets two empty arrays.
         */
        public static LoadedShape buildShape(Poi shape, MapOverlay dataManager) {
            int[] indices = new int[0];
            float[] coords = new float[0];

            if (shape.type != MapSource.Point) {
                final ArrayList<FeaturePart> parts = dataManager.getParts(shape.id);

                indices = new int[parts.size()];
                int len = 0;
                int ptr = 0;
                for (FeaturePart part : parts) {
                    len += part.count;
                    indices[ptr++] = part.count;
                }
                coords = new float[len * 2];
                ptr = 0;

                for (FeaturePart part : parts)
                    for (int i = 0; i < part.coords.capacity() / 2; i++) {
                        final Point2 latLon = MapUtils.projectToUtm(part.coords.get(i * 2), part.coords.get(i * 2 + 1));
                        coords[ptr++] = (float) latLon.easting;
                        coords[ptr++] = (float) latLon.northing;
                    }
            }
            final LoadedShape result = new LoadedShape(shape, indices, coords);
            return result;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return loadShapes();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        protected boolean loadShapes() {
            final HashMap<Long, Poi> shapes = new HashMap<Long, Poi>();
            // Keyed by id, so a shape that is listed on its own and also inside a collection is
            // built only once.
            for (Poi shape : activity.getMapLayers().getPois(true))
                shapes.put(shape.id, shape);
            for (PoiCollection collection : activity.getMapLayers().getCollections(true))
                for (Poi shape : activity.getMapLayers().getPoisIn(collection.id))
                    shapes.put(shape.id, shape);

            final ArrayList<LoadedShape> loadedShapes = new ArrayList<LoadedShape>();
            for (Poi shape : shapes.values()) {
                final LoadedShape result = buildShape(shape, activity.getMapLayers());
                if (null != result)
                    loadedShapes.add(result);
            }
            // The field is cleared after the task finishes, so the runnable keeps its own reference
            final MapHost host = activity;
            // Arrays are built on this background thread, and only the native inserts run in the
            // queued runnable. The 1000 and 12 passed to insertShape must stay equal to those
            // TrackSaveTask passes to addMarker.
            host.queueGlEvent(new Runnable() {
                @Override
                public void run() {
                    NativeCache.pause(1000);

                    for (LoadedShape shape : loadedShapes) {
                        final Point2 latLon = MapUtils.projectToUtm(shape.shape.latitude, shape.shape.longitude);
                        byte[] name = MapUtils.encodeCp1252Bytes(shape.shape.name);
                        NativeCache.insertShape(1000, shape.shape.id, 12, shape.shape.type.getCode(), (float) latLon.easting, (float) latLon.northing,
                                name, shape.shape.iconId, shape.shape.color, shape.indices, shape.coords);
                    }
                    NativeCache.flush();
                    host.requestMapRedraw();
                }
            });
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Drops the host reference so a finished task does not keep the activity alive.
            activity = null;
        }

        @Override
        protected void onCancelled(Boolean result) {
            activity = null;
        }

        @Override
        protected void onPreExecute() {
        }

        public static class LoadedShape {
            public final Poi shape;
            public final int[] indices;
            public final float[] coords;

            public LoadedShape(Poi shape, int[] indices, float[] coords) {
                this.shape = shape;
                this.indices = indices;
                this.coords = coords;
            }
        }
    }

    public static class ResultListener extends MapDownloadTask {
        @Override
        public void deliverResult(List<DownloadItem> results) {
            // A null result list is ignored. Each item is inserted one by one.
            if (results != null) {
                final MapResults dataManager = DownloadManager.getDataManager();
                for (DownloadItem res : results)
                    dataManager.insertMap(res);
            }
        }
    }

    // Imports the stored rows into the map layers
    public class ImportTask extends AsyncTask<Void, Void, Boolean> {
        MapHost activity;

        public ImportTask(MapHost activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            PathGeometry provider = null;
            try {
                provider = new PathGeometry(Navigation.this);

                ArrayList<TrackRow> rows = provider.getTrackRows();
                for (TrackRow row : rows) {
                    if (row.rowType == RowType.Point) {
                        activity.getMapLayers().addPoint(row.name, row.startValue, row.endValue, MapSource.fromCode(row.rowType), row.startDate, row.endDate, row.measure, "OTHER", row.color, row.color,
                                "");
                    } else if (row.rowType == RowType.Route || row.rowType == RowType.Area) {
                        ArrayList<RoutePoint> points = provider.getPoints(row.trackId);
                        if (row.rowType == RowType.Area) {
                            // Area rings are closed by repeating the first point when the last
                            // differs. An empty point list throws here, and the catch then fails
                            // the whole import, so later rows are skipped.
                            final RoutePoint first = points.get(0);
                            final RoutePoint last = points.get((points.size() - 1));
                            if ((first.x != last.x) || (first.y != last.y))
                                points.add(first);
                        }
                        final PathBuffer track = new PathBuffer(points.size());
                        boolean reverse = false;
                        if (row.rowType == RowType.Area) {
                            // A negative signed area means reversed winding. The points are added
                            // backwards so every stored area has the same winding, and measure
                            // keeps the unsigned area.
                            final double area = MapUtils.polygonArea(points);
                            reverse = area < 0;
                            row.measure = (float) Math.abs(area);
                        }
                        if (!reverse)
                            for (int i = 0; i < points.size(); i++) {
                                final RoutePoint point = points.get(i);
                                track.add(point.x, point.y);
                            }
                        else
                            for (int i = points.size() - 1; i >= 0; i--) {
                                final RoutePoint point = points.get(i);
                                track.add(point.x, point.y);
                            }
                        // A ring that is not simple is stored as a route. Its measure becomes the
                        // path length, and the closing point stays in the path.
                        if ((row.rowType == RowType.Area) && (!MapUtils.isSimplePolygon(track.coords))) {
                            row.rowType = RowType.Route;
                            row.measure = (float) track.computeLength();
                        }
                        // rowType may have been changed to Route above, so fromCode must read it
                        // after that check.
                        activity.getMapLayers().addTrack(row.name, row.startValue, row.endValue, MapSource.fromCode(row.rowType), row.startDate, row.endDate, row.measure, "OTHER", row.color,
                                row.color, track, null, null, "");
                    } else if (row.rowType == RowType.Track) {
                        ArrayList<RoutePoint> points = provider.getPoints(row.trackId);
                        final PathBuffer track = new PathBuffer(points.size());
                        final FloatBuffer times = new FloatBuffer(points.size());
                        final ByteBuffer2 speeds = new ByteBuffer2(points.size());
                        // Each point adds two coords, one time and one speed, so the three buffers
                        // stay the same length.
                        for (int i = 0; i < points.size(); i++) {
                            final RoutePoint point = points.get(i);
                            track.coords.put(point.x);
                            track.coords.put(point.y);
                            times.values.put(point.time);
                            speeds.values.put(point.speed);
                        }
                        activity.getMapLayers().addTrack(row.name, row.startValue, row.endValue, MapSource.fromCode(row.rowType), row.startDate, row.endDate, row.measure, "OTHER", row.color,
                                row.color, track, times, speeds, "");
                    }
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // The provider is closed on both success and failure.
                if (provider != null)
                    provider.close();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // appVersion is copied into zoomLevel and saved only after a full import, so a failed
            // import leaves the saved value as it was.
            if (result) {
                zoomLevel = appVersion;
                saveSettings();
            }
            activity = null;
        }

        @Override
        protected void onCancelled(Boolean result) {
            activity = null;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class GpxExportTask extends AsyncTask<Void, Void, Boolean> {
        String fileName = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            Collection<Poi> pois = PoiCollector.collectAll(getMapLayers());
            final StringWriter xml = MapUtils.writeGpx(getMapLayers(), pois);
            // fileName is set here and read in onPostExecute, which always runs after this method,
            // so the toast shows the name that was written.
            fileName = "ralrovex" + MapUtils.fileTimestamp() + ".gpx";
            return MapUtils.saveTextToPublicFile(Navigation.this, xml.toString(), fileName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            releaseDialog();
            if (result) {
                final File f = new File(Environment.getExternalStoragePublicDirectory("Ralrovex"), fileName);
                Toast.makeText(Navigation.this, getString(StringIds.exportSavedTo) + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Navigation.this, getString(StringIds.exportFailed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            handleServiceConnected(name, boundService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handleServiceDisconnected(name);
        }
    };

    private class TrackSaveTask extends AsyncTask<Void, Void, ShapeLoadTask.LoadedShape> {

        String trackName;
        Date trackDate;
        RouteEditor track;
        int trackId;
        MapSource shapeType;
        double startValue;
        double endValue;

        public TrackSaveTask(String trackName, Date trackDate, RouteEditor track, int trackId, MapSource shapeType, double startValue, double endValue) {
            this.trackName = trackName;
            this.trackDate = trackDate;
            this.track = track;
            this.trackId = trackId;
            this.shapeType = shapeType;
            this.startValue = startValue;
            this.endValue = endValue;
        }

        @Override
        protected ShapeLoadTask.LoadedShape doInBackground(Void... params) {
            final PathBuffer path = track.buildLineBuffer();
            double area = 0;
            // Same winding rule as the import: a negative polygon area reverses the coords and the
            // area is stored unsigned. Other shape types store their distance in the same measure
            // slot.
            if (shapeType == MapSource.Polygon) {
                area = track.computeSignedArea();
                if (area < 0)
                    MapUtils.reverseCoordinates(path.coords);
                area = Math.abs(area);
            } else
                area = track.computeDistance();
            long id = mapDataManager.addFeature(trackName, startValue, endValue, shapeType, trackDate, trackDate, area, "OTHER", trackId, trackId, path, null, null, "", true);
            // A negative id means the feature was not added. No shape is loaded and no marker is
            // drawn.
            ShapeLoadTask.LoadedShape shape = id > -1 ? ShapeLoadTask.loadShapeById(id, mapDataManager) : null;
            return shape;
        }

        @Override
        protected void onPostExecute(ShapeLoadTask.LoadedShape shape) {
            if (null != shape) {
                final Point2 latLon = MapUtils.projectToUtm(shape.shape.latitude, shape.shape.longitude);
                // The layer and kind values must match those used by ShapeLoadTask.loadShapes so
                // shapes saved here sit with the bulk-loaded ones.
                glView.addMarker(1000L, shape.shape.id, 12, shape.shape.type, (float) latLon.easting, (float) latLon.northing, shape.shape.name, shape.shape.iconId, shape.shape.color,
                        shape.indices, shape.coords);
            }
            releaseDialog();
            // References are dropped once the result is used. onCancelled does not clear them.
            trackName = null;
            trackDate = null;
            track = null;
        }

        @Override
        protected void onCancelled(ShapeLoadTask.LoadedShape result) {
            releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }
    }

    int headingIndex = 0;

    private Runnable hideUiRunnable = new Runnable() {

        @Override
        public void run() {
            hideSystemUi();
        }
    };

    int dpi = 160;

    // Detects four alternating volume key presses, each within 800 ms of the previous one
    public class VolumeKeyHandler {
        private long lastKeyTime = 0;
        private int keyCount = 0; // + for volume up, - for volume down

        public boolean onVolumeKey(int keyCode, int action) {
            if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                long now = System.currentTimeMillis();
                long delta = now - lastKeyTime;

                // keyCount of 0 always starts a new sequence, whatever the delay since the last
                // press.
                if (keyCount == 0 || delta > 800) {
                    // New sequence or timeout, start fresh
                    lastKeyTime = 0;
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        lastKeyTime = now;
                        keyCount = -1;
                    } else // KEYCODE_VOLUME_UP
                    {
                        lastKeyTime = now;
                        keyCount = 1;
                    }
                } else if (delta <= 800) {
                    // Check if opposite direction to continue the sequence
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && keyCount > 0) {
                        // The count grows by one and the sign flips, so the next expected key is
                        // volume up.
                        keyCount = -(keyCount + 1); // e.g., 1 -> -2 (down after up)
                        lastKeyTime = now;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && keyCount < 0) {
                        keyCount = -(keyCount - 1); // e.g., -1 -> 2 (up after down)
                        lastKeyTime = now;
                    } else {
                        // Invalid direction (same as last), reset
                        keyCount = 0;
                        lastKeyTime = 0;
                    }

                    // Check for complete sequence (abs(keyCount) == 4)
                    if (Math.abs(keyCount) == 4) {
                        // Reset state
                        keyCount = 0;
                        lastKeyTime = 0;
                        return true; // Sequence complete
                    }
                } else {
                    // Timeout, reset
                    keyCount = 0;
                    lastKeyTime = 0;
                }
            }
            return false;
        }
    }

    private VolumeKeyHandler compassController = new VolumeKeyHandler();
}
