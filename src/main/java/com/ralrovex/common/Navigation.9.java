package com.ralrovex.common;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Pair;
import android.view.MotionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

// This file is an excerpt of the Navigation class. It holds the route editor with its
// segments and nearest-point lookups, the route type, the map touch listener, the
// compass listener and the progress handler.
// Members used here and declared in other parts:
//   private void applyLocationToMap(LocationHolder location)
//   protected MapUtils.Point2 screenToMap(float x, float y)
//   public double getCenterX()
//   public void requestMapRedraw()
//   public boolean runMenuAction(int menuId)
//   public boolean onTrackingTouch(MotionEvent event)
//   public boolean onMapDrag(MotionEvent event)
//   public void redraw()
//   public void redrawSegment(int index)
//   public void addPoint(double easting, double northing)
//   boolean isSimple()
public abstract class Navigation extends Activity implements GpsListener, MapHost, RalrovexDownloadService.DownloadListener {

    protected MapGLView glView;
    protected String label = "";
    protected int appVersion = 0;
    protected volatile double altitude = 1150.0;


    protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848.0, 6980270.0, 1150.0,
            0.0f);
    protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
    protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
    protected boolean showSnowmobileRoutes = false;
    protected boolean loading = false;


    protected boolean dirty2 = false;
    protected boolean showPropertyData = false;
    protected boolean showFieldData = false;
    protected boolean showGameData = false;
    protected boolean nightMode = false;
    protected boolean showSmallGameData = false;
    protected int zoomLevel = 0;
    protected String feedbackName = "";
    protected String feedbackEmail = "";
    protected String feedbackPhone = "";
    protected LocationHolder lastFix;

    GeomagneticField magneticField;

    Pair<MapUtils.Cache.Entry, Long> lastCacheEntry;

    boolean updatePending = false;

    boolean refreshPending = false;

    final static float MIN_HEADING = 1f;

    private static int routeCounter = 0;


    public class CompassListener implements SensorEventListener {

        private float headingOffset = 0.0f;
        private SensorManager sensorManager = null;

        float lastAzimuth;
        double heading = 0.0;

        boolean listening = false;

        CompassListener() {

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        void restart() {
            // This re-registers only while listening, so start() must set the flag first.
            if (listening) {
                sensorManager.unregisterListener(this);
                sensorManager.registerListener(this,
                        sensorManager
                                .getDefaultSensor(Sensor.TYPE_ORIENTATION),
                        SensorManager.SENSOR_DELAY_UI);
            }
        }

        void unregister() {
            if (listening) {
                sensorManager.unregisterListener(this);
            }
        }

        void start() {
            listening = true;
            restart();
        }

        /**
         * unregister() checks listening, so the flag is cleared only afterwards.
         */
        void stop() {
            unregister();
            listening = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int val) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

                if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {

                    // Readings that move less than MIN_HEADING degrees from the last accepted
                    // azimuth are dropped, so slow drift is measured from that value, not from the
                    // previous reading. A step across 0/360 shows as a large difference and is
                    // accepted.
                    if (Math.abs(lastAzimuth - sensorEvent.values[0]) > MIN_HEADING) {

                        this.lastAzimuth = sensorEvent.values[0];


                        double predicted = lastAzimuth;
                        if (magneticField != null) {
                            predicted += magneticField.getDeclination();
                        }
                        // The heading is the offset plus the azimuth, plus the declination when a
                        // magnetic field is known, normalized.
                        heading = MapUtils.normalizeDegrees(headingOffset + predicted);

                        // Only a fix without its own bearing takes the compass heading
                        if (lastFix != null && !lastFix.hasBearing()) {

                            lastFix.setBearing((float) heading);
                            applyLocationToMap(lastFix);
                            requestMapRedraw();
                        }


                    }
                }
        }

        public double getHeading() {
            return heading;
        }

        public void setHeadingOffset(float headingOffset) {
            this.headingOffset = headingOffset;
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

        RouteType(int i) {
            code = i;
        }
    }

    RouteEditor mapRouteEditor;


    public class RouteEditor implements Overlay.OverlayListener {
        public ArrayList<MapUtils.Point2> points = new ArrayList<>();
        public LinkedList<Segment> segments = new LinkedList<>();

        public class NearestHit {
            public final int segment;
            public final int pointIndex;
            public final int subIndex;
            public final double[] point;
            public final double distance;

            /**
             * Segment a is measured against the route points it joins, points[a] and points[a +
             * 1]; segments past the last such pair are ignored. A hit is kept only when it is
             * closer than distance. Otherwise every index is -1, distance is -1 and point is
             * zeros. With fewer than two points the indices are -1 but distance stays at the
             * 100000000.0 start value. insertPoint acts only when segment > -1.
             */
            public NearestHit(MapUtils.Point2 point, double distance) {

                int segment = -1;

                double[] closest = new double[2];

                int subIndex = -1;

                int pointIndex = -1;

                double shortestDistance = 100000000.0;

                if (points.size() > 1) {

                    double[] tempClosest = new double[2];

                    int a = 0;
                    for (Segment s : segments) {

                        if (points.size() - 2 < a) {

                            break;
                        }

                        // A drawn segment has no computed path, so only the straight leg between
                        // its two route points is measured.
                        if (RouteType.Drawn == s.routeType) {

                            double distance1 = MapUtils.distanceToSegmentEnds(point, points.get(a), points.get(a + 1), tempClosest);

                            if (distance1 < shortestDistance) {

                                shortestDistance = distance1;
                                System.arraycopy(tempClosest, 0, closest, 0, 2);
                                pointIndex = a;
                                segment = a;
                                subIndex = 0;
                            }
                            a++;
                            continue;
                        }


                        // The legs from the start point to the first path coordinate and from the
                        // last path coordinate to the end point count as part of the segment, with
                        // subIndex 0.
                        double distance1 = MapUtils.distanceToSegment(point, points.get(a).easting, points.get(a).northing, s.coords[0], s.coords[1], tempClosest);

                        if (distance1 < shortestDistance) {


                            shortestDistance = distance1;
                            System.arraycopy(tempClosest, 0, closest, 0, 2);
                            pointIndex = a;
                            segment = a;
                            subIndex = 0;
                        }

                        distance1 = MapUtils.distanceToSegment(point, s.coords[s.coords.length - 2], s.coords[s.coords.length - 1], points.get(a + 1).easting, points.get(a + 1).northing, tempClosest);
                        if (distance1 < shortestDistance) {


                            shortestDistance = distance1;
                            System.arraycopy(tempClosest, 0, closest, 0, 2);
                            pointIndex = a;
                            segment = a;
                            subIndex = 0;
                        }

                        // Long routes are only scanned when one of their bounding boxes is close enough
                        boolean checkSegment = true;

                        // This applies only while nothing in range has been found and the path has
                        // more than 20 coordinate pairs. The bounding boxes in indices, four
                        // values each, are tested first, and the full scan runs only if one lies
                        // within distance.
                        if (shortestDistance > distance && s.coords.length / 2 > 20) {
                            checkSegment = false;

                            for (int i = 0; i < s.indices.length / 4 - 1; i++) {

                                int ii = i * 4;

                                if (MapUtils.distanceToBounds(point, s.indices[ii], s.indices[ii + 1], s.indices[ii + 2], s.indices[ii + 3]) < distance) {
                                    checkSegment = true;
                                    break;
                                }
                            }
                        }

                        if (checkSegment) {
                            // subIndex is the index of the coordinate pair that starts the closest
                            // path piece; for a path of 5 pairs it ranges from 0 to 3.
                            for (int i = 0; i < s.coords.length / 2 - 1; i++) {
                                double temp = MapUtils.distanceToSegment(point, s.coords[i * 2], s.coords[i * 2 + 1], s.coords[i * 2 + 2], s.coords[i * 2 + 3], tempClosest);

                                if (temp < shortestDistance) {

                                    shortestDistance = temp;
                                    System.arraycopy(tempClosest, 0, closest, 0, 2);
                                    segment = a;
                                    pointIndex = a;
                                    subIndex = i;
                                }

                            }
                        }

                        a++;
                    }


                    if (shortestDistance < distance) {
                        this.point = closest;
                        this.segment = segment;
                        this.subIndex = subIndex;
                        this.distance = shortestDistance;
                        this.pointIndex = pointIndex;

                    } else {



                        this.point = new double[2];
                        this.segment = -1;
                        this.subIndex = -1;
                        this.distance = -1;
                        this.pointIndex = -1;
                    }


                } else {

                    this.point = closest;
                    this.segment = segment;
                    this.subIndex = subIndex;
                    this.distance = shortestDistance;
                    this.pointIndex = pointIndex;
                }
            }
        }

        boolean dirty = true;
        final float getArea = 0.1f;

        float[] computeSignedArea;
        double metersPerPixel = getArea;
        private final long routeId;

        RouteEditor(long routeId) {
            this.routeId = routeId;
        }

        class Segment {


            public WeakReference<Overlay> task = new WeakReference<Overlay>(null);
            public int serial;
            public int[] indices;
            public float[] coords;

            public float[] drawCoords = new float[]{};
            public RouteType routeType = RouteType.Drawn;
            public double distance = 0.0;
            public double duration = 0.0;
            public ArrayList<Overlay.OverlayMarker> markers;
            public int color = MapUtils.packArgb(0, 0, 228, 220);
            private final long mapKey;

            Segment(long mapKey) {
                this.mapKey = mapKey;
                // serial comes from a counter shared by every editor and segment.
                serial = routeCounter++;
            }


            private void fillCoords(ArrayList<MapUtils.Vector2f> points) {


                // Coordinates are stored as interleaved x, y pairs, so n points give 2n floats.
                drawCoords = new float[(points.size()) * 2];

                for (int i = 0; i < points.size(); i++) {
                    drawCoords[i * 2] = points.get(i).componentX;
                    drawCoords[i * 2 + 1] = points.get(i).componentY;
                }


            }


            public void reset() {



                // This returns the segment to an empty drawn state and cancels any overlay task
                // still referenced.
                drawCoords = new float[]{};

                markers = null;
                coords = null;
                indices = null;
                routeType = RouteType.Drawn;
                distance = 0.0;
                duration = 0.0;
                color = MapUtils.packArgb(0, 0, 228, 220);

                Overlay task=this.task.get();

                if (task != null) {
                    task.cancel(true);
                    this.task.clear();
                }


            }


            public void update(RouteType routeType, float[] coords, int[] indices, double distance, double duration, ArrayList<Overlay.OverlayMarker> markers, ArrayList<MapUtils.Vector2f> points) {

                this.coords = coords;
                this.indices = indices;
                this.distance = distance;
                this.duration = duration;
                this.routeType = routeType;


                fillCoords(points);
                this.markers = markers;

                switch (routeType) {


                    case Drawn:
                        this.color = MapUtils.packArgb(0, 0, 228, 200);
                        break;
                    case Shortest:
                        this.color = MapUtils.packArgb(0, 125, 228, 200);
                        break;
                    case Fastest:
                        this.color = MapUtils.packArgb(125, 0, 228, 200);
                        break;
                    case Saved:
                        this.color = MapUtils.packArgb(0, 0, 228, 200);
                        break;
                    case Sea:
                        this.color = MapUtils.packArgb(255, 60, 147, 200);
                        break;
                    case Snowmobile:
                        this.color = MapUtils.packArgb(0, 125, 228, 200);
                        break;


                }

                // The task reference is dropped here, so a later reset() does not cancel this
                // task.
                this.task.clear();



            }


        }

        public FeatureStore.PathBuffer buildLineBuffer() {

            // The count is one slot for the first point, then for each segment its path pairs plus
            // one for its end point. Example: three points, with a drawn segment followed by one
            // of 5 pairs, gives 1 + 1 + (5 + 1) = 8.
            int count = 0;
            if (points.size() > 0) {
                count++;
                int a = 0;
                for (Segment s : segments) {
                    if (points.size() - 2 < a) {
                        break;
                    }

                    if (s.coords != null) {
                        count += (s.coords.length / 2);
                    }

                    count++;
                    a++;

                }


                FeatureStore.PathBuffer buffer = new FeatureStore.PathBuffer(count);

                double[] buff = new double[2];

                buff[0] = points.get(0).easting;
                buff[1] = points.get(0).northing;


                // Each map coordinate is converted inside buff before it is written, and buff is
                // reused for every vertex.
                MapUtils.inverseProjectInPlace(buff, 0);
                buffer.data.put(buff);
                int b = 0;
                for (Segment s : segments) {
                    if (points.size() - 2 < b) {
                        break;
                    }
                    if (RouteType.Drawn == s.routeType) {


                    } else {


                        for (int i = 0; i < s.coords.length / 2; i++) {
                            buff[0] = s.coords[i * 2];
                            buff[1] = s.coords[i * 2 + 1];
                            MapUtils.inverseProjectInPlace(buff, 0);
                            buffer.data.put(buff);

                        }
                    }
                    buff[0] = points.get(b + 1).easting;
                    buff[1] = points.get(b + 1).northing;
                    MapUtils.inverseProjectInPlace(buff, 0);
                    buffer.data.put(buff);
                    b++;
                }

                return buffer;
            }

            // With no points the result is null, not an empty buffer.
            return null;


        }

        public boolean isClosed() {

            if (isSimple()) {

                // Closed means the first and last points are equal, and only simple routes can
                // count as closed.
                return points.get(0).equals(points.get(points.size() - 1));
            }

            return false;
        }

        public NearestHit findNearestSegment(float x, float y) {


            MapUtils.Point2 point = screenToMap(x, y);

            // The search radius is metersPerPixel scaled by getCenterX(); NearestHit reports no
            // hit beyond it.
            double distance = metersPerPixel * getCenterX();

            NearestHit hit = new NearestHit(point, distance);


            return hit;
        }

        public int findNearestPointIndex(float x, float y) {


            double distance = metersPerPixel;


            int pointIndex = -1;
            if (points.size() > 0) {


                MapUtils.Point2 point = screenToMap(x, y);


                // The scan runs from the last point down with a strict comparison, so when two
                // points are equally close the higher index wins. It returns -1 if no point is
                // nearer than metersPerPixel once the offsets are divided by getCenterX().
                for (int a = points.size() - 1; a > -1; a--) {

                    MapUtils.Point2 p = points.get(a);
                    double distanceX = Math.abs(p.easting - point.easting) / getCenterX();
                    double distanceY = Math.abs(p.northing - point.northing) / getCenterX();

                    double dst = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                    if (dst < distance) {
                        pointIndex = a;
                        distance = dst;
                    }
                }
            }

            return pointIndex;
        }

        public void movePoint(final int index, double dx, double dy) {


            // Both segments touching the moved point lose their computed path: the one ending at
            // it and the one starting at it. segments must hold an entry at index, even for the
            // last point.
            if (index > 0) {
                segments.get(index - 1).reset();

            }
            segments.get(index).reset();
            points.get(index).easting += dx;
            points.get(index).northing += dy;


            redrawSegment(index);

        }

        public void removePoint(final int index) {

            // Removing the first point drops its outgoing segment. The next segment already starts
            // at the new first point, so it keeps its path.
            if (index == 0) {
                points.remove(0);
                segments.remove(0);


            } else if (index == points.size() - 1) {
                points.remove(points.size() - 1);
                segments.remove(segments.size() - 1);

                // The segment left at the end is reset so its path is rebuilt.
                if (points.size() > 0) {

                    segments.get(segments.size() - 1).reset();
                }


            } else {
                // Segment index - 1 now joins points index - 1 and the former index + 1, so its
                // old path no longer fits.
                points.remove(index);
                segments.remove(index);


                segments.get(index - 1).reset();


            }

            redraw();


        }

        public void clear() {

            dirty = true;
            // New lists are assigned instead of clearing the old ones, so code still holding the
            // old lists keeps their contents.
            points = new ArrayList<>();
            segments = new LinkedList<>();



            // The native buffers for routeId are emptied on the GL thread. When the view is not
            // ready they are left as they are.
            if (glView.isReady()) {
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {

                        float[] vertices = new float[]{

                        };

                        int[] quadIndices = new int[]{

                        };

                        int[] indices = new int[]{

                        };


                        NativeCache.fillBuffers(routeId, quadIndices, indices, vertices, false);



                        float[] transfer = new float[]{

                        };


                        NativeCache.setLineData(routeId, computeSignedArea, new float[]{

                        }, transfer, MapUtils.packRgb(0xff, 0x0, 0x0));




                        glView.requestRender();


                    }

                });
            }

        }

        void resetSegment(int a) {

            Segment s = segments.get(a);

            s.reset();

            redraw();


        }

        public void insertPoint(final NearestHit hit) {


            if (hit.segment > -1) {
                final Segment s = segments.get(hit.segment);

                MapUtils.Point2 p = new MapUtils.Point2(hit.point[0], hit.point[1]);

                // The new point goes after points[hit.segment]. A fresh drawn segment is placed in
                // front of s, which moves to hit.segment + 1 and now starts at the new point, so
                // its path is reset.
                points.add(hit.segment + 1, p);

                segments.add(hit.segment, new Segment(routeId));


                s.reset();

                redraw();

            }
        }

        public void resetToStart() {


            // The start coordinates are added again as the last point, which is what isClosed()
            // checks for.
            addPoint(points.get(0).easting,points.get(0).northing);



        }
    }

    class MapTouchListener implements GestureDetector.TouchCallback {


        @Override
        public boolean onTouchDown(MotionEvent event) {


            onTrackingTouch(event);


            return true;
        }

        @Override
        public boolean onTouchUp(MotionEvent event) {

            onMapDrag(event);

            return false;
        }

        @Override
        public boolean onMoveEvent(MotionEvent event) {
            return false;
        }
    }

    Dialog dialog;
    protected ActivityStates dialogManager = new ActivityStates();

    protected class ProgressHandler extends StatusCallback {

        @Override
        public void onEvent(final int i) {

            // Events may arrive off the UI thread. The activity state is checked when the action
            // runs, because the activity may have finished after posting.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        runMenuAction(i);
                    }
                }
            });

        }

    }

    protected ProgressHandler progressHandler = new ProgressHandler();

}
