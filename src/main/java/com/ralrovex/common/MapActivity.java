package com.ralrovex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MapActivity extends Activity implements GpsListener, DialogHost, RalrovexDownloadService.DownloadListener {

    public static GeoUtils.Point2 ORIGIN=new GeoUtils.Point2(0,0);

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

        /**
         * Returns null for any code outside -1 to 4.
         */
        public static MapMode fromCode(int value) {
            switch (value) {
                case -1:
                    return MapModeNotDefined;
                case 0:
                    return MapModeNormal;
                case 1:
                    return MapModeNight;
                case 2:
                    return MapModeCity;
                case 3:
                    return MapModeSea;
                case 4:
                    return MapModeTerrain;
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MapFontSize{
        MapFontSizeNotDefined(-1),
        MapFontSizeNormal(0),
        MapFontSizeLarge(1),
        MapFontSizeHuge(2);
        private final int value;

        private MapFontSize(int value) {
            this.value = value;
        }

        /**
         * Returns null for any code outside -1 to 2.
         */
        public static MapFontSize fromCode(int value) {
            switch (value) {
                case -1:
                    return MapFontSizeNotDefined;
                case 0:
                    return MapFontSizeNormal;
                case 1:
                    return MapFontSizeLarge;
                case 2:
                    return MapFontSizeHuge;
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    // surface
    protected MapControls infoView;
    protected MapGLView glView;

    // state
    protected String label = "";
    protected int appVersion = 0;
    protected volatile double altitude = 1150;
    protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848.0, 6980270.0, altitude, 0);
    protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
    protected MapFontSize fontSize =MapFontSize.MapFontSizeNormal;
    protected MapMode mapMode =MapMode.MapModeNormal;
    protected MapMode activeMapMode =mapMode;
    protected boolean autoCenter = false;
    protected CogInterval cogInterval = CogInterval.Zero;
    protected float offsetX = 0;
    protected float offsetY = 0;
    protected boolean showSnowmobileRoutes = false;
    protected boolean loading = false;
    protected boolean magneticField = false;
    protected boolean showSmallGameData = false;
    protected String feedbackName = "";
    protected String feedbackEmail = "";
    protected String feedbackPhone = "";
    protected RouteEngine gpsLocator;
    protected LocationHolder lastFix;
    boolean followEnabled = false;
    boolean busy = false;
    protected boolean hasAgreed = false;
    protected DialogHost.GpsButtonState gpsState = DialogHost.GpsButtonState.NoGPS;

    protected ActivityStates dialogManager = new ActivityStates();
    protected PoiSearchDialog searchDialog = new PoiSearchDialog();

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            handleServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handleServiceDisconnected(name);
        }
    };

    // gestures
    GestureDetector gestureDetector;

    // gps
    protected RouteController gpsListener = null;
    RouteEditor idleTimer;

    // interface
    Dialog dialog;
    protected GpsDialog gpsDialog;
    GeoUtils.Point2 gpsPosition = null;
    protected long lastTraceTime = -1;
    public boolean active = false;
    private Handler handler = new Handler();
    int loadingCount = 0;
    private int counter = 0;
    WeakReference<ShapeLoadTask> shapeLoadTask = new WeakReference<>(null);
    private boolean destroyed = false;
    public final boolean featureEnabled;


    class GestureHandler extends MapScrollListener {

        @Override
        public void onTapDown(MotionEvent e) {
            showTouchMenu(e, trackingMode);
        }

        @Override
        public void onTapUp(MotionEvent e) {
            onTouchRelease(e, trackingMode);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event of a fling can be null; the fling is then reported as handled and
            // not passed on.
            if (null == e1) return true;
            return MapActivity.this.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Builds and shows the feedback dialog for a map point. Contact fields are prefilled only when
     * a non-empty value was kept from an earlier send.
     */
    public void showEditPointDialog(final GeoUtils.Point2 point) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.asActivity().getLayoutInflater();
        View v = inflater.inflate(LayoutRes.feedbackDialog, null);

        TextView txtName = (EditText) v.findViewById(IdRes.feedbackName);
        if (!feedbackName.isEmpty()) txtName.setText(feedbackName);
        TextView txtPhone = (EditText) v.findViewById(IdRes.feedbackEmail);
        if (!feedbackEmail.isEmpty()) txtPhone.setText(feedbackEmail);
        TextView txtEMail = (EditText) v.findViewById(IdRes.feedbackPhone);
        if (!feedbackPhone.isEmpty()) txtEMail.setText(feedbackPhone);
        final EditText customField = (EditText) v.findViewById(IdRes.feedbackCustomType);
        customField.setVisibility(View.GONE);
        Spinner menuSpinner=(Spinner) v.findViewById(IdRes.feedbackType);
        // the last spinner entry lets the user type a custom value
        menuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (parentView.getAdapter().getCount() - 1 == position) {
                    customField.setVisibility(View.VISIBLE);
                } else {
                    customField.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        builder.setView(v);
        builder.setTitle(StringResIds.feedbackTitle);

        // Values are read back from the shown dialog on send, not from the views captured above.
        builder.setCancelable(true)
                .setNegativeButton(StringResIds.cancel,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(StringResIds.send,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface returned, int id) {
                                Dialog receiver = (Dialog) returned;
                                TextView txtName = (EditText) receiver.findViewById(IdRes.feedbackName);
                                TextView txtPhone = (EditText) receiver.findViewById(IdRes.feedbackEmail);
                                TextView txtEMail = (EditText) receiver.findViewById(IdRes.feedbackPhone);
                                feedbackName = txtName.getText().toString();
                                feedbackEmail = txtPhone.getText().toString();
                                feedbackPhone = txtEMail.getText().toString();
                                GeoUtils.Feedback poi = new GeoUtils.Feedback();
                                poi.sentDate = new Date();
                                Spinner menuSpinner=(Spinner) receiver.findViewById(IdRes.feedbackType);
                                // If the last spinner entry is selected, the typed text becomes
                                // the feature name; otherwise the selected item's text is used.
                                if (menuSpinner.getAdapter().getCount() - 1 == menuSpinner.getSelectedItemPosition()) {
                                    EditText customField = (EditText) receiver.findViewById(IdRes.feedbackCustomType);
                                    poi.featureName = customField.getText().toString();
                                } else {
                                    EditText customField = (EditText) receiver.findViewById(IdRes.feedbackCustomType);
                                    poi.featureName = menuSpinner.getSelectedItem().toString();
                                }
                                TextView txtDescription = (EditText) receiver.findViewById(IdRes.feedbackDescription);
                                poi.description = txtDescription.getText().toString();
                                menuSpinner = (Spinner) receiver.findViewById(IdRes.feedbackReason);
                                poi.reason = menuSpinner.getSelectedItem().toString();
                                // A new point is built from easting and northing, so the feedback
                                // does not hold the caller's point object.
                                poi.location   = new GeoUtils.Point2(point.easting, point.northing);
                                poi.contactName = feedbackName;
                                poi.contactEmail = feedbackEmail;
                                poi.contactPhone = feedbackPhone;
                                // The fields above are stored back into the activity, so the next
                                // dialog opens with them prefilled.
                                getGpsService().addRoutePoint(poi);
                                returned.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        dialogManager.showDialog(alert);
    }

    /**
     * Applies a GPS button state only if allowed. Tracking is always passed on. Inactive is
     * refused while the state is NoGPS. NoGPS is refused while recording is On or isReady() is
     * true. Returns false when refused.
     */
    protected boolean requestGpsState(DialogHost.GpsButtonState newState) {
        switch(newState) {
            case Tracking:
                return setGpsState(newState);
            case Inactive:
                if(gpsState != DialogHost.GpsButtonState.NoGPS) {
                    return setGpsState(newState);
                }
                return false;
            case NoGPS:
                if(getMapFixStatus() == MapControls.RecordingState.On || isReady()) {
                    return false;
                }
                return setGpsState(newState);
        }
        return false;
    }

    /**
     * Handles a tap in tracking mode. Only a tap passing the radius-30 test against ORIGIN, with a
     * GPS state other than NoGPS, is consumed.
     */
    public boolean onTrackingTouch(MotionEvent event) {
        boolean processed=false;
        GeoUtils.Vector2f p = eventToPixel(event);
        double targetZoom = mapPosition.zoom;
        // target zoom
        if (DialogHost.GpsButtonState.NoGPS != gpsState && isPointWithinRadius(p.componentX, p.componentY, 30, ORIGIN)) {
            // Zooms below 4.1 are divided by 4, e.g. 2.0 becomes 0.5; any larger zoom jumps
            // straight to 4.0, e.g. 8.0 becomes 4.0. The result is then clamped.
            targetZoom = targetZoom < 4.1 ? targetZoom / 4.0 : 4.0;
            targetZoom = GeoUtils.clampToResolution(targetZoom);
            requestGpsState(DialogHost.GpsButtonState.Tracking);
            glView.animateToLocation(1000L, targetZoom, mapPosition.rotation, ORIGIN.easting, ORIGIN.northing, 1.0f);
            processed=true;
        }
        return processed;
    }

    protected void showExitPrompt(boolean fullExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(StringResIds.exitPromptTitle);
        if (fullExit) {
            builder.setMessage(StringResIds.exitPromptMessage);
        } else {
            builder.setMessage(StringResIds.exitPromptMessage);
        }
        builder.setCancelable(false)
                .setPositiveButton(getString(StringResIds.exitPromptButton), new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface returned, int id) {
                        if (fullExit) {
                            onBackPressed();
                        } else {
                            returned.dismiss();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        dialogManager.showDialog(alert);
    }

    /**
     * Shows the long-press menu. If buildTouchMenu returns true, no dialog is shown.
     */
    public void showTouchMenu(final MotionEvent event, final MapControls.LockState lockState) {
        final ArrayList<Pair<Integer, String>> items = new ArrayList<Pair<Integer, String>>();
        if (buildTouchMenu(event, lockState, items)) {
            return;
        }
        String[] strings = new String[items.size()];
        for (int i = 0, len = items.size(); i < len; ++i) {
            strings[i] = items.get(i).second;
        }
        ArrayAdapter<String> choices = new ArrayAdapter<String>(this, LayoutRes.menuListItem, strings);
        AlertDialog.Builder dislogBuilder = new AlertDialog.Builder(this);
        dislogBuilder.setTitle(StringResIds.touchMenuTitle);
        dislogBuilder.setAdapter(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clicked row index maps back to the action code of the same entry in items,
                // so strings and items must stay in the same order.
                handleMenuAction(event, lockState, items.get(which).first);
            }
        });
        AlertDialog viewAll = dislogBuilder.create();
        viewAll.show();
    }

    public void askPermission(String title, final String permission, final int ret) {
        // The explanation dialog is shown only when k.c_2.g returns true for this permission;
        // otherwise nothing happens.
        if (k.c_2.g(this, permission)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(true);
            adb.setTitle(StringResIds.permissionTitle);
            adb.setMessage(title);
            adb.setPositiveButton(StringResIds.permissionAllow,  new DialogInterface.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ensurePermission(permission, ret);
                    dialog.cancel();
                }
            });
            adb.setNegativeButton(StringResIds.permissionDeny, new DialogInterface.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLayers();
                    dialog.cancel();
                }
            });
            AlertDialog adbShow = (AlertDialog)adb.create();
            adbShow.show();
        }
    }

    /**
     * Fills items with the touch menu entries and returns true to suppress the menu; this version
     * always returns false. Send feedback is always first. A tap near ORIGIN offers only the
     * GPS-location save. Routing entries need a previous fix, and each router is offered only when
     * available.
     */
    protected boolean buildTouchMenu(final MotionEvent event, final MapControls.LockState lockState, ArrayList<Pair<Integer, String>> items) {
        gpsPosition = ORIGIN;
        GeoUtils.Vector2f p = eventToPixel(event);
        items.add(new Pair<Integer, String>(MenuAction.MENU_SEND_FEEDBACK.code, getString(StringResIds.menuSendFeedback)));
        if (isPointWithinRadius(p.componentX, p.componentY, 30, ORIGIN)) {
            // tracking position
            items.add(new Pair<Integer, String>(MenuAction.MENU_SAVE_GPS_LOCATION.code, getString(StringResIds.menuSaveGpsLocation)));
        } else {
            items.add(new Pair<Integer, String>(MenuAction.MENU_SAVE_LOCATION.code, getString(StringResIds.menuSaveLocation)));
            if (null != lastFix) {
                prepareRouting();
                if (NativeCache.isRoutingAvailable(NativeCache.ROUTING_ROAD)) {
                    items.add(new Pair<Integer, String>(MenuAction.MENU_CALC_ROAD_FASTEST.code, getString(StringResIds.menuCalcRoadFastest)));
                }
                if (NativeCache.isRoutingAvailable(NativeCache.ROUTING_SEA)) {
                    items.add(new Pair<Integer, String>(MenuAction.MENU_CALC_SEA.code, getString(StringResIds.menuCalcSea)));
                }
                if (showSnowmobileRoutes && NativeCache.isRoutingAvailable(NativeCache.ROUTING_SNOWMOBILE)) {
                    items.add(new Pair<Integer, String>(MenuAction.MENU_CALC_SNOWMOBILE.code, getString(StringResIds.menuCalcSnowmobile)));
                }
                items.add(new Pair<Integer, String>(MenuAction.MENU_CALC_LINE.code, getString(StringResIds.menuCalcLine)));
            }
            items.add(new Pair<Integer, String>(MenuAction.MENU_COPY_TO_PASTEBOARD.code, getString(StringResIds.menuCopyToPasteboard)));
        }
        return false;
    }

    /**
     * The flag is set before the dialog is built, so this dialog appears at most once per activity
     * instance.
     */
    protected void showFirstRunDialog() {
        if(!destroyed) {
            destroyed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringResIds.firstRunTitle);
            builder.setMessage(StringResIds.firstRunMessage);
            builder
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                public void onClick(DialogInterface returned, int id) {
                                    returned.cancel();
                                }
                            })
                    .setNegativeButton(StringResIds.dontShowAgain, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        public void onClick(DialogInterface returned, int id) {
                            counter = appVersion;
                            returned.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            dialogManager.showDialog(alert);
        }
    }

    protected void showProgressDialog() {
        gpsDialog = new GpsDialog(this, hasAgreed);
        gpsDialog.show();
    }

    /**
     * Always returns false, so the drag is never reported as consumed.
     */
    public boolean onMapDrag(MotionEvent event) {
        boolean processed=false;
        GeoUtils.Vector2f p = eventToPixel(event);
        gpsLocator.handleDrag(p.componentX, p.componentY);
        return processed;
    }

    /**
     * The binder is assumed to be the GPS service's LocalBinder; any other binder throws
     * ClassCastException. The offset is reset to 0, 0 before recording is toggled.
     */
    public void handleServiceConnected(ComponentName className, IBinder service) {
        RalrovexGPSService.LocalBinder binder = (RalrovexGPSService.LocalBinder) service;
        setGpsService(binder.getService());
        getGpsService().setOffset(0, 0);
        toggleRecording();
    }

    /**
     * The controller is dropped after clearing, so the next showMarker creates a new one.
     */
    protected void clearRoute() {
        infoView.showRouteInfo(null, null, false);
        if (null != gpsListener) {
            gpsListener.clearRoute();
            gpsListener = null;
        }
    }

    /**
     * Only ids 0 and 1 are handled and return true. Work is posted to the UI thread and skipped if
     * the activity is already finishing or destroyed when it runs.
     */
    public boolean runMenuAction(int id) {
        boolean processed=false;
        if ( id == 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isDestroyed() && !isFinishing()) {
                        checkLocationTimeout();
                    }
                }
            });
            processed=true;
        } else if (id == 1) {
            // gpsprocessing
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isDestroyed() && !isFinishing()) {
                        refreshLocation();
                    }
                }
            });
            processed=true;
        }
        return processed;
    }

    /**
     * Compares with activeMapMode, not the user's mapMode, so night mode can replace the shown
     * style without losing the user's choice. Returns true only when the style file was reloaded.
     */
    public boolean setMapMode(final MapMode newMode) {
        boolean processed = false;
        if (newMode != activeMapMode) {
            activeMapMode = newMode;
            gpsLocator.setNightMode(MapMode.MapModeNight == newMode);
            glView.setNightMode(MapMode.MapModeNight == activeMapMode);
            String file = getModeName(activeMapMode);
            glView.loadFile(file);
            processed = true;
        }
        return processed;
    }

    /**
     * Switches between drawing and normal gestures. Ending a drawing with one point opens the
     * add-point dialog at its inverse-projected coordinates. With more points it saves a polygon
     * if closed, otherwise a route.
     */
    @Override
    public void toggleDrawing() {
        if (busy) {
            busy = false;
            if (idleTimer.points.size() == 1) {
                // display point
                double[] v = {idleTimer.points.get(0).easting, idleTimer.points.get(0).northing};
                GeoUtils.inverseProjectInPlace(v, 0);
                showAddPointDialog(v[0], v[1]);
            } else if (idleTimer.points.size() > 1) {
                if (idleTimer.isClosed()) {
                    addPolygon(idleTimer);
                } else {
                    addRoute(idleTimer);
                }
                // A fresh editor replaces the one just handed on, so the clear() below empties the
                // new editor rather than the saved shape.
                idleTimer = new RouteEditor(0);
            }
            idleTimer.clear();
            infoView.setStateDrawing(false);
            gestureDetector = new GestureDetector(this, new GestureHandler());
            gestureDetector.setTouchListener(new MapTouchListener());
        } else {
            busy = true;
            idleTimer.clear();
            infoView.setStateDrawing(true);
            gestureDetector = new GestureDetector(this, new PointEditGestureListener());
        }
    }

    void resetTrackingState() {
        if(getGpsService() != null) {
            getGpsService().resetTrack();
        }
    }

    /**
     * A fix with positive speed that is older than 5000 ms is treated as stationary. The
     * long-press timer is restarted even when there is no fix.
     */
    public void checkLocationTimeout() {
        if (null != lastFix) {
            applyAutoNightMode();
            if (0 < lastFix.speed) {
                if (5000 < System.currentTimeMillis() - lastFix.getTime()) {
                    // 5s timeout
                    lastFix.speed = 0;
                    resetHeadingSamples();
                    updateMapCenter();
                }
            }
        }
        startLongPressTimer();
    }

    /**
     * Empty point arrays are sent for shape ids 0 and 1 on the GL thread, then a render is
     * requested. Nothing is queued before the view is ready.
     */
    void redrawMap() {
        final float[] buffer = new float[0];
        if(glView.isReady()) {
            glView.queueEvent(new Runnable() {
                public void run() {
                    NativeCache.setShapePoints(0L, buffer);
                    NativeCache.setShapePoints(1L, buffer);
                    glView.requestRender();
                }
            });
        }
    }

    /**
     * Settings are saved before recreate() restarts the activity.
     */
    protected void reloadMap() {
        saveSettings();
        this.recreate();
    }

    /**
     * okCancel true opens the record dialog with the current track, whether On or Pause. Otherwise
     * On pauses, and Pause resumes only if Tracking is granted. Without a connected service
     * nothing changes.
     */
    @Override
    public void applyRecordingState(boolean okCancel) {
        switch (getMapFixStatus()) {
            case On:
                if(getGpsService() != null) {
                    if (okCancel) {
                        showRecordDialog(getGpsService().getTrackPoints());
                    } else {
                        getGpsService().pauseRecording();
                        infoView.setStateRecording(MapControls.RecordingState.Pause);
                    }
                }
                break;
            case Pause:
                if(getGpsService() != null) {
                    if (okCancel) {
                        showRecordDialog(getGpsService().getTrackPoints());
                    } else {
                        if (requestGpsState(DialogHost.GpsButtonState.Tracking)) {
                            getGpsService().resumeRecording();
                            infoView.setStateRecording(MapControls.RecordingState.On);
                        }
                    }
                }
                break;
            case Off:
                if(getGpsService() != null && requestGpsState(DialogHost.GpsButtonState.Tracking)) {
                    getGpsService().startRecording();
                    infoView.setStateRecording(MapControls.RecordingState.On);
                }
                break;
        }
    }

    /**
     * Spinner positions are taken directly from the enum codes, so the font and map-mode entries
     * must be listed in code order starting at 0.
     */
    protected void populateSettings(View v) {
        int selection = 0;
        Spinner fontSpinner=(Spinner) v.findViewById(IdRes.fontSize);
        fontSpinner.setSelection(fontSize.getValue());
        selection = 0;
        Spinner mapSpinner=(Spinner) v.findViewById(IdRes.mapMode);
        mapSpinner.setSelection(mapMode.getValue());
        EditText editOffsetY = (EditText) v.findViewById(IdRes.offsetY);
        EditText editOffsetX = (EditText) v.findViewById(IdRes.offsetX);
        Spinner cogSpinner = (Spinner) v.findViewById(IdRes.cogInterval);
        Switch autoCentreSwitch = (Switch) v.findViewById(IdRes.autoCenter);
        autoCentreSwitch.setChecked(autoCenter);
        if(isOffsetSupported()) {
            // Only positive offsets are written; zero or negative leaves the field empty.
            if (0 < offsetX) editOffsetX.setText("" + offsetX);
            if (0 < offsetY) editOffsetY.setText("" + offsetY);
            // Maps each interval to its spinner position 0 to 7; this order must match the spinner
            // entries.
            switch (cogInterval) {
                case Zero: {
                    selection = 0;
                }
                break;
                case Half: {
                    selection = 1;
                }
                break;
                case One: {
                    selection = 2;
                }
                break;
                case Two: {
                    selection = 3;
                }
                break;
                case Three: {
                    selection = 4;
                }
                break;
                case Six: {
                    selection = 5;
                }
                break;
                case Fiftheen: {
                    selection = 6;
                }
                break;
                case Thirty: {
                    selection = 7;
                }
            }
            cogSpinner.setSelection(selection);
        } else {
            LinearLayout offsetLayout = (LinearLayout) v.findViewById(IdRes.offsetLayout);
            offsetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any lock other than Off fixes the orientation and requests tracking. Off switches the map to
     * compass location before the state is pushed to the view.
     */
    protected void applyLockState() {
        infoView.setStateLock(trackingMode);
        if (MapControls.LockState.Off != trackingMode) {
            setScreenOrientation(true);
            requestGpsState(DialogHost.GpsButtonState.Tracking);
        } else {
            mapPosition.mode = MapGLView.MapMode.CompassLocation;
            cycleLocationState();
            glView.setOwnLocationMapState(mapPosition);
            setScreenOrientation(false);
        }
        requestMapRedraw();
    }

    /**
     * While locked, a volume key press swaps the On and Keys locks. The event is always passed on
     * to the default dispatch, never consumed here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code=event.getKeyCode();
        int action=event.getAction();
        if (MapControls.LockState.Off != trackingMode) {
            if (KeyEvent.KEYCODE_VOLUME_DOWN == code || KeyEvent.KEYCODE_VOLUME_UP == code) {
                if (AppStartup.isVolumeKeyPress(code, action)) {
                    switch (trackingMode) {
                        case On:
                            trackingMode = MapControls.LockState.Keys;
                            break;
                        case Keys:
                            trackingMode = MapControls.LockState.On;
                            break;
                    }
                    applyLockState();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Creates the route controller on first use. Drawn routes get their info before the update
     * with empty text; other routes get the in-progress text after the update.
     */
    @Override
    public void showMarker(GeoUtils.Point2 newPos, String name, RouteType route) {
        if (null == gpsListener) {
            gpsListener = new RouteController(1L, ORIGIN, newPos);
        }
        if (RouteType.Drawn == route) {
            infoView.showRouteInfo(name, "", false);
        }
        gpsListener.update(ORIGIN, newPos, -600.0F, route);
        if (RouteType.Drawn != route) {
            infoView.showRouteInfo(name, getString(StringResIds.routeInProgress), false);
        }
    }

    /**
     * If building the first line throws, it is left out and only the three degree formats are
     * shown.
     */
    protected void showCoordinates(double latitude, double longitude) {
        String msg = "";
        try {
            v0.i_2 position = new v0.i_2(longitude, latitude);
            msg = position.toString() + "\n";
        } catch (Exception e) {
        }
        msg = "N " + GeoUtils.formatDecimalDegrees(latitude) + "  E " + GeoUtils.formatDecimalDegrees(longitude) + "\n N " + GeoUtils.formatDegreesMinutes(latitude) + "  E " + GeoUtils.formatDegreesMinutes(longitude) + "\n N " + GeoUtils.formatDms(latitude) + "  E " + GeoUtils.formatDms(longitude) + "\n" + msg;
        showMessage(msg);
    }

    /**
     * A new ShapeLoadTask is started on every call. Recording On or Pause refreshes the GPS
     * position; otherwise the route overlay is redrawn.
     */
    protected void pauseOverlays() {
        if (null != idleTimer && busy) {
            idleTimer.redraw();
        }
        if (null != gpsListener) {
            gpsListener.refreshDisplay();
        }

        if (getMapFixStatus() == MapControls.RecordingState.On || getMapFixStatus() == MapControls.RecordingState.Pause) {
            updateGpsPosition();
        } else {
            updateRouteOverlay();
        }
        ShapeLoadTask t = new ShapeLoadTask(this);
        t.execute();
    }

    /**
     * Returns true only if the shown style actually changed.
     */
    public boolean applyAutoNightMode() {
        boolean processed = false;
        if (isNightModeActive()) {
            processed = setMapMode(MapMode.MapModeNight);
        } else {
            processed = setMapMode(mapMode);
        }
        return processed;
    }

    /**
     * The reference is cleared after the callback, so later calls do nothing.
     */
    protected void dismissGpsDialog(boolean complete) {
        if (gpsDialog != null) {
            gpsDialog.dismiss();
            onGpsDialogDismissed(complete);
            gpsDialog = null;
        }
    }

    /**
     * loadingCount grows by one on each call, even if the dialog is already showing. Nothing
     * happens while finishing.
     */
    @Override
    public void onStartLoading() {
        if (!isFinishing()) {
            createLoadingDialog();
            Dialog current = dialog;
            if (current != null && !current.isShowing()) {
                dialog.show();
            }
            loadingCount++;
        }
    }

    /**
     * Builds the feature store off the UI thread. A failure is logged and reported as FALSE, which
     * skips onTrackLoaded. The dialog is released on both completion and cancellation.
     */
    private class LoadMapTask extends AsyncTask<Void, Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                mapDataManager = new FeatureStore(MapActivity.this);
            }catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            releaseDialog();
            if(value) {
                onTrackLoaded();
            }
        }
        @Override
        protected void onCancelled(Boolean value) {
            releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the loading dialog is up before work
            // starts.
            onStartLoading();
        }

    }

    /**
     * A null result is ignored. Each item is inserted separately.
     */
    public static class ResultListener extends MapDownloadJsonReader.MapDownloadTask {
        @Override
        public void deliverResult(List<DownloadRepository.DownloadItem> result) {
            if(null != result) {
                MapDatabaseHelper mgr = RalrovexApplication.getDataManager();
                for(DownloadRepository.DownloadItem item : result) {
                    mgr.insertMap(item);
                }
            }
        }
    }

}
