package com.ralrovex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Abstract base activity that keeps the map view state and user settings, and builds the map's
 * dialogs.
 */
public abstract class Navigation extends Activity
        implements GpsListener, DialogHost, RalrovexDownloadService.DownloadListener {
    protected String label = "";
    protected int appVersion = 0;
    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    protected volatile double altitude = 1150.0;
    /**
     * Start position and zoom. The reset button in showResetViewDialog uses the same numbers, so
     * change both together.
     */
    protected MapGLView.MapState mapPosition = new MapGLView.MapState((double)998848.0, (double)6980270.0, (double)1150.0, 0.0f);
    protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
    protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
    protected MapMode mapMode;
    protected boolean autoCenter = false;
    protected CogInterval cogInterval = CogInterval.Zero;
    protected float offsetX = 0;
    protected float offsetY = 0;
    protected boolean autoCenter2 = true;
    protected boolean showScale = true;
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
    /**
     * Volatile for the same reason as altitude.
     */
    protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;
    boolean busy = false;
    protected boolean hasAgreed = false;
    protected GpsButtonState gpsState = GpsButtonState.NoGPS;
    protected ActivityStates dialogManager = new ActivityStates();
    protected PoiSearchDialog poiSearchDialog = new PoiSearchDialog();
    protected MapGLView glView;
    protected RouteEngine gpsLocator;
    protected LocationHolder lastFix;
    protected LocationHolder cachedLocation;
    public FeatureStore mapDataManager;
    float[] headingSamples = { 0, 0};
    int headingIndex = 0;
    boolean busy2 = false;

    GeomagneticField magneticField;

    protected MapControls infoView;
    protected RouteController gpsListener = null;
    MapUtils.Point2 gpsPosition = null;
    Pair<MapUtils.SolarCalculator.DaylightPhase, Long> cachedTile;

    /**
     * Values are in seconds, e.g. One is 60 s and Fiftheen is 900 s.
     */
    public enum CogInterval {
        NotDefined(-1),
        Zero(0),
        Half(30),
        One(60),
        Two(120),
        Three(180),
        Six(360),
        Fiftheen(900),
        Thirty(1800);
        private final int value;
        private CogInterval(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Unknown codes fall back to Zero, so this never returns null.
         */
        public static CogInterval fromCode(int value) {
            switch (value) {
                case -1:
                    return NotDefined;
                case 0:
                    return Zero;
                case 30:
                    return Half;
                case 60:
                    return One;
                case 120:
                    return Two;
                case 180:
                    return Three;
                case 360:
                    return Six;
                case 900:
                    return Fiftheen;
                case 1800:
                    return Thirty;
                default:
                    return Zero;
            }
        }
    }

    public enum MapFontSize {
        MapFontSizeNotDefined(-1),
        MapFontSizeNormal(0),
        MapFontSizeLarge(1),
        MapFontSizeHuge(2);
        private final int value;
        private MapFontSize(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Returns null for codes outside -1..2, so callers must supply their own default.
         */
        public static MapFontSize fromCode(int value) {
            switch(value) {
                case -1:
                    return MapFontSizeNotDefined;
                case 0:
                    return MapFontSizeNotDefined;
                case 1:
                    return MapFontSizeLarge;
                case 2:
                    return MapFontSizeHuge;
                default:
                    return null;
            }
        }
    }

    public enum MapMode {
        MapModeNotDefined(-1),
        MapModeNormal(0),
        MapModeNight(1),
        MapModeCity(2),
        MapModeSea(3),
        MapModeTerrain(4);
        private final int value;
        private MapMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Returns null for codes outside -1..4, so callers must supply their own default.
         */
        public static MapMode fromCode(int value) {
            switch(value) {
                case -1:
                    return MapModeNotDefined;
                case 0:
                    return MapModeNotDefined;
                case 1:
                    return MapModeNight;
                case 2:
                    return MapModeCity;
                case 3:
                    return MapModeSea;
                case 4:
                    return MapModeTerrain;
                default:
                    return null;
            }
        }
    }

    public enum MultisampleMode {
        MultisampleNotDefined(-1),
        MultisampleOff(0),
        MultisampleOn(1);
        private final int value;
        private MultisampleMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Returns null for codes outside -1..1, so callers must supply their own default.
         */
        public static MultisampleMode fromCode(final int value) {
            switch(value) {
                case -1:
                    return MultisampleNotDefined;
                case 0:
                    return MultisampleOff;
                case 1:
                    return MultisampleOn;
                default:
                    return null;
            }
        }
    }

    /**
     * Returns -1 when to is null or the scaled distance is not strictly below radiusDegrees. from
     * must not be null. Example: scaled deltas 3 and 4 give 5, which is returned only if the
     * radius is above 5.
     */
    public double distanceIfWithin(MapUtils.Point2 from, MapUtils.Point2 to, double radiusDegrees) {
        if (to != null) {
            final double dx = Math.abs(to.easting - from.easting) / getCenterX();
            final double dy = Math.abs(to.northing - from.northing) / getCenterX();
            double dxd = Math.sqrt((dx * dx) + (dy * dy));
            if (dxd < radiusDegrees)
                return dxd;
        }
        return -1;
    }

    /**
     * Tasks are dropped silently while no GL view exists.
     */
    @Override
    public void queueGlEvent(Runnable task) {
        if (glView != null) {
            glView.queueEvent(task);
        }
    }

    ScaleGestureDetector scaleDetector;

    Dialog dialog;

    /**
     * Closes the dialog only when the counter drops below 1, so nested holders share one dialog.
     * With the counter at 2, the first release leaves it open and the second cancels it.
     */
    @Override
    public void releaseDialog() {
        if (--dialogCounter < 1) {
            if (dialog != null) {
                dialog.cancel();
                dialog = null;
            }
        }
        // Clamping stops extra releases from leaving the counter negative, which would make the
        // next hold release too early.
        if (dialogCounter <0 ) dialogCounter=0;
    }

    /**
     * Reads the saved settings. Most reads pass the current field value as the default, so a
     * missing key leaves that field unchanged. Several keys differ from the field names they fill.
     * Keep the keys as they are, or values already saved will no longer load.
     */
    void loadPreferences() {
        SharedPreferences settings = getSharedPreferences("ralrovex_settings", 0);
        final int loadedAppVersion = settings.getInt("appversion", appVersion);
        // Runs before any position value is read, so it sees the fields still at their previous
        // values.
        if (loadedAppVersion != appVersion) {
            onGlSizeChanged(loadedAppVersion, appVersion);
        }
        // Coordinates are stored as float. Near 6,980,270 a float can only step by 0.5, so a
        // restored position can differ from the saved one by up to that much. Clamping keeps a
        // stored value inside the accepted range.
        mapPosition.centerX = MapUtils.clampDistance(settings.getFloat("coord_x", (float )mapPosition.centerX));
        mapPosition.centerY = MapUtils.clampArea(settings.getFloat("coord_y", (float )mapPosition.centerY));
        mapPosition.zoom = MapUtils.clampToResolution(settings.getFloat("scale0", (float )mapPosition.zoom));
        altitude = getCenterX();

        multisampleMode = MultisampleMode.fromCode(settings.getInt("smoothing", multisampleMode.getValue()));
        // fromCode returns null for an unknown stored code.
        if (multisampleMode == null) multisampleMode = MultisampleMode.MultisampleOff;

        autoCenter = settings.getBoolean("automaticNightMode", autoCenter);

        fontSize = MapFontSize.fromCode(settings.getInt("fontsize", fontSize.getValue()));
        if (fontSize == null) fontSize = MapFontSize.MapFontSizeNormal;

        mapMode = MapMode.fromCode(settings.getInt("mapmode", mapMode.getValue()));
        if (mapMode == null) mapMode = MapMode.MapModeNormal;

        int cog = settings.getInt("COGTime", cogInterval.getValue());
        // Values below 30 are minutes; convert them to seconds.
        if (cog < 30) cog *= 60;

        // Examples: a stored 2 becomes 120 and maps to Two. A stored 30 stays 30 and maps to Half.
        // A stored 0 stays 0 and maps to Zero.
        cogInterval = CogInterval.fromCode(cog);
        if (cogInterval == null) cogInterval = CogInterval.Zero;

        // Defaults to false rather than the field value, so a missing key always means not agreed.
        hasAgreed = settings.getBoolean("hasAgreed", false);
        autoCenter2 = settings.getBoolean("showAreaFill", autoCenter2);
        showPropertyData = settings.getBoolean("showPropertyData", showPropertyData);
        loading     = settings.getBoolean("showAviamapsDataBorders", loading);
        dirty2       = settings.getBoolean("showAviamapsDataAreas", dirty2);
        showScale  = settings.getBoolean("showDownloadAreaData", showScale);
        showSnowmobileRoutes = settings.getBoolean("showSnowmobileRoutes", showSnowmobileRoutes);
        showGameData = settings.getBoolean("showGameData", showGameData);
        nightMode       = settings.getBoolean("showMGRSGrid", nightMode);
        showSmallGameData = settings.getBoolean("showSmallGameData", showSmallGameData);
        zoomLevel = settings.getInt("poiDatabaseUpdatedVersion", zoomLevel);
        showFieldData = settings.getBoolean("showFieldData", showFieldData);

        counter = settings.getInt("newfeaturesshown", 0);

        feedbackName = settings.getString("feedbackName", "");
        feedbackEmail = settings.getString("feedbackEmail", "");
        feedbackPhone = settings.getString("feedbackPhone", "");

        offsetX = settings.getFloat("draft", 0.0f);
        offsetY = settings.getFloat("height", 0.0f);

        // Runs last so the subclass sees every base field already loaded.
        onLoadPreferences(settings);
    }

    private Handler handler = new Handler();

    public boolean fullScreen = false;

    int dialogCounter = 0;

    boolean dirty = false;

    private int counter = 0;

    int iconSize = 50;

    /**
     * Starts empty, so get() returns null until startDownloadTask runs.
     */
    WeakReference<ShapeLoadTask> activityRef = new WeakReference<ShapeLoadTask>(null);

    /**
     * Clamping and encoding happen on the caller's thread, and only final copies go into the GL
     * task. If the GL view is not ready when the task runs, the marker is skipped rather than
     * retried.
     */
    protected void queueMarker(final long id, final double x, final double y, final String str, final int rgba) {
        final double clampedX = MapUtils.clampDistance(x);
        final double clampedY = MapUtils.clampArea(y);
        final byte[] labelBytes = MapUtils.encodeCp1252Bytes(str);
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (glView.isReady()) {
                    AddressIndex.addMarker(id, (float)clampedX, (float)clampedY, labelBytes, rgba, AddressIndex.defaultFlags, null);
                    glView.requestRender();
                }
            }
        });
    }

    public void showCoordinateInputDialog() {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        LayoutInflater factory = asActivity().getLayoutInflater();
        final View v = factory.inflate(LayoutRes.b, null);

        populateSettings(v);

        alt_bld.setView(v);
        alt_bld.setTitle(StringResIds.e);
        alt_bld.setCancelable(true);

        // Settings are applied before the dialog closes. Cancel discards the edits.
        alt_bld.setPositiveButton(StringResIds.g1, new DialogInterface.OnClickListener() {

            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int id) {
                applySettings(dialog, id);
                dialog.cancel();
            }
        });

        alt_bld.setNegativeButton(StringResIds.k, new DialogInterface.OnClickListener() {

            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog alert11 = alt_bld.create();
        // Touching outside does not close it, but the back key still does because the dialog is
        // cancelable.
        alert11.setCanceledOnTouchOutside(false);

        dialogManager.showDialog(alert11);

    }

    public void showResetViewDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResIds.B1);
        builder.setMessage(StringResIds.A1);
        builder.setCancelable(true).setPositiveButton(StringResIds.I,

                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        showSourceChooser();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(StringResIds.q1, new DialogInterface.OnClickListener() {
                    // Restores the default position from the field initializers. Overlays are
                    // rebuilt only if showScale actually changed.
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        altitude = 1150;
                        setMapCenter((double)998848, (double)6980270, (double)1150, 0.0);
                        if (!showScale) {
                            showScale = true;
                            initOverlays();
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        dialogManager.showModal(alert);
    }

    /**
     * Inactive moves to Tracking. NoGPS asks for Tracking even without a fix, showing a notice
     * first. Tracking opens the device list and keeps its state. With no GPS service the state is
     * returned unchanged.
     */
    @Override
    public GpsButtonState cycleTrackingState() {
        if (getGpsService() == null)
            return gpsState;

        if (gpsState == GpsButtonState.Inactive) {
            setGpsState(GpsButtonState.Tracking);
        } else if (gpsState == GpsButtonState.NoGPS) {
            if (getGpsService().getFixStatus() != GpsFixStatus.GPSFix) {
                Toast.makeText(getApplicationContext(), getString(StringResIds.z1),
                        Toast.LENGTH_LONG).show();
            }
            requestGpsState(GpsButtonState.Tracking);
        } else if (gpsState == GpsButtonState.Tracking) {
            showGpsDeviceList();
        }
        return gpsState;
    }

    /**
     * Not cancelable, so the user must pick one entry.
     */
    public void showSourceChooser() {
        final CharSequence[] items = {
                getString(StringResIds.S),
                getString(StringResIds.U),
                getString(StringResIds.T)
        };
        ListAdapter adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(StringResIds.I));
        builder.setCancelable(false);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Case numbers are positions in items and must follow its order.
                switch (item) {
                    case 0:
                        initMapView();
                        break;
                    case 1:

                        onMapPause();
                        break;
                    case 2:
                        onMapResume();
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        dialogManager.showModal(alert);
    }

    public void showGpsDeviceList() {
        // Snapshot taken before the menu is built.
        cachedLocation = lastFix;
        final ArrayList<Pair<Integer, String>> entries = new ArrayList<>();
        // A true result means no list is to be shown.
        if (onMenuItemsBuilt(entries)) {
            return;
        }
        String[] titles = new String[entries.size()];
        for (int index = 0; index < entries.size(); index++) {
            titles[index] = entries.get(index).second;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, LayoutRes.h, titles);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPS");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes titles, which was built in the same order as entries, so it maps
                // back to that entry's id.
                onGpsMenuItemSelected(entries.get(which).first);
            }
        });
        AlertDialog alert = builder.create();
        dialogManager.showDialog(alert);
    }

    /**
     * An explicit night map mode always wins. Otherwise, with the automatic setting on and a fix
     * available, any sun phase other than Day counts as night. Without a fix the result is false.
     */
    @Override
    public boolean isNightModeActive() {
        // elapsedRealtime is monotonic, so changing the wall clock does not affect cache expiry.
        Long curTime = new Long(android.os.SystemClock.elapsedRealtime());
        if (this.mapMode == MapMode.MapModeNight)
            return true;
        if (autoCenter && lastFix != null) {
            Pair<MapUtils.SolarCalculator.DaylightPhase, Long > time2 = cachedTile;
            if (time2 == null || time2.second < curTime) {
                MapUtils.SolarCalculator.DaylightPhase value = MapUtils.SolarCalculator.getDaylightPhase(lastFix.location.getLatitude(), lastFix.location.getLongitude());
                // The phase is cached for 30 s (1000 * 30 ms), so the sun calculation runs at most
                // twice a minute.
                cachedTile = new Pair<>(value, curTime + 1000 * 30);
            }
            return MapUtils.SolarCalculator.DaylightPhase.Day != cachedTile.first;
        }
        return false;
    }

    public void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        builder.setTitle(StringResIds.Q0);
        builder.setMessage(StringResIds.M0);
        builder.setPositiveButton(StringResIds.K0,
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int id) {
                        requestLocationPermissions(false);
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(StringResIds.L0,
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int id) {
                        openLayers();
                        dialog.cancel();
                    }
                });
        // Shown directly instead of through dialogManager.
        builder.create().show();
    }

    /**
     * The recording state is read again after the controls update, so each branch sees the current
     * value.
     */
    public void toggleRecording() {

        infoView.enableControls();
        if (getMapFixStatus() == MapControls.RecordingState.On ||
                getMapFixStatus() == MapControls.RecordingState.Pause) {
            updateGpsPosition();
        } else {
            updateRouteOverlay();
        }
        infoView.setStateRecording(getMapFixStatus());
        // Only the On state registers this activity for GPS updates and asks for tracking. Pause
        // does not.
        if (getMapFixStatus() == MapControls.RecordingState.On) {
            getGpsService().registerListener(this);
            requestGpsState(GpsButtonState.Tracking);
        }
    }

    @Override
    public void startDownloadTask() {
        // Only a weak reference is kept, so the activity does not keep a finished task alive.
        activityRef = new WeakReference<ShapeLoadTask >(new ShapeLoadTask(this));
        activityRef.get().execute();
    }

    protected void handleMenuAction(MotionEvent event, MapControls.LockState mapUpdateLockMode, int menuEvent) {
        MenuItem2 item=MenuItem2.fromCode(menuEvent);
        // Unknown menu codes are ignored.
        if (item==null) return;

        final MapUtils.Vector2f srcPixel = eventToPixel(event);
        MapUtils.Point2 projected = screenToGeo(srcPixel.componentX, srcPixel.componentY);

        switch (item) {
            case MENU_CALC_SEA: {
                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + MapUtils.formatDms(latlon.longitude) + "  E " + MapUtils.formatDms(latlon.latitude), RouteType.Sea);
                break;
            }
            case MENU_CALC_ROAD_FASTEST: {
                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + MapUtils.formatDms(latlon.longitude) + "  E " + MapUtils.formatDms(latlon.latitude), RouteType.Fastest);
                break;
            }
            case MENU_CALC_LINE: {
                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + MapUtils.formatDms(latlon.longitude) + "  E " + MapUtils.formatDms(latlon.latitude), RouteType.Drawn);
                break;
            }
            case MENU_SEND_FEEDBACK: {
                showEditPointDialog(screenToProjected(srcPixel.componentX, srcPixel.componentY));
                break;
            }
            case MENU_CALC_SNOWMOBILE: {
                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + MapUtils.formatDms(latlon.longitude) + "  E " + MapUtils.formatDms(latlon.latitude), RouteType.Snowmobile);
                break;
            }
            case MENU_SAVE_LOCATION: {
                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showAddPointDialog(latlon.longitude, latlon.latitude);
                break;
            }
            // Uses the last GPS position instead of the touched point, so gpsPosition must be set
            // before this item can be chosen.
            case MENU_SAVE_GPS_LOCATION: {
                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(gpsPosition.easting, gpsPosition.northing);
                showAddPointDialog(latlon.longitude, latlon.latitude);
                break;
            }
            case MENU_COPY_TO_PASTEBOARD: {
                MapUtils.Point2 point = screenToGeo(srcPixel.componentX, srcPixel.componentY);

                MapUtils.LatLon latlon = MapUtils.inverseProjectToLatLon(point.easting, point.northing);

                showCoordinates(latlon.longitude, latlon.latitude);
                break;
            }
        }
    }

    public void openWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringResIds.x1)));
        startActivity(browserIntent);
    }

    /**
     * Latitude is accepted from 54 to 71 and longitude from 10 to 33. The point must also fall
     * inside the map bounds once projected.
     */
    void showLatLonInputDialog() {
        final View dialogView = getLayoutInflater().inflate(LayoutRes.f, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResIds.i0);
        builder.setView(dialogView);
        builder.setPositiveButton(StringResIds.r1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                EditText latEditText = (EditText) dialogView.findViewById(IdRes.E);
                EditText lonEditText = (EditText) dialogView.findViewById(IdRes.H);
                String latString = latEditText.getText().toString();
                String lonString = lonEditText.getText().toString();

                try {
                    double lat = MapUtils.parseCoordinate(latString, 54.0, 71.0);
                    double lon = MapUtils.parseCoordinate(lonString, 10.0, 33.0);
                    MapUtils.Point2 mgrs = MapUtils.projectToUtm(lat, lon);
                    // Thrown so that out-of-range points take the same failure path as parse
                    // errors.
                    if (!MapUtils.isInFinlandBounds((int)mgrs.easting, (int)mgrs.northing))
                        throw new Exception();
                    // Id -1 is the marker used for an entered point.
                    onTraceSample(-1, mgrs.easting, mgrs.northing, "N " + MapUtils.formatDegreesMinutes(lat) + "  E " + MapUtils.formatDegreesMinutes(lon),
                                  MapUtils.packArgb(0, 0, 228, 190), true);

                } catch (Exception ignored) {
                    Toast.makeText(getApplicationContext(), getString(StringResIds.Z), Toast.LENGTH_SHORT).show();
                    // On failure, the marker a previous entry left under id -1 is removed. Like
                    // marker additions, the removal runs on the GL thread.
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            AddressIndex.removeMarker(-1L);
                            glView.requestRender();
                        }
                    });
                }
            }
        });
        builder.setCancelable(true);
        dialogManager.showDialog(builder.create());
    }
    /**
     * Same flow as showLatLonInputDialog, but the whole coordinate comes from one text field.
     */
    void showTextCoordinateDialog() {
        final View dialogView = getLayoutInflater().inflate(LayoutRes.i, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResIds.i0);
        builder.setView(dialogView);
        builder.setPositiveButton(StringResIds.r1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                EditText latEditText = (EditText) dialogView.findViewById(IdRes.X);
                String latString = latEditText.getText().toString();


                try {
                    v0.i_2 parser = new v0.i_2(latString);

                    v0.e_2 result = parser.e();
                    MapUtils.Point2 mgrs = MapUtils.projectToUtm(result.c(), result.e());
                    if (!MapUtils.isInFinlandBounds((int)mgrs.easting, (int)mgrs.northing)) {
                        // Logs the projected values that failed the bounds check before taking the
                        // shared failure path.
                        Log.d("MapApp", "isValidCoordinates failed :" + mgrs.easting + " " + mgrs.northing);
                        throw new Exception();
                    }
                    onTraceSample(-1, mgrs.easting, mgrs.northing, parser.g(), MapUtils.packArgb(0, 0, 228, 190), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(StringResIds.Z), Toast.LENGTH_SHORT).show();
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            AddressIndex.removeMarker(-1L);
                            glView.requestRender();
                        }
                    });
                }

            }
        });
        builder.setCancelable(true);
        dialogManager.showDialog(builder.create());
    }
}
