package com.ralrovex.common;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base activity of the map screen: holds the map view, the map state and the
 * settings, and binds to the GPS and download services.
 */
public abstract class Navigation extends Activity implements GpsListener, MapHost, RalrovexDownloadService.DownloadListener {
    public static GeoClass.Point2 ORIGIN = new GeoClass.Point2(0.0, 0.0);

    protected MapControls infoView;
    protected RouteEngine gpsLocator;
    protected MapGLView glView;
    Dialog dialog;

    protected LocationHolder lastFix;

    protected RalrovexDownloadService downloadService;

    public static class ResultListener extends MapDownloadJsonReader.MapDownloadTask {

        @Override
        public void deliverResult(List<DataFiles.DataFile> result) {
            // A null result is ignored. Otherwise every file in it is inserted into the map
            // database.
            if (result != null) {
                MapDatabaseHelper database = RalrovexApplication.getDataManager();
                for (DataFiles.DataFile file : result) {
                    database.insertMap(file);
                }
            }
        }
    }

    public enum MapFontSize {
        MapFontSizeNotDefined(-1),
        MapFontSizeNormal(0),
        MapFontSizeLarge(1),
        MapFontSizeHuge(2);
        private final int value;
        MapFontSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MapFontSize fromCode(int intValue) {
            switch (intValue) {
                case -1:
                    return MapFontSizeNotDefined;
                case 0:
                    return MapFontSizeNotDefined;
                case 1:
                    return MapFontSizeLarge;
                case 2:
                    return MapFontSizeHuge;
            }
            return null;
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
        MapMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MapMode fromCode(int intValue) {
            switch (intValue) {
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
            }
            return null;
        }
    }

    protected String label = "";
    // Version information for this release
    protected int appVersion = 0;

    protected volatile double altitude = 1150.0;

    protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848,6980270,1150,0.0f);

    protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;

    protected MapMode mapMode;

    protected boolean autoCenter = false;

    public static enum CogInterval {
        NotDefined(-1),Zero(0),Half(30),One(60),Two(120),Three(180),Six(360),Fiftheen(900),Thirty(1800);
        private final int value;
        CogInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike the other fromCode methods, an unknown code falls back to Zero instead of
         * returning null.
         */
        public static CogInterval fromCode(int intValue) {
            switch (intValue) {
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
            return Zero;
        }
    }

    protected CogInterval cogInterval = CogInterval.Zero;

    protected float offsetX = 0.0f;
    protected float offsetY = 0.0f;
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

    protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;

    protected String feedbackName = "";
    protected String feedbackEmail = "";
    protected String feedbackPhone = "";

    protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;

    boolean busy = false;
    protected boolean hasAgreed = false;

    void bindDownloadService() {
        Intent intent = new Intent(this, RalrovexDownloadService.class);
        // The service is started as well as bound, so it can keep running after this activity
        // unbinds.
        if (!RalrovexDownloadService.isServiceRunning(this)) {
            startService(intent);
        }
        // downloadBound records whether the bind succeeded. Only then may unbindService be called,
        // because unbinding a connection that is not bound throws IllegalArgumentException.
        downloadBound = this.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request
     * and returns false; the outcome arrives later in the permission result callback with
     * requestCode.
     */
    public boolean ensurePermission(String permission, int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            result = false;
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }

        return result;
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            handleServiceConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            handleServiceDisconnected(arg0);
        }
    };

    protected MapHost.GpsButtonState gpsState = MapHost.GpsButtonState.NoGPS;

    protected void bindGpsService() {
        Intent intent = new Intent(this, RalrovexGPSService.class);
        // Start and bind to track service
        startService(intent);
        // busy2 holds the bind result for the GPS service connection. BIND_ABOVE_CLIENT ranks the
        // service as more important than this activity.
        busy2 = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }

    GeoClass.Point2 gpsPosition = null;

