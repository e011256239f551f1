package com.ralrovex.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import com.ralrovex.common.GeoUtils.Point2;
import com.ralrovex.common.GeoUtils.Vector2f;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base activity for the map screen. It holds the map position, the tracking mode and the route
 * being edited, and it receives GPS, map-host and download callbacks.
 */
public abstract class Navigation extends Activity implements GpsListener, MapHost, RalrovexDownloadService.DownloadListener {

    public static Point2 ORIGIN = new Point2(0, 0);
    protected MapControls infoView;
    public final boolean debugMode;
    protected String label = "";
    protected int appVersion = 0;
    protected volatile double metersPerPixel = 1150.0;
    protected GlSurface glView;
    protected GlSurface.MapState mapPosition = new GlSurface.MapState(998848, 6980270, 1150.0, 0.0f);
    protected Multisample multisampleMode = Multisample.MultisampleOff;
    protected FontSize fontSize = FontSize.MapFontSizeNormal;
    protected MapMode mapMode = MapMode.MapModeNormal;
    protected MapMode mapMode2 = MapMode.MapModeNormal;
    protected float offsetX = 0.0f;
    protected float offsetY = 0.0f;
    protected boolean firstLayout = true;
    protected boolean renderEnabled = true;
    protected boolean restoring = false;
    boolean exitRequested = false;
    protected SharedState sharedState = new SharedState();
    boolean downloadPending = false;
    boolean surfaceReady = false;
    private int retryCount = 0;

    /**
     * Hands the map files from a finished download listing to the data manager. A null list adds
     * nothing.
     */
    public static class ResultListener extends MapDownloadJsonReader.MapDownloadTask {

        @Override
        public void deliverResult(List<DataFiles.DataFile> files) {
            if (null != files) {
                DownloadResult dataManager = DownloadManager.getDataManager();
                for (DataFiles.DataFile mapFile : files) {
                    dataManager.insertMap(mapFile);
                }
            }
        }
    }

    public enum RouteType {
        Drawn(0),
        Shortest(1),
        Fastest(2),
        Saved(3),
        Sea(4),
        Snowmobile(5);

        private final int code;

        RouteType(int code) {
            this.code = code;
        }
    }

