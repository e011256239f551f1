package com.ralrovex.common;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

abstract public class Navigation extends Activity implements
        DialogHost, GpsListener, RalrovexDownloadService.DownloadListener {

    public static class ResultListener extends MapDownloadJsonReader.MapDownloadTask {
        @Override
        public void deliverResult(List<DataFiles.DataFile> maps) {
            // A null list is ignored. Otherwise every entry is inserted into the data manager.
            if (maps != null) {
                MapDatabaseHelper dm = RalrovexApplication.getDataManager();
                for (DataFiles.DataFile m : maps) {
                    dm.insertMap(m);
                }
            }
        }
    }

    class FlagHolder {
        public boolean enabled = false;
    }

    public enum CogInterval {
        NotDefined(-1), Zero(0), Half(30), One(60), Two(120), Three(180), Six(360), Fiftheen(900), Thirty(1800);

        private final int value;

        CogInterval(int value) {
            this.value = value;
        }

        public static CogInterval fromCode(int code) {
            switch (code) {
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
            }
            // Unknown codes fall back to Zero, not NotDefined.
            return Zero;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MultisampleMode {
        MultisampleNotDefined(-1), MultisampleOff(0), MultisampleOn(1);

        private final int value;

        MultisampleMode(int value) {
            this.value = value;
        }

        public static MultisampleMode fromCode(int code) {
            switch (code) {
                case -1:
                    return MultisampleNotDefined;
                case 0:
                    return MultisampleOff;
                case 1:
                    return MultisampleOn;
            }
            // Unknown codes return null, so callers must handle a null mode.
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    class GestureHandler extends MapScrollListener {

        GestureHandler() {
            super();
        }

        @Override
        public void onTapDown(MotionEvent e) {
            showTouchMenu(e, trackingMode);
        }

        @Override
        public void onTapUp(MotionEvent e) {
            onTouchRelease(e, trackingMode);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Without a down event there is nothing to measure from, so the fling is consumed
            // without acting on it.
            if (e1 == null) {
                return true;
            }
            return Navigation.this.onFling(e1, e2, velocityX, velocityY);
        }
    }

    class MapTouchListener implements GestureDetector.TouchCallback {

        @Override
        public boolean onTouchDown(MotionEvent e) {
            // Returning true on touch down lets the gesture detector follow this touch sequence.
            onTrackingTouch(e);
            return true;
        }

        @Override
        public boolean onTouchUp(MotionEvent e) {
            onMapDrag(e);
            return false;
        }

        @Override
        public boolean onMoveEvent(MotionEvent e) {
            return false;
        }

    }

    private class LoadMapTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... ar) {
            try {
                // Any exception while building the store is reported as a false result rather than
                // thrown.
                mapDataManager = new FeatureStore(Navigation.this);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is released whether or not loading succeeded. onTrackLoaded runs only
            // when the store was built.
            releaseDialog();
            if (result) {
                onTrackLoaded();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled load must also release the dialog, or the progress dialog stays up.
            releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            onStartLoading();
        }
    }

    protected String label = "";
    protected MapGLView glView;
    protected int appVersion = 0;

    protected MapControls infoView;
    protected RouteEngine gpsLocator;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public FeatureStore mapDataManager;

    GeomagneticField magneticField;

    protected volatile double altitude = 1150;
    /**
     * The initial centre and zoom match the default altitude of 1150.
     */
    protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848,
            6980270, 1150, 0);

    protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;

    protected float offsetX = 0;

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

    boolean followEnabled = false;

    protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;
    protected GpsButtonState gpsState = GpsButtonState.NoGPS;

    CompassListener compassListener;
    IdleTimer idleTimer;

    protected RalrovexDownloadService downloadService;
    boolean downloadBound = false;

    protected GpsDialog gpsDialog;
    Dialog dialog;
    int dialogCounter = 0;

    protected ActivityStates dialogManager = new ActivityStates();
    protected PoiSearchDialog pendingActions = new PoiSearchDialog();

    public boolean fullScreen = false;

    boolean dirty = false;

    private Handler handler = new Handler();
    private int counter = 0;

    int dpi = 160;
    int iconSize = 50;

    /**
     * Starts empty and is filled only when a save task is running.
     */
    WeakReference<TrackSaveDatabase> activityRef = new WeakReference<TrackSaveDatabase>(
            null);

    double keyStepScale = 1d;
    private static int routeCounter = 0;

    public String deviceName;

    private final String[] fileNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Splitting with limit -1 keeps trailing empty strings. The array always has at least one
        // element, so index 0 is always present.
        String[] devices = (Build.MANUFACTURER+" "+Build.MODEL).split(";", -1);
        deviceName = devices[0];

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        loadPreferences();

        onGlSurfaceReady();

        idleTimer = new IdleTimer(0L);
        Calendar c = Calendar.getInstance();
        // Seconds since local midnight, from 0 to 86399. For example, 13:05:07 gives
        // (13*60+5)*60+7 = 47107.
        routeCounter = (c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE))*60+c.get(Calendar.SECOND);

        compassListener = new CompassListener();

        bindGpsService();
        bindDownloadService();

        // Android requires window features to be requested before any content is set. This call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (GeoUtils.isTablet(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen = false;
        } else {
            fullScreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A FlagHolder is only present when the activity is recreated after a configuration
        // change. The progress dialog is shown only on a fresh start.
        FlagHolder fh = (FlagHolder) getLastNonConfigurationInstance();
        if (null == fh) {
            showProgressDialog();
        }

        // The multisample choice is fixed when the GL view is built. Changing it afterwards needs
        // reloadMap.
        glView = new MapGLView(this, MultisampleMode.MultisampleOn == multisampleMode);

        setContentView(glView);
        glView.setMapState(mapPosition);

        gpsLocator = new RouteEngine(Navigation.this);
        addContentView(gpsLocator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        infoView = new MapControls(this);
        addContentView(infoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        infoView.disableControls();

        // Above M the settings button opens this context menu instead of the options menu. See
        // openOptionsMenu.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            registerForContextMenu( infoView.getSettingsButton());
        }

        scaleDetector = new ScaleGestureDetector(Navigation.this,
                new ScaleGestureDetector.OnScaleGestureListener() {
                    double startZoom;
                    float focusX;
                    float focusY;
                    GeoUtils.Point2 anchor = new GeoUtils.Point2();
                    Rect viewRect = new Rect();

                    @Override
                    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

                        focusX = scaleGestureDetector.getFocusX();
                        focusY = scaleGestureDetector.getFocusY();

                        // Zoom is map units per pixel, so spreading the fingers lowers it. For
                        // example, a startZoom of 10 with a scale factor of 2 gives 5. The result
                        // is clamped to a supported resolution.
                        mapPosition.zoom = GeoUtils
                                .clampToResolution(startZoom / scaleGestureDetector.getScaleFactor());

                        if (MapControls.LockState.Off == trackingMode) {
                            altitude = mapPosition.zoom;
                        }

                        // Keep the map point under the pinch focus in place
                        double zx = focusX - viewRect.width() / 2;
                        double zy = focusY - viewRect.height() / 2;
                        double wx = (zx * mapPosition.zoom);
                        double wy = (zy * mapPosition.zoom);
                        double ct = Math.toRadians(mapPosition.rotation);

                        double dx = ((wx * Math.cos(ct)) - (wy * Math.sin(ct)));
                        double dy = ((wy * Math.cos(ct)) + (wx * Math.sin(ct)));

                        double cX = GeoUtils.clampDistance(anchor.easting-dx);
                        double cY = GeoUtils.clampArea(anchor.northing+dy);

                        setMapCenter(cX, cY,
                                mapPosition.zoom, mapPosition.rotation);
                        // Returning false leaves the event unhandled, so ScaleGestureDetector
                        // keeps measuring the scale factor from the start of the gesture rather
                        // than from the previous event. That is why the zoom is derived from
                        // startZoom and not from the current zoom.
                        return false;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                        followEnabled = true;
                        startZoom = mapPosition.zoom;
                        focusX = scaleGestureDetector.getFocusX();
                        focusY = scaleGestureDetector.getFocusY();
                        // The anchor and view rectangle are captured once per gesture. onScale
                        // relies on both staying fixed until onScaleEnd.
                        anchor = anchorAt(focusX, focusY);
                        glView.getLocalVisibleRect(viewRect);
                        return true;
                    }

                    public GeoUtils.Point2 anchorAt(double x, double y) {
                        return screenToGeo(x, y);
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                        followEnabled = false;
                    }
                });

        initEmpty();

        gestureDetector = new GestureDetector(Navigation.this, new GestureHandler());
        gestureDetector.setTouchCallback(new MapTouchListener());

        new LoadMapTask().execute();

        Intent intent = getIntent();

        if (null != intent) {
            if (!wasRelaunched()) {
                handleIntent(intent);
            }
        }
        pendingActions.resume();

        enableImmersiveMode();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AuxResIds.b, menu);

        updateMenuChecks(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AuxResIds.b, menu);

        updateMenuChecks(menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A pending save task is cancelled without interrupting it.
        if (null != activityRef.get()) {
            activityRef.get().cancel(false);
        }

        unbindGpsService();
        setGpsService(null);

        glView.release();
        infoView.release();

        gpsLocator.destroy();

        glView = null;
        infoView = null;
        gpsLocator = null;

        scaleDetector = null;
        gestureDetector = null;
        mapDataManager = null;

        idleTimer = null;

        dialog = null;
        magneticField = null;
        compassListener = null;
        pendingActions = null;
        gpsDialog = null;

        // All content views are removed so that no view keeps a reference to this activity.
        ViewGroup group = (ViewGroup) findViewById(android.R.id.content);

        while (group.getChildCount() > 0) {
            group.removeViewAt(0);
        }

        unbindDownloadService();
        downloadService = null;

        System.gc();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        //check if it came from mouse
        if((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_SCROLL:

                    // A negative vertical scroll zooms out by a factor of 1.2, and any other value
                    // zooms in. Only scroll events are consumed here; other pointer events go to
                    // super.
                    if(event.getAxisValue(MotionEvent.AXIS_VSCROLL)<0)
                    {
                        mapPosition.zoom = GeoUtils.clampToResolution(mapPosition.zoom*1.2);

                        setMapCenter(mapPosition.centerX, mapPosition.centerY, mapPosition.zoom, mapPosition.rotation);
                    }
                    else
                    {
                        mapPosition.zoom = GeoUtils.clampToResolution(mapPosition.zoom/1.2);

                        setMapCenter(mapPosition.centerX, mapPosition.centerY, mapPosition.zoom, mapPosition.rotation);
                    }

                    return true;
            }
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        final double step = 1.2;
        final double keyTilt = 0.5;

        glView.onUserMoved(false);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            case KeyEvent.KEYCODE_BUTTON_5:
            case KeyEvent.KEYCODE_BUTTON_9:

                mapPosition.zoom = GeoUtils.clampToResolution(mapPosition.zoom * step);

                // Altitude follows manual zoom only while tracking is off.
                if (MapControls.LockState.Off == trackingMode) {
                    altitude = mapPosition.zoom;
                }

                setMapCenter(mapPosition.centerX, mapPosition.centerY,
                        mapPosition.zoom, mapPosition.rotation);
                handled = true;
                break;

            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_NUMPAD_EQUALS:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
            case KeyEvent.KEYCODE_BUTTON_6:
            case KeyEvent.KEYCODE_BUTTON_10:

                mapPosition.zoom = GeoUtils.clampToResolution(
                        mapPosition.zoom / step);

                if (MapControls.LockState.Off == trackingMode) {
                    altitude = mapPosition.zoom;
                }

                setMapCenter(mapPosition.centerX,
                        mapPosition.centerY, mapPosition.zoom,
                        mapPosition.rotation);
                handled = true;
                break;

            case KeyEvent.KEYCODE_CTRL_LEFT:
                onControlKey();
                handled = true;
                break;

            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_DPAD_CENTER:

                // Only the switch to tracking counts as handled
                if (MapControls.LockState.Off != trackingMode) {
                    // A pending hold on slot 1 is cleared and the location is refreshed. The
                    // tracking state cycles only when no hold is pending.
                    if (pendingActions.getRemaining(1) > 0) {
                        pendingActions.clear(1);

                        refreshLocation();
                    } else {
                        cycleLocationState();
                    }
                } else {
                    requestGpsState(GpsButtonState.Tracking);
                    handled = true;
                }

                break;

            case KeyEvent.KEYCODE_B: {
                // This sets the finest key zoom for the screen density. At 160 dpi it gives 480 /
                // 160 * 0.5 = 1.5. The zoom changes only when the current zoom is coarser.
                double limit = 480d / dpi * keyTilt;

                if (limit < mapPosition.zoom) {
                    mapPosition.zoom = GeoUtils.clampToResolution(limit);

                    if (MapControls.LockState.Off == trackingMode) {
                        altitude = mapPosition.zoom;
                    }

                    setMapCenter(mapPosition.centerX,
                            mapPosition.centerY, mapPosition.zoom,
                            mapPosition.rotation);
                }
                handled = true;

                break;
            }
            case KeyEvent.KEYCODE_A: {
                // This sets the coarsest key zoom. At 160 dpi it gives 480 / 160 * 15 = 45. The
                // zoom changes only when the current zoom is finer.
                double limit = 480d / dpi * 15d;

                if (limit > mapPosition.zoom) {
                    mapPosition.zoom = GeoUtils.clampToResolution(limit);

                    if (MapControls.LockState.Off == trackingMode) {
                        altitude = mapPosition.zoom;
                    }

                    setMapCenter(mapPosition.centerX,
                            mapPosition.centerY, mapPosition.zoom,
                            mapPosition.rotation);
                }
                handled = true;

                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP:
                stopAutoFollow();
                requestGpsState(GpsButtonState.Inactive);

                // Panning moves one icon size per press, scaled by keyStepScale, which onKeyUp
                // resets to 1.
                panByPixels(0d, -iconSize*keyStepScale);
                handled = true;

                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                stopAutoFollow();
                requestGpsState(GpsButtonState.Inactive);

                panByPixels(0d, iconSize*keyStepScale);
                handled = true;

                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                stopAutoFollow();
                requestGpsState(GpsButtonState.Inactive);

                panByPixels(-iconSize*keyStepScale, 0d);
                handled = true;

                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stopAutoFollow();
                requestGpsState(GpsButtonState.Inactive);

                panByPixels(iconSize*keyStepScale, 0d);
                handled = true;

                break;

            case KeyEvent.KEYCODE_D:

                // On and Off both switch to key lock, and key lock returns to Off.
                switch (trackingMode)
                {
                    case On:
                    case Off:

                        trackingMode = MapControls.LockState.Keys;

                        break;

                    case Keys:

                        trackingMode = MapControls.LockState.Off;
                        break;
                }

                applyLockState();
                handled = true;

                break;
        }

        if (handled) {

            // Any handled key while tracking places a hold on slot 1. Touches place a shorter one.
            if (MapControls.LockState.Off != trackingMode) {
                pendingActions.hold(1, 6);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyStepScale = 1d;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == IdRes.S) {
            if (multisampleMode == MultisampleMode.MultisampleOff) {
                // The GL view takes multisampling only at construction, so the toggle reloads the
                // map for it to apply.
                multisampleMode = MultisampleMode.MultisampleOn;
                item.setChecked(true);
            } else {
                multisampleMode = MultisampleMode.MultisampleOff;
                item.setChecked(false);
            }
            reloadMap();
            return true;
        } else if (item.getItemId() == IdRes.U) {
            showCoordinateInputDialog();
            return true;
        } else if (item.getItemId() == IdRes.O) {
            openWebsite();
            return true;
        } else if (item.getItemId() == IdRes.I) {
            autoCenter2 = !autoCenter2;
            glView.setFeatureJ(!autoCenter2);

            closeOptionsMenu();
            glView.resetMap();
            return true;
        } else if (item.getItemId() == IdRes.L) {
            showScale = !showScale;
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == IdRes.W) {
            showSnowmobileRoutes = !showSnowmobileRoutes;

            closeOptionsMenu();
            glView.setFeatureA(!showSnowmobileRoutes);
            initOverlays();
            return true;
        } else if (item.getItemId() == IdRes.T) {
            showPropertyData = !showPropertyData;

            closeOptionsMenu();
            glView.setFeatureI(!showPropertyData);
            initOverlays();
            return true;
        } else if (item.getItemId() == IdRes.J) {
            dirty2 = !dirty2;
            glView.setFeatureC(!dirty2);
            closeOptionsMenu();
            initOverlays();

            return true;
        } else if (item.getItemId() == IdRes.K) {
            loading = !loading;
            glView.setFeatureD(!loading);
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == IdRes.M) {
            showFieldData = !showFieldData;
            glView.setFeatureH(!showFieldData);
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == IdRes.N) {
            showGameData = !showGameData;
            glView.setFeatureF(!showGameData);
            closeOptionsMenu();
            glView.resetMap();
            return true;
        } else if (item.getItemId() == IdRes.R) {
            nightMode = !nightMode;
            glView.setFeatureB(!nightMode);
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == IdRes.V) {
            showSmallGameData = !showSmallGameData;
            glView.setFeatureG(!showSmallGameData);
            closeOptionsMenu();
            glView.resetMap();
            return true;
        } else if (item.getItemId() == IdRes.Q) {
            showLatLonInputDialog();
            return true;
        }else if (item.getItemId() == IdRes.P) {
            showTextCoordinateDialog();
            return true;
        }else if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            return super.onOptionsItemSelected(item);
        }

        // Above M, unmatched items are not passed to super.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        infoView.pause();
        pendingActions.pause();

        saveSettings();

        cancelLongPress();

        compassListener.unregister();

        if (null != getGpsService()) {
            getGpsService().unregisterListener();
        }

        glView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {

                // Granted location permissions need no further action here
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissions[i].hashCode();
                    }
                }

                break;
            }
            case 1231: {

                boolean handled = false;

                for (int i = 0; i < permissions.length; i++) {

                    // Export starts only when write storage was granted. Otherwise the permission
                    // is requested again with the same code.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            handled = true;

                            new GpxExportTask().execute();
                        }
                    }

                }

                if (!handled) {
                    askPermission(getString(StringResIds.J0), Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideSystemUi();

        glView.onResume();

        infoView.setMapScale(mapPosition.zoom);

        updateCompassRotation();

        // The GPS listener is registered only when a service is bound and GPS has not been
        // reported missing.
        if (null != getGpsService() && gpsState != GpsButtonState.NoGPS) {
            getGpsService().registerListener(this);
        }

        compassListener.start();
        startLongPressTimer();

        pendingActions.resume();

        DisplayMetrics activity = glView.getMetrics();

        // Density and icon size are refreshed on every resume. For example, a 1080 x 1920 screen
        // gives an icon size of 1080 / 30 = 36 pixels. Until the first resume the defaults of 160
        // and 50 apply.
        dpi = activity.densityDpi;
        iconSize = Math.min(activity.heightPixels, activity.widthPixels) / 30;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the presence of this object matters to onCreate; its flag is never read there.
        final FlagHolder fh = new FlagHolder();
        fh.enabled = false;
        return fh;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In key lock mode every touch is swallowed before reaching any detector.
        if (MapControls.LockState.Keys == trackingMode) {
            return true;
        } else if (MapControls.LockState.Off != trackingMode) {
            pendingActions.hold(1, 3);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                glView.onUserMoved(false);
                dirty = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // dirty is cleared only when the last pointer lifts.
                if (event.getPointerCount() == 1) {
                    dirty = false;
                }
                break;
        }

        gpsLocator.onTouchEvent(event);

        // Single-finger moves skip the scale detector. All other events go to both detectors.
        if (!(event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() <= 1)) {
            scaleDetector.onTouchEvent(event);
        }

        gestureDetector.handleTouchEvent(event);
        // Always returns false, even though the detectors above received the event.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            hideSystemUi();

            // The system UI is hidden now and again after 500 ms.
            handler.postDelayed(hideUiRunnable, 500);
        }
    }

    @Override
    public void openOptionsMenu() {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            Configuration config = getResources().getConfiguration();
            int originalScreenLayout = config.screenLayout;

            // Show the menu as on a large screen when the screen is larger
            if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // The size bits are forced to LARGE only while super opens the menu, then
                // restored. The shared configuration object is left as it was.
                config.screenLayout = originalScreenLayout & ~Configuration.SCREENLAYOUT_SIZE_XLARGE
                        | Configuration.SCREENLAYOUT_SIZE_LARGE;
                super.openOptionsMenu();
                config.screenLayout = originalScreenLayout;
            } else {
                super.openOptionsMenu();
            }
        } else{
            // The context menu is anchored at the centre of the settings button.
            int centerX = infoView.getSettingsButton().getWidth() / 2;
            int centerY = infoView.getSettingsButton().getHeight() / 2;
            infoView.getSettingsButton().showContextMenu(centerX, centerY);
        }
    }
}