    public void updateRouteOverlay() {
        RalrovexGPSService service = getGpsService();
        if (service != null && gpsState != GpsButtonState.NoGPS &&
                MapControls.RecordingState.Off == getMapFixStatus()) {
            float[] track2draw = service.getTrackCoordinates();
            // The track is a flat array of easting/northing pairs, so the loop runs over length/2
            // points and reads index i*2 and i*2+1.
            if (track2draw.length > 2) {
                Rect screen = new Rect();
                glView.getLocalVisibleRect(screen);
                // The kept track reaches at most a quarter of the smaller screen side, scaled to
                // map units. For example, a 1080x1920 view gives min(270, 480) = 270, which is
                // then multiplied by getScale().
                int maxDistance = Math.min(screen.width() / 4, screen.height() / 4);
                double lastDistance = 0;
                int goodLength = 0;
                for (int i = 0; i < track2draw.length / 2; i++) {
                    double scaledDistance = maxDistance * getScale();
                    double currentDistance = GeoClass.distance(track2draw[i * 2], track2draw[i * 2 + 1], ORIGIN.easting, ORIGIN.northing);
                    // goodLength is the index of the point being tested, so the copy keeps only
                    // the points before it. It never drops below two.
                    goodLength = Math.max(i, 2);
                    if (currentDistance > scaledDistance) {
                        break;
                    }
                    // Clipping also stops at the first point that is closer to ORIGIN than the one
                    // before it. Only the part of the track that keeps moving outward from ORIGIN
                    // is drawn.
                    if (currentDistance < lastDistance) {
                        break;
                    }
                    lastDistance = currentDistance;
                }
                final float[] clipped = new float[goodLength * 2];
                System.arraycopy(track2draw, 0, clipped, 0, goodLength * 2);
                run: {
                    // When the GL view is not ready the update is dropped, not queued. The next
                    // position update sends the buffers again.
                    if(!glView.isReady()) break run;
                    // Native buffers are only touched on the GL thread through queueEvent. Buffer
                    // 0 gets the clipped track and buffer 1 is emptied in the same event, so no
                    // frame draws one without the other.
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            NativeCache.setBuffer(0L, clipped);
                            NativeCache.setBuffer(1L, new float[0]);
                            glView.requestRender();
                        }});
                }
            }
        }
    }

    boolean downloadBound = false;

    void unbindDownloadService() {
        if (downloadBound) {
            if(downloadService != null) {
                // The listener is removed before unbinding so the service keeps no reference to
                // this activity after the connection is gone.
                downloadService.removeListener(this);
            }
            unbindService(downloadConnection);
            downloadBound = false;
            downloadService = null;
        }
    }

    void showSaveTrackDialog(RouteEditor route, FeatureStore.FeatureType type) {
        // An empty route opens no dialog.
        if(route.points.size() > 0) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();

            final View dialogView = inflater.inflate(R.layout.color_picker_dialog, null);
            final EditText nameInput = (EditText) dialogView.findViewById(R.id.nameInput);
            final ColorPickerView colorPicker = (ColorPickerView) dialogView.findViewById(R.id.colorPicker);

            alert.setView(dialogView);
            nameInput.setText(GeoClass.fileTimestamp());
            nameInput.setSelectAllOnFocus(true);
            alert.setTitle(getString(R.string.titleDialog));

            colorPicker.setColor(GeoClass.packRgb(0x00, 0x00, 0xFF));
            alert.setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The first route point is converted in place, and the save task reads the
                    // result from latLon[0] and latLon[1].
                    double[] latLon = new double[] {route.points.get(0).easting, route.points.get(0).northing};
                    GeoClass.inverseProjectInPlace(latLon, 0);
                    new TrackSaveTask(nameInput.getText().toString(), new Date(), route, colorPicker.getColor(), type, latLon[0], latLon[1]).execute();
                }
            });
            alert.setNegativeButton(getString(R.string.cancelLabel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            final AlertDialog dialog = alert.create();
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String name = s.toString().trim();
                    // A trimmed name of 3 to 32 characters that GeoClass.canEncodeCp1252 accepts
                    // enables OK; anything else disables it.
                    if (name.length() >= 3 && name.length() <= 32 && GeoClass.canEncodeCp1252(name)) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // Set Focus for validation
                    nameInput.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager) asContext().getSystemService(INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(nameInput, 1);
                    // OK is enabled when the dialog is shown. The watcher only runs on edits, so
                    // the prefilled timestamp name is never checked by it.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            });
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dialogManager.show(dialog);
        }
    }

    public void updateGpsPosition() {
        RalrovexGPSService service = getGpsService();
        if (service != null && gpsState != GpsButtonState.NoGPS) {
            final float[] track2draw = service.getTrackCoordinates();
            // While recording, each update adds a drawing point with the current track length. The
            // track sent to buffer 0 here is not clipped.
            if (MapControls.RecordingState.Off != getMapFixStatus()) {
                infoView.addDrawingPoint(getGpsService().getTrackLength(), -1.0);
            }
            run: {
                if(!glView.isReady()) break run;
                glView.queueEvent(new Runnable() {
                    public void run() {
                        NativeCache.setBuffer(0L, track2draw);
                        glView.requestRender();
                    }});
            }
        }
    }

    boolean busy2 = false;

    void unbindGpsService() {
        // Controls are disabled even when the service is not bound.
        infoView.disableControls();
        if (busy2) {
            // Need to make sure to unbind from the service
            if (getGpsService() != null) {
                // The service is told to stop while it is still bound, then the connection is
                // released.
                getGpsService().stop();
            }
            unbindService(serviceConnection);
            busy2 = false;
        }
    }

    void refreshLocation() {
        // The map follows the fix only while tracking is not Off, using altitude as the scale.
        if(MapControls.LockState.Off != this.trackingMode) {
            animateToLocation(altitude);
        }
    }

    public void saveSettings() {
        SharedPreferences settings = getSharedPreferences("ralrovex_settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Doubles are stored as floats. Near 6,980,270 the float step is 0.5, so a centre such as
        // 6980270.3 is read back as 6980270.5.
        editor.putFloat("coord_x", (float) mapPosition.centerX);
        editor.putFloat("coord_y", (float) mapPosition.centerY);
        editor.putFloat("scale0", (float) mapPosition.zoom);
        editor.putFloat("scale1", (float) mapPosition.zoom);
        editor.putFloat("gps_x", (float) ORIGIN.easting);
        editor.putFloat("gps_y", (float) ORIGIN.northing);
        // Each field is written under the key named here, even where field and key names differ.
        // Renaming a key means a value saved under the old key is no longer found under the new
        // one.
        editor.putBoolean("automaticNightMode", autoCenter);

        // Null enum settings are skipped, so any earlier stored value for that key stays in place.
        if (multisampleMode != null) {
            editor.putInt("smoothing", multisampleMode.getValue());
        }
        if (fontSize != null) {
            editor.putInt("fontsize", fontSize.getValue());
        }

        if (mapMode != null) {
            editor.putInt("mapmode", mapMode.getValue());
        }

        if (cogInterval != null) {
            editor.putInt("COGTime", cogInterval.getValue());
        }
        editor.putInt("poiDatabaseUpdatedVersion", zoomLevel);
        editor.putBoolean("hasAgreed", hasAgreed);

        editor.putBoolean("showAreaFill", autoCenter2);
        editor.putBoolean("showPropertyData", showPropertyData);
        editor.putBoolean("showAviamapsDataBorders", loading);
        editor.putBoolean("showAviamapsDataAreas", dirty2);
        editor.putBoolean("showSmallGameData", showSmallGameData);
        editor.putBoolean("showGameData", showGameData);
        editor.putBoolean("showMGRSGrid", nightMode);

        editor.putBoolean("showFieldData", showFieldData);
        editor.putBoolean("showDownloadAreaData", showScale);
        editor.putBoolean("showSnowmobileRoutes", showSnowmobileRoutes);

        editor.putInt("newfeaturesshown", counter);
        editor.putString("feedbackName", feedbackName);
        editor.putString("feedbackEmail", feedbackEmail);
        editor.putString("feedbackPhone", feedbackPhone);
        editor.putFloat("draft", offsetX);
        editor.putFloat("height", offsetY);

        // This hook runs before commit, so anything it puts on the editor is written in the same
        // synchronous commit.
        saveSettings(editor);
        editor.commit();
    }

    @Override
    public void cycleLocationState() {
        if(MapGLView.MapMode.RotatingOwnLocation == this.mapPosition.mode) {
            this.mapPosition.mode = MapGLView.MapMode.CompassLocation;
            glView.setOwnLocationMapState(this.mapPosition);
        } else if(MapGLView.MapMode.CompassLocation == this.mapPosition.mode) {
            this.mapPosition.mode = MapGLView.MapMode.OwnLocation;
            glView.setOwnLocationMapState(this.mapPosition);
            this.mapPosition.rotation  = 0;
        } else if(MapGLView.MapMode.OwnLocation == this.mapPosition.mode) {
            this.mapPosition.mode = MapGLView.MapMode.RotatingOwnLocation;
            glView.setOwnLocationMapState(this.mapPosition);
        }
        this.onLocationUpdate2(lastFix);
    }

    /**
     * Animates the map to the last fix at the given scale. This method requires a valid GPS location in the last fix
     */
    void animateToLocation(double scale) {
        float x = 0;
        float y = 0;
        float heading = 0;
        // In compass and rotating modes the target is shifted a quarter of the screen height along
        // the rotation. For example, a height of 1600 gives 400; at scale 2.0 and rotation 90 the
        // shift is x = 800, y ≈ 0.
        if (this.mapPosition.mode == MapGLView.MapMode.CompassLocation || this.mapPosition.mode == MapGLView.MapMode.RotatingOwnLocation) {
            Rect screen = new Rect();
            glView.getLocalVisibleRect(screen);
            // screen.height() / 4 is integer division, so the fraction is dropped before the value
            // becomes a float.
            final float fourth = screen.height() / 4;
            x = (float) (fourth * scale) * (float) Math.sin(Math.toRadians(this.mapPosition.rotation));
            y = (float) (fourth * scale) * (float) Math.cos(Math.toRadians(this.mapPosition.rotation));
            heading = mapPosition.rotation;
        }
        // The locator is reset before the animation starts, so its earlier state is not applied
        // during the move to the fix.
        gpsLocator.reset();
        glView.animateToLocation(1000L, scale, heading, lastFix.position.easting + x, lastFix.position.northing + y, 1.0f);
    }

    public void saveAppVersion() {
        SharedPreferences settings = getSharedPreferences("ralrovex_settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("appversion", appVersion);
        editor.commit();
    }

    public ArrayList<String> collectExistingFiles(ArrayList<ArrayList<DataFiles.DataFile>> defaultData) {
        ArrayList<String> paths = new ArrayList<String>(defaultData.size());
        for (int i = 0; i< defaultData.size(); i++) {
            ArrayList<DataFiles.DataFile> files = defaultData.get(i);
            for (int j = 0; j < files.size(); j++) {
                DataFiles.DataFile file = files.get(j);
                // resolveFile is given the file's index within its group.
                DataFiles.FileResult result = DataFiles.resolveFile(j, file, this);
                if (result.status != DataFiles.FileResult.FileStatus.Error) {
                    File fi = new File(result.path);
                    // Only a file that exists with exactly the expected size counts. The first
                    // match in each group is taken, so each group adds at most one path and groups
                    // with no match add none.
                    if (fi.exists() && (fi.length() == file.getSize())) {
                        paths.add(result.path);
                        break;
                    }
                }
            }
        }
        return paths;
    }

    public float getFontScale() {
        float fontScale = 1.0f;
        // Normal, NotDefined and null all use the default scale of 1.0.
        if (fontSize == MapFontSize.MapFontSizeLarge) {
            fontScale = 1.3f;
        } else if (fontSize == MapFontSize.MapFontSizeHuge) {
            fontScale = 1.6f;
        }
        return fontScale;
    }

    public void showAddPointDialog(final double lat, final double lon) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.color_picker_dialog, null);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.nameInput);
        final ColorPickerView colorPicker = (ColorPickerView) dialogView.findViewById(R.id.colorPicker);

        alert.setView(dialogView);
        nameInput.setText(GeoClass.fileTimestamp());
        nameInput.setSelectAllOnFocus(true);
        alert.setTitle(getString(R.string.titleDialog));

        colorPicker.setColor(GeoClass.packRgb(0x00, 0x00, 0xFF));
        InputFilter[] filters = nameInput.getFilters();
        // The two new filters are added after the existing ones, so filters already set on the
        // field keep applying.
        InputFilter[] modified = new InputFilter[filters.length+2];
        for(int i = 0; i < filters.length; i++) {
            modified[i] = filters[i];
        }
        modified[modified.length - 2] = new InputFilter.LengthFilter(30);
        modified[modified.length - 1] = new GeoClass.SafeTextFilter();
        nameInput.setFilters(modified);
        alert.setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Date date = new Date(System.currentTimeMillis());
                final String name = nameInput.getText().toString().trim();
                long result = getMapLayers().addFeature(name, lat, lon, FeatureStore.FeatureType.Point, date, date, 0.0f, "OTHER", colorPicker.getColor(), colorPicker.getColor(), "", true);
                // A result of -1 or less adds nothing to the map. Otherwise the new feature id
                // also becomes the marker id.
                if(result > -1) {
                    // Markers are placed with projected easting/northing, while the feature store
                    // gets latitude/longitude.
                    GeoClass.Point2 point = GeoClass.projectToUtm(lat, lon);
                    int[]ids = new int[0];
                    float[]values = new float[0];
                    glView.addMarker(1000, result, 0x0C, FeatureStore.FeatureType.Point, (float) point.easting, (float) point.northing, name, colorPicker.getColor(), colorPicker.getColor(), ids, values);
                }
            }
        });
        alert.setNegativeButton(getString(R.string.cancelLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = alert.create();
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString().trim();
                if (name.length() >= 3 && name.length() <= 32 && GeoClass.canEncodeCp1252(name)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Set Focus for validation
                nameInput.requestFocus();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        // Clearing these flags lets the dialog window take focus and show the soft keyboard for
        // the EditText added through setView.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialogManager.show(dialog);
    }

    @Override
    public void toggleTracking() {
        // In Keys state tracking cannot be toggled. It returns before the vibration and before
        // applyLockState.
        switch (this.trackingMode) {
            case Off:
                this.trackingMode = MapControls.LockState.On;
                break;
            case On:
                this.trackingMode = MapControls.LockState.Off;
                break;
            case Keys:
                return;
            default:
                break;
        }
        // A 50 ms vibration marks only the switch to Off.
        if(MapControls.LockState.Off == this.trackingMode) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
        }
        applyLockState();
    }

    protected void applySettings(DialogInterface dialog2, int which) {
        Dialog dialog = (Dialog) dialog2;
        // set draft
        EditText offsetXInput = (EditText) dialog
                .findViewById(R.id.offsetXInput);
        // Double.parseDouble throws on empty or non-numeric text, so the previous offset is kept
        // in that case.
        try {
            offsetX = (float) Double.parseDouble(offsetXInput
                    .getText().toString());
        } catch (Exception e) {
            // ok - use old
        }
        // set height
        EditText offsetYInput = (EditText) dialog
                .findViewById(R.id.offsetYInput);
        try {
            offsetY = (float) Double.parseDouble(offsetYInput
                    .getText().toString());
        } catch (Exception e) {
            // ok - use old
        }
        this.autoCenter = ((Switch) dialog.findViewById(R.id.autoNightSwitch)).isChecked();
        MapFontSize tempFontSize = MapFontSize.fromCode((
                (Spinner) dialog.findViewById(R.id.fontSizeSpinner))
                .getSelectedItemPosition());
        // The scale factor is only pushed to the GL view when the font size actually changes.
        if (tempFontSize != fontSize) {
            fontSize = tempFontSize;
            glView.setScaleFactor(getFontScale());
        }
        CogInterval tempCog = CogInterval.NotDefined;
        // Spinner positions 1 to 7 map to 30 through 1800. Position 0 or any other position gives
        // Zero.
        switch (((Spinner) dialog.findViewById(R.id.cogSpinner)).getSelectedItemPosition()) {
            default:
                tempCog = CogInterval.Zero;
                break;
            case 1:
                tempCog = CogInterval.Half;
                break;
            case 2:
                tempCog = CogInterval.One;
                break;
            case 3:
                tempCog = CogInterval.Two;
                break;
            case 4:
                tempCog = CogInterval.Three;
                break;
            case 5:
                tempCog = CogInterval.Six;
                break;
            case 6:
                tempCog = CogInterval.Fiftheen;
                break;
            case 7:
                tempCog = CogInterval.Thirty;
                break;
        }
        if (tempCog != cogInterval) {
            cogInterval = tempCog;
        }

        // The spinner position is used directly as the mode code. Positions with no matching code
        // give null, and saveSettings then skips the mapmode key.
        mapMode = MapMode.fromCode((
                (Spinner) dialog.findViewById(R.id.mapModeSpinner))
                .getSelectedItemPosition());
        applyAutoNightMode();
        // Settings are saved last, so they are persisted only after every dialog value has been
        // read.
        saveSettings();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing in Keys state and only shows a toast while tracking is on. Only with
        // tracking Off is the back press acted on.
        if(MapControls.LockState.Keys == this.trackingMode) {
            return;
        }
        if(MapControls.LockState.Off != this.trackingMode) {
            Toast toast = Toast.makeText(this, getString(R.string.lockedMessage), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            saveSettings();
            requestGpsState(MapHost.GpsButtonState.NoGPS);
            super.onBackPressed();
            // The GPS service is stopped after leaving only when no recording is on and isReady()
            // is false.
            if (getGpsService() != null && (getMapFixStatus() != MapControls.RecordingState.On && !this.isReady())) {
                getGpsService().stopSelf();
            }
        }
    }

    long lastTime = 0;

    protected ActivityStates dialogManager = new ActivityStates();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // gpsLocator may still be null when the configuration changes, so it is checked before
        // reset.
        if (gpsLocator != null) {
            gpsLocator.reset();
        }
        updateCompassRotation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items are handled by the options menu handler first, and only fall through
        // to the default when it does not handle them.
        if (!onOptionsItemSelected(item)) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    boolean dirty = false;

    private int counter = 0;

    int dpi = 160;
    int iconSize = 50;

    WeakReference<ShapeLoadTask> activityRef = new WeakReference<>(null);

    private VolumeKeyHandler volumeKeyHandler = new VolumeKeyHandler();

    class FlagHolder {
        public boolean enabled = false;
    }

    int dialogCounter = 0;
    public String deviceName;

}