    /**
     * Progress events may arrive on any thread, so the menu action is posted to the UI thread. It
     * is dropped once the activity is finishing or destroyed, so a closing screen is never
     * touched.
     */
    protected class ProgressHandler extends StatusCallback {
        @Override
        public void onEvent(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        runMenuAction(progress);
                    }
                }
            });
        }
    }

    public class MapScrollListener implements MapGestureDetector.OnGestureCallback {

        float lastX = 0;
        float lastY = 0;
        Rect lastRect = new Rect();

        @Override
        public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent tapUpEvent) {
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {

            // A scroll with no down event cannot be anchored, so it is consumed without moving the
            // map.
            if (e1 == null) {

                return true;
            }

            // The down position changes only when a new gesture starts, so the visible rect is
            // fetched once per gesture rather than on every move.
            if (lastX != e1.getRawX() || lastY != e1.getRawY()) {

                lastX = e1.getRawX();
                lastY = e1.getRawY();
                glView.getLocalVisibleRect(lastRect);
            }

            // Rotate the scroll distance into the map's orientation and scale it to map units.
            double angle = Math.toRadians(mapPosition.rotation);
            float x = (float) ((Math.cos(angle) * distanceX - Math.sin(angle) * distanceY) * getCenterX());
            float y = (float) ((distanceY * Math.cos(angle) + distanceX * Math.sin(angle)) * getCenterX());

            double easting = GeoUtils.clampDistance(mapPosition.centerX + x);
            double northing = GeoUtils.clampArea(mapPosition.centerY - y);

            // With tracking off, a drag that moves far enough switches the GPS to inactive. The
            // limit is a quarter of the visible view in each axis, using integer division. For
            // example, a view 1080 px wide gives 270 px.
            if (MapControls.LockState.Off == trackingMode) {

                float px;
                float py;
                // When a fix exists, the recording tick is sent and the distance is forced to
                // zero, so this branch never deactivates the GPS.
                if (getLastFixTime() > -1) {

                    onRecordingTick(-1);
                    px = 0.0f;
                    py = 0.0f;
                }
                else {

                    px = (float) (Math.abs(easting - ORIGIN.easting) / mapPosition.zoom);
                    py = (float) (Math.abs(northing - ORIGIN.northing) / mapPosition.zoom);
                }

                if (px > lastRect.width() / 4 || py > lastRect.height() / 4) {

                    requestGpsState(MapHost.Sensors.Inactive);
                }
            }

            mapPosition.lineWidth = 1.0f;
            setMapCenter(easting, northing, mapPosition.zoom, mapPosition.rotation);

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    }

    protected String feedbackName = "";
    protected String feedbackEmail = "";
    protected String feedbackPhone = "";

    public enum MenuItem2 {
        MENU_ADD_POINT(0),
        MENU_CALC_SEA(1),
        MENU_CALC_ROAD_FASTEST(2),
        MENU_CALC_LINE(3),
        MENU_CALC_SNOWMOBILE(4),
        MENU_SEND_FEEDBACK(5),
        MENU_SAVE_GPS_LOCATION(6),
        MENU_SAVE_LOCATION(7),
        MENU_CALC_ROAD_SHORTEST(8),
        MENU_REMOVE_POINT(9),
        MENU_COMPLETE_AS_AREA(10),
        MENU_CLOSE_GPS(11),
        MENU_CLOSE_TRACKING(12),
        MENU_SEND_EMERGENCY(13),
        MENU_END_EMERGENCY(14),
        MENU_TRACKING_SHOW_ALL(15),
        MENU_TRACKING_SHOW_ACTIVE_ONLY(16),
        MENU_OPEN_TRACKING(17),
        MENU_GROUPS(18),
        MENU_CHANGE_LORA_HEARTBEAT(19),
        MENU_CREATE_GROUP(20),
        MENU_JOIN_GROUP(21),
        MENU_LEAVE_GROUP(22),
        MENU_INFO(23),
        MENU_LOCATION_FREQ(24),
        MENU_SHOW_TRACE(25),
        MENU_CALL_OWNER(26),
        MENU_COPY_TO_PASTEBOARD(27);

        public final int code;

        MenuItem2(int code) {
            this.code = code;
        }

        /**
         * Codes must match the values given to the constants above. Unknown codes return null, and
         * callers must handle that.
         */
        public static MenuItem2 fromCode(int code) {
            switch (code) {
                case 0: return MENU_ADD_POINT;
                case 1: return MENU_CALC_SEA;
                case 2: return MENU_CALC_ROAD_FASTEST;
                case 3: return MENU_CALC_LINE;
                case 4: return MENU_CALC_SNOWMOBILE;
                case 5: return MENU_SEND_FEEDBACK;
                case 6: return MENU_SAVE_GPS_LOCATION;
                case 7: return MENU_SAVE_LOCATION;
                case 8: return MENU_CALC_ROAD_SHORTEST;
                case 9: return MENU_REMOVE_POINT;
                case 10: return MENU_COMPLETE_AS_AREA;
                case 11: return MENU_CLOSE_GPS;
                case 12: return MENU_CLOSE_TRACKING;
                case 13: return MENU_SEND_EMERGENCY;
                case 14: return MENU_END_EMERGENCY;
                case 15: return MENU_TRACKING_SHOW_ALL;
                case 16: return MENU_TRACKING_SHOW_ACTIVE_ONLY;
                case 17: return MENU_OPEN_TRACKING;
                case 18: return MENU_GROUPS;
                case 19: return MENU_CHANGE_LORA_HEARTBEAT;
                case 20: return MENU_CREATE_GROUP;
                case 21: return MENU_JOIN_GROUP;
                case 22: return MENU_LEAVE_GROUP;
                case 23: return MENU_INFO;
                case 24: return MENU_LOCATION_FREQ;
                case 25: return MENU_SHOW_TRACE;
                case 26: return MENU_CALL_OWNER;
                case 27: return MENU_COPY_TO_PASTEBOARD;
                default: return null;
            }
        }
    }

    RouteEditor lastEditor;

    protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;

    /**
     * Edits one route. points and segments stay in step: addPoint adds one of each, segment i
     * joins point i to point i + 1, and the last segment has no end point yet. Loops over segments
     * therefore stop after points.size() - 1 entries.
     */
    public class RouteEditor implements Overlay.OverlayListener {

        boolean dirty = true;
        final float hitRadius;

        public ArrayList<Point2> points;
        public LinkedList<Segment> segments;
        private final long routeId;
        double touchRadius;

        // Redraws the whole route with all of its segments.
        public void redraw() {

            int [] sizes = new int[] { 0 };
            int [] colors = new int[] { GeoUtils.packArgb(228, 0, 0, 200) };

            double distance = computeDistance();
            infoView.addDrawingPoint(distance, getAreaOrNegative());

            float[] points;

            if (this.points.size() == 0) {

                // No point at all
                points = new float[0];
            }
            else if (this.points.size() == 1) {

                // One point
                points = new float[] { (float)this.points.get(0).easting, (float)this.points.get(0).northing };
                // A lone point is sent as a one-vertex polyline with the default colour.
                sizes[0] = 1;
            }
            else {

                // More than one point. Lines follow.
                sizes = new int[this.points.size() - 1];
                colors = new int[this.points.size() - 1];

                int sizeNeeded = 0;
                int ii = 0;
                for (Segment segment : segments) {

                    // Skips the trailing segment, which has no end point.
                    if (this.points.size() - 2 < ii) {

                        break;
                    }
                    sizeNeeded += 4;
                    sizes[ii] += 2; // General 2 points
                    if (RouteType.Drawn != segment.routeType) {

                        sizeNeeded += segment.coords.length;
                        sizes[ii] += segment.coords.length / 2;
                    }
                    colors[ii] = segment.color;
                    ++ii;
                }
                points = new float[sizeNeeded];

                int position = 0;
                int ii2 = 0;
                for (Segment segment : segments) {

                    if (this.points.size() - 2 < ii2) {

                        break;
                    }
                    points[position++] = (float)this.points.get(ii2).easting;
                    points[position++] = (float)this.points.get(ii2).northing;
                    if (RouteType.Drawn != segment.routeType) {

                        float[] geometry = segment.coords;
                        System.arraycopy(geometry, 0, points, position, segment.coords.length);
                        position += geometry.length;
                    }
                    ++ii2;
                    points[position++] = (float) this.points.get(ii2).easting;
                    points[position++] = (float) this.points.get(ii2).northing;
                }
            }

            final float[] arrowVertices = collectVertices();
            // Nothing is queued while the GL view is not ready, so the route stays undrawn until
            // another redraw.
            if (glView.isReady()) {

                // Copies into finals so the GL-thread runnable captures the arrays built here.
                final int [] fsizes = sizes;
                final float[] fpoints = points;
                final int [] fcolors = colors;
                glView.queueEvent(new Runnable() {

                    @Override
                    public void run() {

                        NativeCache.setPolyline(routeId, fsizes, fcolors, fpoints, dirty);
                        NativeCache.drawArrows(routeId, arrowShape, new float[0], arrowVertices, GeoUtils.packRgb(255, 0, 0));
                        glView.requestRender();
                    }
                });
            }
        }

        /**
         * Arrow outline in x,y pairs: two triangles form a 10 by 10 square at the origin, and two
         * more form a trapezoid from y = 11 to y = 40.
         */
        float [] arrowShape =
                new float[] {
                        -5, 5,
                        5, 5,
                        -5, -5,
                        -5, -5,
                        5, 5,
                        5, -5,
                        -3.3333333333333f, 11,
                        -10, 40,
                        10, 40,
                        -3.3333333333333f, 11,
                        10, 40,
                        3.3333333333333f, 11,
                };

        // Redraws only the segments before and after the given point.
        public void redrawSegment(final int pointIndex) {

            // A single point has no segments to patch, so the full redraw handles it.
            if (points.size() == 1) {

                redraw();
                return;
            }

            infoView.addDrawingPoint(computeDistance(), getAreaOrNegative());

            int colorBefore = GeoUtils.packArgb(228, 0, 0, 200);
            int colorAfter = GeoUtils.packArgb(228, 0, 0, 200);
            float[] verticesAfter = null;
            float[] verticesBefore;
            // The first point has no segment before it.
            if (pointIndex > 0) {

                colorBefore = segments.get(pointIndex - 1).color;
                verticesBefore = getSegmentVertices(pointIndex - 1);
            }
            else {

                verticesBefore = null;
            }
            // The last point has no segment after it.
            if (pointIndex < points.size() - 1) {

                colorAfter = segments.get(pointIndex).color;
                verticesAfter = getSegmentVertices(pointIndex);
            }

            final int fcolorAfter = colorAfter;
            final float[] fverticesAfter = verticesAfter;
            if (glView.isReady()) {

                final float[] arrowVertices = collectVertices();
                final float[] fverticesBefore = verticesBefore;
                final int fcolorBefore = colorBefore;
                glView.queueEvent(new Runnable() {

                    @Override
                    public void run() {

                        // Segment indices here are segment numbers: pointIndex - 1 ends at the
                        // point and pointIndex starts at it.
                        if (fverticesBefore != null) {
                            NativeCache.setPolylineSegment(routeId, pointIndex - 1, fcolorBefore, fverticesBefore, true);
                        }
                        if (fverticesAfter != null) {
                            NativeCache.setPolylineSegment(routeId, pointIndex, fcolorAfter, fverticesAfter, true);
                        }
                        NativeCache.drawArrows(routeId, arrowShape, new float[0], arrowVertices, GeoUtils.packRgb(255, 0, 0));
                        glView.requestRender();
                    }
                });
            }
        }

        @Override
        public void onTaskFinished(int serial) {

            // Results are matched to segments by serial. A serial that belongs to no segment in
            // the list is ignored.
            for (Segment s : segments) {
                if (s.serial == serial) {
                    s.reset();
                    redraw();
                }
            }
        }

        @Override
        public void onRouteResult(RouteType routeType, int serial, float[] coords, int[] indices, double distance, double duration, ArrayList<Vector2f> arrowPoints, ArrayList<Overlay.OverlayMarker> markers) {

            for (Segment s : segments) {
                if (s.serial == serial) {
                    s.update(routeType, coords, indices, distance, duration, markers, arrowPoints);
                    redraw();
                }
            }
        }

        public void addPointAtScreen(float x, float y) {

            Point2 mapPosition = screenToMap(x, y);

            addPoint(mapPosition.easting, mapPosition.northing);
        }

        public void addPoint(double easting, double northing) {

            Point2 point = new Point2(easting, northing);
            points.add(point);
            segments.add(new Segment(routeId));

            redraw();
        }

        public double getArea() {

            return Math.abs(computeSignedArea());
        }

        /**
         * Shoelace formula. j starts at the last point, so the closing edge back to the first
         * point is included. The sign depends on winding. For example, the unit square (0,0),
         * (1,0), (1,1), (0,1) gives -1. An empty list gives 0.
         */
        public double computeSignedArea() {
            double area = 0;
            int j = points.size() - 1;
            for (int i = 0 ; i < points.size() ; ++i) {
                area += (points.get(j).easting + points.get(i).easting) *
                        (points.get(j).northing - points.get(i).northing);
                j = i;
            }

            return area / 2;
        }

        /**
         * Requires pointId + 1 < points.size(). Any earlier request for this segment is cancelled
         * first. The weak reference may already be cleared, and then nothing is cancelled.
         */
        public void recalculateFastest(int pointId, float maxSpeedKmH) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            // Grey marks the segment as pending until its route result arrives. The redraw below
            // shows that state.
            segments.get(pointId).color = GeoUtils.packArgb(140, 140, 140, 200);
            segments.get(pointId).task =
                    new WeakReference<Overlay>(new Overlay(NativeCache.roadRouter,
                            segments.get(pointId).serial, RouteType.Fastest, this, 0, 0, maxSpeedKmH));

            Overlay o = segments.get(pointId).task.get();
            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        /**
         * A routed segment counts three parts: the gap from its start point to the first routed
         * coord, the routed distance, and the gap from the last routed coord to its end point. A
         * segment with no coords counts the straight line between its points.
         */
        public double computeDistance() {

            double distance = 0;

            if (points.size() > 1) {

                int ii = 0;
                for (Segment segment : segments) {

                    if (points.size() - 2 < ii) {

                        break;
                    }
                    if (segment.coords != null) {

                        distance += GeoUtils.distance(
                                points.get(ii).easting,
                                points.get(ii).northing,
                                segment.coords[0],
                                segment.coords[1]);
                        distance += segment.distance;
                        distance += GeoUtils.distance(
                                points.get(ii + 1).easting,
                                points.get(ii + 1).northing,
                                segment.coords[segment.coords.length - 2],
                                segment.coords[segment.coords.length - 1]);
                    }
                    else {

                        distance += GeoUtils.distance(
                                points.get(ii).easting,
                                points.get(ii).northing,
                                points.get(ii + 1).easting,
                                points.get(ii + 1).northing);
                    }
                    ++ii;
                }
            }

            return distance;
        }

        /**
         * Offsets are passed to the router in tenths, truncated to int.
         */
        public void recalculateSea(int pointId, float directionRad, float speedMs) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(255, 20, 147, 220);
            segments.get(pointId).task =
                    new WeakReference<Overlay>(new Overlay(NativeCache.seaRouter, segments.get(pointId).serial,
                            RouteType.Sea, this, (int)(offsetX * 10), (int)(offsetY * 10), -600.0f));

            Overlay o = segments.get(pointId).task.get();
            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        public void recalculateShortest(int pointId, float maxSpeedKmH) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(140, 140, 140, 200);
            segments.get(pointId).task =
                    new WeakReference<Overlay>(new Overlay(NativeCache.roadRouter,
                            segments.get(pointId).serial, RouteType.Shortest, this, 0, 0, maxSpeedKmH));

            Overlay o = segments.get(pointId).task.get();
            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        /**
         * True only for three or more points where every segment except the trailing one is Drawn
         * and no two non-adjacent edges of the polyline intersect.
         */
        boolean isSimplePolygon() {

            if (points.size() < 3) {

                return false;
            }

            // We accept polygons ending in the same point as where they started.
            int endPoint = points.size();
            // A final point equal to the first one is dropped from the edge test, so a route
            // closed by hand is still accepted.
            if (points.get(0).equals(points.get(points.size() - 1))) {

                endPoint--;
            }

            for (int ii = 0; ii < segments.size() - 1; ++ii) {

                if (segments.get(ii).routeType != RouteType.Drawn) {

                    // All lines must be drawn.
                    return false;
                }

                Point2 a = points.get(ii);
                Point2 b = points.get(ii + 1);

                // Starting at ii + 2 skips the neighbouring edge, which always shares a vertex
                // with edge ii.
                for (int ii2 = ii + 2; ii2 < endPoint - 1; ++ii2) {

                    Point2 c = points.get(ii2);
                    Point2 d = points.get(ii2 + 1);

                    if (GeoUtils.segmentsIntersectPoints(a, b, c, d)) {

                        return false;
                    }
                }
            }

            return true;
        }

        public void recalculateSnowmobile(int pointId, float maxSpeedKmH) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(255, 20, 147, 220);
            segments.get(pointId).task =
                    new WeakReference<Overlay>(new Overlay(NativeCache.snowmobileRouter, segments.get(pointId).serial,
                            RouteType.Snowmobile, this, 0, 0, maxSpeedKmH));

            Overlay o = segments.get(pointId).task.get();
            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        RouteEditor(long id) {

            points = new ArrayList<>();
            segments = new LinkedList<>();

            hitRadius = 10.0f;

            routeId = id;
            // The touch radius is given in dp and converted to pixels, so it keeps the same
            // physical size across screen densities.
            touchRadius = GeoUtils.dpToPx(Navigation.this, 30.0f);
        }

        /**
         * Joins the arrow vertices of every segment, the trailing one included, into one array.
         */
        public float[] collectVertices() {

            int total = 0;
            for (Segment segment : segments) {
                total += segment.drawCoords.length;
            }
            float[] vertexData = new float[total];
            int offset = 0;
            for (Segment segment : segments) {

                float[] fdrawCoords = segment.drawCoords;
                System.arraycopy(fdrawCoords, 0, vertexData, offset, segment.drawCoords.length);
                offset += segment.drawCoords.length;
            }

            return vertexData;
        }

        /**
         * -1 means no valid area, because the route is not a simple polygon.
         */
        public double getAreaOrNegative() {

            return isSimplePolygon() ? getArea() : -1;
        }

        /**
         * Builds one segment's polyline in the same layout redraw uses: start point, routed coords
         * unless the segment is Drawn, then end point.
         */
        public float[] getSegmentVertices(int pointId) {

            float[] vertices = null;
            if (pointId < points.size()) {

                Segment s = segments.get(pointId);

                int total = 0;
                if (RouteType.Drawn != s.routeType) {
                    total += s.coords.length;
                }
                total += 4;

                vertices = new float[total];
                vertices[0] = (float) points.get(pointId).easting;
                vertices[1] = (float) points.get(pointId).northing;

                int pos = 2;
                if (RouteType.Drawn != s.routeType) {

                    System.arraycopy(s.coords, 0, vertices, pos, s.coords.length);
                    pos += s.coords.length;
                }
                vertices[pos] = (float) points.get(pointId + 1).easting;
                vertices[pos + 1] = (float) points.get(pointId + 1).northing;
            }

            return vertices;
        }
    }
}
