/*
 * Runs the map screen by keeping a single MapGLView.MapState, mapPosition, which touch, pinch,
 * key, wheel and GPS handlers all change through applyMapState and setMapCenter, and which the GL
 * surface draws. Locations reach it from the bound GPS service: onGpsEvent calls onLocationUpdate,
 * which calls recenterOnFix and then showOwnLocation, while CompassListener supplies a heading for
 * locations that have none. Route guidance (RouteController) and hand-drawn routes (RouteEditor)
 * start Overlay routing tasks, match the results by serial number and push their geometry to
 * AddressIndex through work queued with glView.queueEvent. Settings live in the
 * "ralrovex_settings" preferences: onCreate loads them before it builds the views, and onPause,
 * the dialogs and leaving the screen save them. Subclasses supply the GPS service reference, style
 * names, overlays and the other abstract hooks.
 */
package com.ralrovex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.Switch;
import java.util.Date;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.ViewGroup;
import java.util.Calendar;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ralrovex.common.GeoUtils.Point2;
import com.ralrovex.common.GeoUtils.Vector2f;
import java.util.LinkedList;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import com.ralrovex.common.FeatureStore.FeaturePart;
import com.ralrovex.common.FeatureStore.FeatureType;
import com.ralrovex.common.FeatureStore.PathBuffer;
import com.ralrovex.common.FeatureStore.Feature;
import com.ralrovex.common.FeatureStore.GpsGroup;
import com.ralrovex.common.PathGeometry.RoutePoint;
import com.ralrovex.common.PathGeometry.RowType;
import com.ralrovex.common.PathGeometry.TrackRow;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashMap;
import android.text.Html;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Base activity of the map screen: holds the map view, the map state and the
 * settings, and binds to the GPS and download services.
 */
public abstract class Navigation extends Activity implements GpsListener, DialogHost, RalrovexDownloadService.DownloadListener {
	/**
	 * Font size choice saved under "fontsize". Its value doubles as the position in the settings
	 * font spinner: populateSettings selects fontSize.getValue(), and onSettingsDialogClick turns
	 * the selected position back into a constant through fromCode, so the spinner entries must
	 * stay in this order.
	 */
	public enum MapFontSize {
		MapFontSizeNotDefined(-1),
		MapFontSizeNormal(0),
		MapFontSizeLarge(1),
		MapFontSizeHuge(2);
	
		private final int value;
	
		private MapFontSize(int value) {
			this.value = value;
		}
	
		/**
		 * An unknown code returns null. loadPreferences replaces null with MapFontSizeNormal, so a
		 * stored value outside -1..2 falls back to the normal size instead of leaving the field
		 * empty.
		 */
		public static MapFontSize fromCode(int id) {
			switch (id) {
			case -1:
				return MapFontSizeNotDefined;
			case 0:
				return MapFontSizeNormal;
			case 1:
				return MapFontSizeLarge;
			case 2:
				return MapFontSizeHuge;

			default:
				return null;
			}
		}
	
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * Map style mode saved under "mapmode" and, like MapFontSize, used directly as the settings
	 * spinner position. setMapMode passes the active constant to getModeName to choose the style
	 * that the surface loads.
	 */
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
		 * An unknown code returns null, and loadPreferences turns that into MapModeNormal.
		 */
		public static MapMode fromCode(int id) {
			switch (id) {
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
			default:
				return null;
			}
		}
	
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * Lead interval in seconds, saved under "COGTime". showOwnLocation multiplies the mean of the
	 * two heading samples by this value to get mapPosition.leadDistance, so Zero turns the lead
	 * off. The settings spinner positions 0 to 7 map onto Zero through Thirty in
	 * onSettingsDialogClick and populateSettings.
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
	
		/**
		 * Unlike the other fromCode methods, every branch returns a constant and an unknown code
		 * gives Zero, so the null check after it in loadPreferences never applies. Example: a
		 * stored 45 stays 45 after the minute conversion and becomes Zero.
		 */
		public static CogInterval fromCode(int id) {
			switch (id) {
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
	
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * Antialiasing choice saved under "smoothing". onCreate passes "is MultisampleOn" to the
	 * MapGLView constructor, so a change made in the menu only takes effect after reloadMap
	 * recreates the activity.
	 */
	public enum MultisampleMode {
		MultisampleNotDefined(-1),
		MultisampleOff(0),
		MultisampleOn(1);
	
		private final int value;
	
		private MultisampleMode(int value) {
			this.value = value;
		}
	
		/**
		 * An unknown code returns null, and loadPreferences turns that into MultisampleOff.
		 */
		public static MultisampleMode fromCode(int id) {
			switch (id) {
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
	
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * Object handed back by onRetainNonConfigurationInstance. onCreate only tests whether
	 * getLastNonConfigurationInstance returns one, which tells a restart after a configuration
	 * change apart from a fresh start.
	 */
	class FlagHolder {
		public boolean enabled = false;
	}
	
	/**
	 * Timer events may arrive on any thread, so the timer action is posted to the UI thread. It
	 * is dropped once the activity is finishing or destroyed, so a closing screen is never
	 * touched.
	 */
	protected class TimerHandler extends StatusCallback {
		@Override
		public void onEvent(final int value) {
			Navigation.this.runOnUiThread(new Runnable() {
				public void run() {
					if (!Navigation.this.isDestroyed() && !Navigation.this.isFinishing()) {
						Navigation.this.onTimerExpired(value);
					}
				}
			});
		}
	}
	/**
	 * Static, so every instance of the activity shares it and it survives recreation.
	 * onLocationUpdate replaces it with each new position, and saveSettings stores it as gps_x and
	 * gps_y. recenterOnFix, buildTouchMenu, updateRouteOverlay, onTrackingTouch and
	 * MapScrollListener.onScroll all read it as the own position, even when lastFix is still null,
	 * in which case it holds (0, 0) unless an earlier instance set it.
	 */
	public static GeoUtils.Point2 lastPosition = new GeoUtils.Point2(0.0, 0.0);

	/**
	 * Shared serial source: every RouteState and every RouteEditor.Segment takes routeCounter++,
	 * and Overlay results are matched back to their requester by that number. onCreate seeds it
	 * with the seconds since midnight, (hours * 60 + minutes) * 60 + seconds; for example 10:15:30
	 * gives 36930.
	 */
	private static int routeCounter = 0;

	// surface
	protected MapControls infoView;
	/**
	 * Built on a background thread by LoadFeatureStoreTask and null until that task has run, so
	 * code such as refreshUi checks getFeatureStore() before it starts a ShapeLoadTask.
	 */
	protected FeatureStore featureStore;
	/**
	 * GL map surface created in onCreate and set to null in onDestroy. Code that changes
	 * AddressIndex posts its work with glView.queueEvent instead of calling it directly, and most
	 * callers first check isReady().
	 */
	protected MapGLView glView;
	// the downloaded ortho sheets and the tiles decoded from them
	OrthoPictureFileIndex orthoIndex;
	/**
	 * Tile loader for the ortho pictures indexed by orthoIndex. Its loader thread runs between
	 * onResume and onPause, and each picture it loads is uploaded to glView as a hybrid texture by
	 * the override in onCreate.
	 */
	PictureCache pictureCache;
	ScaleGestureDetector scaleDetector;
	// gestures
	GestureDetector gestureDetector;
	/**
	 * Overlay view added on top of glView in onCreate. It is refreshed after every map change and
	 * reset before an animation to the own position or after a configuration change.
	 */
	protected RouteEngine layerView;
	/**
	 * Collects hand-drawn points while drawing is true. toggleDrawing turns the collected points
	 * into a point, route or polygon dialog and then gives the screen a new editor.
	 */
	RouteEditor routeEditor;
	// interface
	Dialog loadingDialog;
	/**
	 * Rebuilt from every location's latitude, longitude and altitude. CompassListener adds its
	 * declination to the sensor azimuth, so until the first location the compass heading is the
	 * uncorrected magnetic value.
	 */
	GeomagneticField magneticField;
	CompassListener compassListener;
	protected SplashDialog splashDialog;
	/**
	 * Latest location from the GPS service, null until the first EGPSLocationChanged event. Its
	 * hasFix, speed and heading fields are changed in place by updateFixStatus,
	 * checkLocationTimeout and CompassListener.
	 */
	protected LocationHolder lastFix;
	protected RalrovexDownloadService downloadService;
	public String deviceName;
	/**
	 * Daylight phase paired with the elapsedRealtime value after which it must be worked out
	 * again; isNightModeActive refreshes it at most every 30 seconds.
	 */
	Pair<GeoUtils.SolarCalculator.DaylightPhase, Long> cachedDaylightPhase;
	// state
	protected String label = "";
	// Version information for this release
	protected int appVersion = 0;
	/**
	 * Remembered zoom, in metres per pixel, for following the own position; getTrackingZoom and
	 * refreshLocation return to it. Pinch, keys and onMapChanged copy mapPosition.zoom into it
	 * only while trackingMode is Off, so zooming while locked does not change the follow zoom.
	 */
	protected volatile double altitude = 1150.0;
	/**
	 * Start position and zoom. The reset button in showResetViewDialog uses the same numbers, so
	 * change both together.
	 * The initial centre and zoom match the default altitude of 1150.
	 */
	protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848.0, 6.98027E06, 1150.0, 0.0F);
	protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
	// Indicates how large fonts are used
	protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
	/**
	 * Mode whose style is currently loaded. It differs from mapMode while automatic night mode
	 * forces MapModeNight, and setMapMode compares against it so the same style is not loaded
	 * twice.
	 */
	protected MapMode activeMapMode;
	// Indicates the current map mode
	protected MapMode mapMode = activeMapMode = MapMode.MapModeNormal;
	/**
	 * When set and a location is known, isNightModeActive uses the sun's phase at that position
	 * instead of the chosen map mode alone.
	 */
	protected boolean automaticNightMode = false;
	protected CogInterval cogInterval = CogInterval.Zero;
	// Offsets, scaled by ten when passed to sea routing
	protected float draft = 0.0F;
	/**
	 * Read from the settings dialog; text that does not parse keeps the previous value. Sea
	 * routing receives it as an int after multiplying by ten, so 1.25 is sent as 12.
	 */
	protected float height = 0.0F;
	/**
	 * Layer toggles. Each one is saved under its own key, mirrored into the menu check boxes by
	 * updateMenuChecks, flipped by onOptionsItemSelected and turned into AddressIndex flags by
	 * applyLayerSettings.
	 */
	protected boolean showAreaFill = true;
	protected boolean showDownloadAreaData = true;
	protected boolean showSnowmobileRoutes = false;
	protected boolean showAviamapsDataBorders = false;
	protected boolean showGameData = false;
	protected boolean showPropertyData = false;
	protected boolean showFieldData = false;
	protected boolean showSmallGameData = false;
	protected boolean showMGRSGrid = false;
	protected boolean showAviamapsDataAreas = false;
	/**
	 * appVersion at the last completed ImportTask. onFeatureStoreLoaded starts the import again
	 * whenever this differs from appVersion, and only a successful import updates it.
	 */
	protected int poiDatabaseUpdatedVersion = 0;
	/**
	 * Contact details from the last feedback sent; showFeedbackDialog prefills them and
	 * saveSettings keeps them across launches.
	 */
	protected String feedbackName = "";
	protected String feedbackEmail = "";
	protected String feedbackPhone = "";
	/**
	 * True between onScaleBegin and onScaleEnd of a pinch.
	 */
	boolean scaling = false;
	/**
	 * Lock state of the map. Off lets gestures move the map freely, On keeps returning to the own
	 * position and blocks the back key, and Keys also swallows every touch in onTouchEvent. Read
	 * from timer and gesture code, hence volatile.
	 */
	protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;
	/**
	 * True while routeEditor collects points; addMarker hands samples that are not stored to the
	 * editor only while this is set, and toggleDrawing flips it.
	 */
	boolean drawing = false;
	/**
	 * whether the user has agreed to the terms
	 */
	protected boolean hasAgreed = false;
	/**
	 * GPS button state. NoGPS means no listener is registered; Inactive keeps the listener but the
	 * map no longer follows; Tracking follows the own position. Only setGpsState changes it.
	 */
	protected DialogHost.GpsButtonState gpsState = DialogHost.GpsButtonState.NoGPS;
	long lastTime = 0L;
	/**
	 * Two timer ids are used: 0 is the periodic location check (startLocationCheck schedules it
	 * with 5) and 1 delays the return to the own position after a touch (3) or a key (6).
	 * onTimerExpired handles both, and onPause and onResume pause and resume all of them.
	 */
	protected TimerHandler timers = new TimerHandler();
	/**
	 * Holds the result of bindService for the GPS service; unbindGpsService unbinds only when it
	 * is true.
	 */
	boolean gpsBound = false;
	// gps
	protected RouteController routeController = null;
	/**
	 * Copy of lastPosition taken when the touch menu is built, so MENU_SAVE_GPS_LOCATION stores
	 * the position shown when the menu opened, not a later one.
	 */
	GeoUtils.Point2 gpsPosition = null;
	protected long lastTraceTime = -1L;
	public boolean fullScreen = false;
	public boolean active = false;
	/**
	 * Runs hideUiRunnable half a second after the window regains focus, so a status bar the system
	 * showed again is hidden once more.
	 */
	private Handler handler = new Handler();
	private Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			Navigation.this.hideSystemUi();
		}
	};
	/**
	 * appVersion for which the user asked not to see the new-features notes again;
	 * onSplashDismissed shows them while this differs from appVersion.
	 */
	private int newFeaturesShown = 0;
	int dpi = DisplayMetrics.DENSITY_DEFAULT;
	/**
	 * Arrow-key pan step in pixels, a thirtieth of the shorter screen side, recalculated in
	 * onResume. Example: a 1080 by 1920 screen gives 36.
	 */
	int iconSize = 50;
	/**
	 * Starts empty, so get() returns null until startShapeLoad runs.
	 */
	WeakReference<ShapeLoadTask> shapeLoadTaskRef = new WeakReference<>(null);
	/**
	 * Multiplier for the arrow-key pan step. Ctrl raises it through scaleKeyStep, which caps it at
	 * 5, and releasing any key sets it back to 1.
	 */
	double keyStepScale = 1.0;
	private VolumeKeyHandler volumeKeyHandler = new VolumeKeyHandler();
	/**
	 * Limits showFirstRunDialog to one dialog per activity instance.
	 */
	private boolean firstRunShown = false;
	/**
	 * lastFix as it was when the GPS menu opened, so a menu action can use the position the user
	 * saw.
	 */
	protected LocationHolder cachedLocation = null;
	public final boolean debugMode;
	private final String[] locationPermissions;

	/**
	 * debugMode and the permission list are final, so they are set here. The list asks for coarse
	 * before fine location, and requestLocationPermissions walks it in that order.
	 */
	public Navigation() {
		debugMode = false;
		locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
	}

	/**
	 * Only adds FLAG_FULLSCREEN. It is called again after focus changes and after system UI
	 * visibility changes because the system may show the status bar again.
	 */
	private void hideSystemUi()
	{
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		this.fullScreen = true;
	}
	
	/**
	 * Hides the status bar now and again 500 ms later, and installs a listener that hides it after
	 * every system UI visibility change, so the map keeps the whole screen.
	 */
	private void enableImmersiveMode() {
		final View decorView = getWindow().getDecorView();

		this.hideSystemUi();
		handler.postDelayed(hideUiRunnable, 500);

		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				hideSystemUi();
			}
		});
	}
	
	/**
	 * With userSetLock true, fixes the orientation to the one currently shown, judged from the
	 * display rotation and whether the display is wider than tall; with false, orientation follows
	 * the user's system setting again. Example: rotation 90 on a display that is wider than tall
	 * gives SCREEN_ORIENTATION_LANDSCAPE.
	 */
	private void setScreenOrientation(boolean userSetLock) {
		if (userSetLock) {
			Display display = getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
	
			Point size = new Point();
			display.getSize(size);
			int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
			// At rotation 0 or 180 the display keeps the device's natural shape, so a display
			// wider than tall here belongs to a device whose natural orientation is landscape.
			if (rotation == Surface.ROTATION_0 ||
					rotation == Surface.ROTATION_180) {
				if (size.x > size.y)
				{
					if (rotation == Surface.ROTATION_0) // Landscape
					{
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else { // Landscape invert
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					}
				}
				else {
					if (rotation == Surface.ROTATION_0) // Portrait
					{
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
					} else { // Portrait invert
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					}
				}
			} else { // rotation is Surface.ROTATION_90 or Surface.ROTATION_270
				if (size.x > size.y)
				{ // held in landscape
					if (rotation == Surface.ROTATION_90) { // Landscape
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else { // Landscape invert
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					}
				}
				else { // held in portrait
					if (rotation == Surface.ROTATION_90) { // Portrait invert
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					} else { // Portrait
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
				}
			}
			setRequestedOrientation(requestedOrientation);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	
	/**
	 * Static so any activity can show it. The positive button opens the system location settings
	 * and the negative button only cancels; nothing waits for the user to return from the settings
	 * screen.
	 */
	public static void showLocationSettingsDialog(final Activity activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
 
		// Setting Dialog Title
		alertDialog.setTitle(activity.getString(R.string.locationSettingsTitle));
 
		// Setting Dialog Message
		alertDialog.setMessage(activity.getString(R.string.locationSettingsMessage));
 
		// On pressing Settings button
		alertDialog.setPositiveButton(activity.getString(R.string.locationSettingsButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
			}
		});
 
		// on pressing cancel button
		alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
 
		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * True only after bindService succeeded; unbindDownloadService acts only then.
	 */
	boolean downloadBound = false;
    /**
     * On connect, keeps the service, registers this activity for download events (onStateChanged)
     * and shows the ortho button. On an unexpected disconnect only the reference is dropped, and
     * the listener stays registered with the old service object.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            RalrovexDownloadService.LocalBinder binder = (RalrovexDownloadService.LocalBinder) service;
            downloadService = binder.getService();
            downloadService.addListener(Navigation.this);
            // the ortho panel downloads through this service
            infoView.setOrthoButtonVisible(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    /**
     * Number of onStartLoading calls still waiting for releaseDialog; the shared loading dialog
     * closes when it drops below 1.
     */
    int dialogCounter = 0;
	
	/**
	 * True from ACTION_DOWN until the last pointer goes up. showOwnLocation and recenterOnFix do
	 * not move the map while it is set, so following never fights a finger on the screen.
	 */
	boolean touching = false;

	private float lastAccuracy;
	private float lastScale;

	// Flags that no code reads.
	protected boolean canLot = false;
	protected boolean canLotFields = false;
	protected boolean canGame = false;
	protected boolean firstLayout = true;
	protected boolean renderEnabled = true;
	protected boolean restoring = false;
	boolean exitRequested = false;
	boolean downloadPending = false;
	boolean surfaceReady = false;
	boolean updatePending = false;
	boolean refreshPending = false;

	private boolean hasFix;

	/**
	 * Moves the own location marker on the map and, while tracking, animates the map to follow it.
	 */
	private void showOwnLocation(LocationHolder location) {
		MapGLView surface = this.glView;
		// Nothing happens until the surface is created and ready, so locations that arrive earlier
		// only update lastFix and the speed samples.
		if (surface != null && surface.isReady()) {
			this.updateSpeedView();
			this.glView.updateMapState(this.mapPosition);
			MapGLView.MapState state = this.mapPosition;
			MapGLView.MapMode mode = state.mode;
			// Compass and rotating modes keep their map rotation; every other mode is switched to
			// OwnLocation and turned north-up.
			if (mode != MapGLView.MapMode.CompassLocation && mode != MapGLView.MapMode.RotatingOwnLocation) {
				state.mode = MapGLView.MapMode.OwnLocation;
				state.rotation = 0.0F;
			}

			// Distance covered at the current speed during the chosen interval
			if (MapControls.LockState.Off != this.trackingMode) {
				// Example: heading samples averaging 10 with the One interval (60) give a lead
				// distance of 600; with Zero the lead is always 0.
				this.mapPosition.leadDistance = averageHeading() * this.cogInterval.getValue();
			} else {
				this.mapPosition.leadDistance = 0.0F;
			}
			// Accuracy and the fix flag go to the surface, which uses them for the accuracy
			// circle.
			this.mapPosition.accuracy = location.location.getAccuracy();
			this.mapPosition.hasFix = location.hasFix;
			this.glView.setOwnLocationMapState(this.mapPosition);

			// Following is skipped while the map is touched, while status events with code 1 are
			// pending, or while the user is touching the map, so an animation never fights a
			// gesture.
			if (MapControls.LockState.Off != this.trackingMode && !this.touching
					&& this.timers.getCount(1) == 0 && !this.glView.isUserInteracting()) {
				MapGLView.MapState current = this.mapPosition;
				MapGLView.MapMode currentMode = current.mode;
				if (currentMode != MapGLView.MapMode.CompassLocation && currentMode != MapGLView.MapMode.RotatingOwnLocation) {
					// Plain following keeps the current zoom and rotation and centres on the new
					// position over 800 ms.
					this.glView.animateToLocation(800L, current.zoom, current.rotation,
							location.coordinate.easting, location.coordinate.northing, 1.0F);
				} else {
					// Rotating modes turn the map to the location's heading and use the remembered
					// tracking zoom from getTrackingZoom() instead of the current zoom, over 1000
					// ms.
					this.glView.animateRotatingTo(1000L, 90.0, getTrackingZoom(), location.getHeading(),
							location.coordinate.easting, location.coordinate.northing);
				}
			}

			this.mapPosition.speed = location.getSpeed();
			this.mapPosition.heading = location.getHeading();
			MapGLView.MapState updated = this.mapPosition;
			updated.ownX = location.coordinate.easting;
			updated.ownY = location.coordinate.northing;
			// Pushed again after speed, heading and own coordinates are stored, so the surface
			// ends with the current fix rather than the earlier values sent above.
			this.glView.setOwnLocationMapState(updated);
		}
	}

	/**
	 * Maps the service's fix status onto the GPS indicator. NoFix and NetworkFix also mark lastFix
	 * as fixless and redraw the own marker at lastPosition without an accuracy circle. A GPS fix
	 * and an undefined status only change the indicator.
	 */
	private void updateFixStatus(GpsListener.GpsFixStatus status) {
		switch (status) {
		case NoFix:
		case NetworkFix: {
			this.infoView.setGPSFixState(DialogHost.GpsFixState.WaitingForFix);
			if (this.lastFix != null) {
				this.lastFix.hasFix = false;
			}
			
			this.hasFix = false;

			// lastPosition holds the last received position, so the marker stays where the fix was lost.
			// Accuracy 0 drops the accuracy circle, and the last known heading is kept.
			this.mapPosition.ownX = lastPosition.easting;
			this.mapPosition.ownY = lastPosition.northing;
			// Heading 0 is used when there has never been a location; otherwise the last
			// location's heading is kept.
			this.mapPosition.heading = 0;
			if (null != this.lastFix) {
				this.mapPosition.heading = this.lastFix.getHeading();
			}
			this.mapPosition.accuracy = 0;
			this.mapPosition.hasFix = this.hasFix;

			this.glView.setOwnLocationMapState(this.mapPosition);
			this.requestMapRedraw();}
			break;
		case GPSFix:
			this.infoView.setGPSFixState(DialogHost.GpsFixState.Fix);
			break;
		case Undefined:
			this.infoView.setGPSFixState(DialogHost.GpsFixState.NoFix);
			break;
		default:
			break;
		}
	}

	/**
	 * Not cancelable, so the user has to press OK, which opens the system request to exempt this
	 * package from battery optimization. The intent action needs Android M or later, hence the
	 * suppressed NewApi warning; requestIgnoreBatteryOptimizations checks that level before
	 * calling this.
	 */
	public static void showBatteryOptimizationDialog(final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.batteryOptimizationTitle);

		builder.setMessage(R.string.batteryOptimizationMessage);

		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + context.getPackageName()));
						context.startActivity(intent);
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shows the dialog only from Android M on and only while the package is still subject to
	 * battery optimization, so an exemption that was already granted is not asked for again.
	 * setGpsState calls this each time tracking starts from NoGPS.
	 */
	public static void requestIgnoreBatteryOptimizations(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = context.getPackageName();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				showBatteryOptimizationDialog(context);
			}
		}
	}

	/**
	 * Turns the display rotation into degrees and gives it to the compass as an offset, so the
	 * heading stays right after the screen turns. onResume and onConfigurationChanged call it.
	 * Example: ROTATION_270 adds 270 degrees before the listener normalizes the sum.
	 */
	private void updateCompassRotation() {
		float deviceRotation = 0;

		int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (screenRotation) {
		case Surface.ROTATION_90:
			deviceRotation = 90;
			break;
		case Surface.ROTATION_180:
			deviceRotation = 180;
			break;
		case Surface.ROTATION_270:
			deviceRotation = 270;
			break;
		}

		if (this.compassListener != null) {
			this.compassListener.setHeadingOffset(deviceRotation);
		}
	}

	/**
	 * Opens this app's page in the system settings, where the user can grant a permission that was
	 * refused for good.
	 */
	public static void openAppSettings(Activity activity) {
		Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
		Intent intent = new Intent();

		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	/**
	 * Replaces the primary clip with plain text labelled "text".
	 */
	public static void copyToClipboard(Activity activity, String text) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", text);
		clipboard.setPrimaryClip(clip);

	}

	/**
	 * Builds the shared untitled, non-cancelable loading dialog only when none exists. Building a
	 * new dialog also resets dialogCounter, which onStartLoading then raises; showing it is left
	 * to onStartLoading.
	 */
	private void showLoadingDialog() {
		if(this.loadingDialog == null) {
			this.loadingDialog = new Dialog(this);
			this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.loadingDialog.setContentView(R.layout.loadingDialog);
			this.loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			this.loadingDialog.setCancelable(false);
			this.dialogCounter = 0;
		}
	}
	
	/**
	 * Sets each menu check box from its flag. Some ids do not share the flag's name (showAreaFill
	 * uses menuAutoCenter, showMGRSGrid menuNightMode, showAviamapsDataBorders menuLoading,
	 * showDownloadAreaData menuScale); onOptionsItemSelected flips the same pairs. Returns true
	 * only while trackingMode is Off, and onPrepareOptionsMenu passes that on, so the menu does
	 * not open while the map is locked.
	 */
	private boolean updateMenuChecks(Menu menu) {
		boolean result = false;

		switch (this.multisampleMode) {
		case MultisampleOn:
			menu.findItem(R.id.menuMultisample).setChecked(true);
			break;

		case MultisampleOff:
			menu.findItem(R.id.menuMultisample).setChecked(false);
			break;

		default:
			break;
		}
		if (this.showAreaFill) {
			menu.findItem(R.id.menuAutoCenter).setChecked(true);
		} else {
			menu.findItem(R.id.menuAutoCenter).setChecked(false);
		}
		if (this.showSnowmobileRoutes) {
			menu.findItem(R.id.menuSnowmobileRoutes).setChecked(true);
		} else {
			menu.findItem(R.id.menuSnowmobileRoutes).setChecked(false);
		}
		if (this.showPropertyData) {
			menu.findItem(R.id.menuPropertyData).setChecked(true);
		} else {
			menu.findItem(R.id.menuPropertyData).setChecked(false);
		}
		if (this.showAviamapsDataBorders) {
			menu.findItem(R.id.menuLoading).setChecked(true);
		} else {
			menu.findItem(R.id.menuLoading).setChecked(false);
		}
		if (this.showGameData) {
			menu.findItem(R.id.menuGameData).setChecked(true);
		} else {
			menu.findItem(R.id.menuGameData).setChecked(false);
		}
		if (this.showDownloadAreaData) {
			menu.findItem(R.id.menuScale).setChecked(true);
		} else {
			menu.findItem(R.id.menuScale).setChecked(false);
		}
		if (this.showFieldData) {
			menu.findItem(R.id.menuFieldData).setChecked(true);
		} else {
			menu.findItem(R.id.menuFieldData).setChecked(false);
		}
		if (this.showSmallGameData) {
			menu.findItem(R.id.menuSmallGameData).setChecked(true);
		} else {
			menu.findItem(R.id.menuSmallGameData).setChecked(false);
		}
		if (this.showMGRSGrid) {
			menu.findItem(R.id.menuNightMode).setChecked(true);
		} else {
			menu.findItem(R.id.menuNightMode).setChecked(false);
		}
		if (this.showAviamapsDataAreas) {
			menu.findItem(R.id.menuExtraData).setChecked(true);
		} else {
			menu.findItem(R.id.menuExtraData).setChecked(false);
		}

		if (MapControls.LockState.Off == this.trackingMode)
		{
			result = true;
		}

		return result;
	}
	
	/**
	 * Collects the location permissions not granted yet and requests them together under request
	 * code 123. With showRationale set, from Android M on, a fine-location permission the system
	 * wants explained opens showLocationPermissionDialog instead and nothing is requested. That
	 * dialog calls back with showRationale false, so the second pass goes straight to the request.
	 */
	private void requestLocationPermissions(boolean showRationale) {

		List<String> permissionList = new ArrayList<String>();
		for (String permission : locationPermissions) 
		{
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					if (showRationale && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
							this.showLocationPermissionDialog();
							return;
						}
					}
				}
				permissionList.add(permission);
			}
		}

		if (permissionList.size() > 0) {

			ActivityCompat.requestPermissions(this,permissionList.toArray(new String[0]),
									123);
		}
	}

	/**
	 * The two latest bearings from locations with a fix. Their mean is shown in the speed view and
	 * multiplied by cogInterval for the lead distance. They are reset to zero when a location
	 * without a fix arrives and when a moving location goes stale.
	 */
	float[] headingSamples = new float[]{0, 0};
	int headingIndex = 0;
	
	private void resetHeadingSamples() {
		headingSamples[0] = 0; headingSamples[1] = 0;
	}
	/**
	 * Two-slot ring of samples. Right after a reset both slots are 0, so the first sample fills
	 * both; with 40 pushed, the mean is (40 + 40) / 2 = 40, not 20.
	 */
	private void pushHeading(float currentHeading) {
		if (headingSamples[0] == 0 && headingSamples[1] == 0) {
			headingSamples[this.headingIndex] = currentHeading;
		}
		// The index flips between 0 and 1, so every later call overwrites the older of the two
		// samples.
		headingIndex = (headingIndex+1) % 2;
		headingSamples[this.headingIndex] = currentHeading;
	}
	
	/**
	 * Nothing is shown while GPS is off or before the first location. Speed is multiplied by 3.6,
	 * turning metres per second into km/h, so 10 shows as 36.
	 */
	private void updateSpeedView() {
		if (GpsButtonState.NoGPS == gpsState) {
			return;
		}

		if (null == this.lastFix) {
			return;
		}
		this.infoView.showSpeed((headingSamples[0] + headingSamples[1]) / 2, this.lastFix.getSpeed() * 3.6f);
	}

	/**
	 * Single entry point for events from the GPS service. Each case reads the current value from
	 * getGpsService(), since the event carries only its kind.
	 */
	@Override
	public void onGpsEvent(GpsListener.GpsEvent event) {
		switch (event) {
			case EGPSShowPermissionAlert:
				this.showLocationPermissionDialog();
				break;
			case EGPSShowSettingsAlert:
				this.openLocationSettings();
				break;
			case EGPSLocationChanged:
				this.onLocationUpdate(this.getGpsService().getLastLocation());
				break;
			case EGPSLocationFixStatusChanged:
				this.updateFixStatus(this.getGpsService().getFixStatus());
				break;
			case EGPSTraceCleared:
				this.clearRoute();
				break;
			case EGPSTraceUpdated:
				this.updateRouteOverlay();
				break;
			case EGPSTrackUpdated:
				this.updateGpsPosition();
				break;
			default:
				break;
		}
	}

	/**
	 * Off while no service is connected, so callers can ask before binding has finished.
	 */
	public MapControls.RecordingState getRecordingState() {
		if (this.getGpsService() != null)
		{
			return this.getGpsService().getRecordingState();
		}
		
		return MapControls.RecordingState.Off;
	}

	/**
	 * Connection used for the GPS service; it forwards to handleServiceConnected and
	 * handleServiceDisconnected, which are public and can be overridden.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Navigation.this.handleServiceConnected(name, binder);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Navigation.this.handleServiceDisconnected(name);
		}
	};

	/**
	 * Handles every new location in a fixed order: store it, rebuild the magnetic model for the
	 * compass, fill a missing heading from the compass, update the heading samples and speed, let
	 * active guidance advance, and finally move the map and marker through recenterOnFix.
	 */
	private void onLocationUpdate(LocationHolder location){

		// Stored first, because updateSpeedView and pushHeading read lastFix.
		this.lastFix = location;
		// lastPosition becomes the latest position. updateFixStatus and setGpsState use it as the last
		// known place.
		lastPosition = location.coordinate;
			// Declination depends on position, height and time, so the model is rebuilt from every
			// location.
			this.magneticField = new GeomagneticField(Double
					.valueOf(location.location.getLatitude()).floatValue(), Double
					.valueOf(location.location.getLongitude()).floatValue(), Double
					.valueOf(location.location.getAltitude()).floatValue(), System
					.currentTimeMillis());

			// A location without its own bearing takes the compass heading, which is -1 while no
			// compass listener exists.
			if (!lastFix.hasHeading()) {
				this.lastFix.setHeading((float) getHeading());
			}

			// Only locations with a fix feed the averaged heading; one without a fix clears the
			// samples so a stale bearing is not shown.
			if (location.hasFix)
			{
				this.pushHeading(this.lastFix.bearing);
			} else {
				this.resetHeadingSamples();
			}

			this.updateSpeedView();

		this.lastAccuracy = location.location.getAccuracy();

		this.hasFix = location.hasFix;

		// Guidance checks whether the new position still lies on the planned route and may start a
		// new route from it.
		if (this.routeController != null)
		{
			this.routeController.advanceAlongRoute(location);
		}

		this.recenterOnFix(location);
	}
	
	/**
	 * Switches the GPS button state and the work tied to it. Returns false only when a Tracking
	 * request is refused, and true otherwise, including when the state was already set. NoGPS
	 * stops the compass and listener and returns the map to normal mode; Tracking from NoGPS
	 * registers the listener and starts the compass; Inactive only changes the button.
	 */
	protected boolean setGpsState(GpsButtonState state) {
		if (this.gpsState != state)
		{
			// Only a Tracking request needs the permission and an enabled GPS. Both checks return
			// false before any state changes, so a refused request leaves the button and listeners
			// as they were.
			if (GpsButtonState.Tracking == state && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				showLocationPermissionDialog();
				return false;
			}
			
			if (GpsButtonState.Tracking == state && (this.getGpsService() == null || GpsListener.GpsEvent.EGPSEnabled != this.getGpsService().getGpsStatus()))
			{
				openLocationSettings();
				return false;
			}
			
			switch (state) 
			{
				case NoGPS:
					this.infoView.hideSpeedViews();
					this.compassListener.stop();
					this.infoView.setGPSButtonState(state);
					this.gpsState = state;
					this.unregisterFromGps();
					this.mapPosition.mode = MapGLView.MapMode.Normal;
					this.glView.setOwnLocationMapState(this.mapPosition);
					this.requestMapRedraw();
					this.infoView.hideSpeedViews();
					break;
				case Tracking:
					// Listener, compass, fix status and battery prompt are set up only when coming
					// from NoGPS; coming from Inactive they are already running.
					if (this.gpsState == GpsButtonState.NoGPS)
					{
						this.getGpsService().registerListener(this);
						this.compassListener.start();
						updateFixStatus(this.getGpsService().getFixStatus());
						requestIgnoreBatteryOptimizations(this);
					}
					this.onRecordingTick(-1);
					this.infoView.setGPSButtonState(state);
					this.gpsState = state;
					// Without a fix, lastPosition may be stale, so the map is not recentred.
					if (getGpsService().getFixStatus() != GpsFixStatus.NoFix)
					{
						// lastPosition is clamped to the map's coordinate range before it becomes
						// the new centre.
						double centerX = GeoUtils.clampEasting(lastPosition.easting);
						double centerY = GeoUtils.clampNorthing(lastPosition.northing);
						this.setMapCenter(centerX, centerY, this.mapPosition.zoom, this.mapPosition.rotation);
					}
					break;
				case Inactive:
					this.infoView.setGPSButtonState(state);
					this.gpsState = state;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Shows a labelled marker and centres the map on it. An active GPS is switched to Inactive
	 * first so following does not pull the map away; requestGpsState refuses this from NoGPS,
	 * which then stays. The colour gets alpha 190, and the marker is placed only once the surface
	 * is ready.
	 */
	@Override
	public void addMarker(long id, double easting, double northing, String label, int color, boolean stored) {
		double mapX = GeoUtils.clampEasting(easting);
		double mapY = GeoUtils.clampNorthing(northing);

		if (this.glView.isReady()) {
			this.requestGpsState(DialogHost.GpsButtonState.Inactive);
			queueMarker(id, mapX, mapY, label, GeoUtils.withAlpha(color, 190));
			this.setMapCenter(mapX, mapY, this.mapPosition.zoom, this.mapPosition.rotation);
		}

		// Only samples that are not stored, and only while drawing, go to the route editor.
		if (!stored && drawing) {
			this.routeEditor.addPoint(easting, northing);
		}
	}

	/**
	 * Converts the radius from dp to pixels and measures the screen point's distance from center
	 * in pixels, using distanceIfWithin; a result of -1 means outside.
	 */
	public boolean isPointWithinRadius(float x, float y, float radius, GeoUtils.Point2 center) {
		double rPx = GeoUtils.dpToPx(this, radius);
		GeoUtils.Point2 coords = screenToMap(x, y);
		return 0.0 < distanceIfWithin(coords, center, rPx);
	}

	/**
	 * Shows most dialogs of this activity. The touch menu, the permission prompts, the battery and
	 * location settings dialogs call show() directly instead.
	 */
	protected ActivityStates dialogManager = new ActivityStates();


	/**
	 * Called with -1 whenever tracking is switched on, and when the map is scrolled while a
	 * recording start time exists.
	 */
	protected abstract void onRecordingTick(long now);
	/**
	 * Called at the end of loadPreferences with the same preferences, after all shared fields are
	 * filled.
	 */
	protected abstract void onLoadPreferences(SharedPreferences prefs);
	/**
	 * Called in onCreate after the preferences are loaded and before the GL view is created.
	 */
	protected abstract void onGlSurfaceReady();
	/**
	 * Called from loadPreferences when the stored "appversion" differs from the running one,
	 * before any other setting is read. The stored value is only written by saveAppVersion.
	 */
	protected abstract void onAppVersionChanged(int savedVersion, int currentVersion);

	/**
	 * Builds the feature store off the UI thread. A failure is logged and reported as false, which
	 * skips onFeatureStoreLoaded. The dialog is released on both completion and cancellation.
	 */
	private class LoadFeatureStoreTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... none) {
			try {
				// The store is assigned from the background thread; the rest of the class treats a
				// null featureStore as not loaded yet.
				featureStore = new FeatureStore(Navigation.this);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			onStartLoading();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The loading dialog is released whether or not loading succeeded; onFeatureStoreLoaded runs
			// only on success.
			releaseDialog();
			if (success) {
				onFeatureStoreLoaded();
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			releaseDialog();
		}
	}


	/**
	 * Runs on the UI thread once the store exists. Shapes load now if the surface is already
	 * ready; otherwise they wait for a later startShapeLoad call, for example from refreshUi.
	 */
	public void onFeatureStoreLoaded() {
		if (glView != null && glView.isReady()) startShapeLoad();
		// The rows stored before this version go into the feature store once
		if (poiDatabaseUpdatedVersion != appVersion) new ImportTask(this).execute();
	}


	/**
	 * Rebuilds the overlays on the calling thread, then on the UI thread redraws the editor and
	 * guidance, shows the full track while recording or paused and the clipped recent trail
	 * otherwise, and reloads the stored shapes once the store exists.
	 */
	@Override
	public void refreshUi() {
		this.initOverlays();
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// The route editor redraws only while drawing is set.
				if (null != routeEditor && drawing) {
					routeEditor.redraw();
				}
				if (null != routeController) {
					routeController.refreshDisplay();
				}
				if (getRecordingState() == MapControls.RecordingState.On || getRecordingState() == MapControls.RecordingState.Pause) {
					updateGpsPosition();
				}
				else {
					updateRouteOverlay();
				}
				if (getFeatureStore() != null) startShapeLoad();
			}
		});
	}


	/**
	 * Mean of the two heading samples; 0 right after a reset.
	 */
	private float averageHeading(){
		return (headingSamples[0] +headingSamples[1])/2f;
	}


	/**
	 * Does nothing until the surface exists and is ready, so it can be called during start-up and
	 * after onDestroy.
	 */
	public void requestMapRedraw() {
		if (this.glView != null && this.glView.isReady() == true) {
			this.glView.requestRender();
		}
	}

	/**
	 * Both steps run on the surface's queue: AddressIndex.invalidate(-1L), then a render request.
	 */
	@Override
	public void redrawGl() {
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				AddressIndex.invalidate(-1L);
				glView.requestRender();
			}
		});
	}

	@SuppressLint("NewApi")
	private void initEmpty() {

	}

	/** Shows a dialog for entering name of the track, which is being saved. */
	void showSaveTrackDialog(final AbstractList<TrackSaveDatabase.TrackPoint> points) {
		// A track without points gets no dialog; the recording is simply stopped.
		if (points.size() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText editText = new EditText(this);
			alert.setView(editText);

			// Make default name editable
			editText.setText(GeoUtils.fileTimestamp());
			editText.setSelectAllOnFocus(true);
			alert.setTitle(this.getString(R.string.TITLE_SAVE_TRACK));
			alert.setPositiveButton(this.getString(R.string.TITLE_SAVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Saving stops the recording before the trimmed name is stored with a blue
					// line colour, then clears the track lines through onRecordingStopped.
					getGpsService().stopRecording();
					String name = editText.getText().toString().trim();
					getFeatureStore().addTrack(name, points, GeoUtils.packRgb(0, 0, 255), "");
					infoView.setStateRecording(MapControls.RecordingState.Off);
					onRecordingStopped();
				}
			});

			alert.setNegativeButton(this.getString(R.string.DISCARD), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Discard stops the recording and clears the lines but stores nothing.
					getGpsService().stopRecording();
					infoView.setStateRecording(MapControls.RecordingState.Off);
					onRecordingStopped();
				}
			});
			// The neutral button only closes the dialog, so the recording keeps running and the
			// track stays as it is.
			alert.setNeutralButton(this.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			final AlertDialog dialog = alert.create();
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable txt) {
					String newValue = txt.toString().trim();
					// A trimmed name must have 3 to 32 characters and be encodable in CP1252; the
					// shape and point dialogs use the same test.
					if (newValue.length() < 3 || newValue.length() > 32) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
					else if (!GeoUtils.canEncodeCp1252(newValue)) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
					else {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface d) {
					editText.requestFocus();
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText,
							InputMethodManager.SHOW_IMPLICIT);
					// The watcher runs only on edits, so OK starts enabled for the prefilled
					// timestamp name.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialogManager.showDialog(dialog);
		}
		else {
			getGpsService().stopRecording();
			infoView.setStateRecording(MapControls.RecordingState.Off);
		}
	}

	/**
	 * Map rotation in degrees.
	 */
	@Override
	public double getBearing() {
		return this.mapPosition.rotation;
	}

	public void openLocationSettings() {
		showLocationSettingsDialog(this);
	}

	/**
	 * Stopping guidance clears the route and drops the controller.
	 */
	@Override
	public void stopGuidance() {
		clearRoute();
	}

	/**
	 * Returns 0 when saveAppVersion has never run.
	 */
	public int getSavedAppVersion() {
		SharedPreferences settings = getSharedPreferences("ralrovex_settings", MODE_PRIVATE);
		return settings.getInt("appversion", 0);
	}

	/**
	 * Turns a view pixel into map coordinates: offset from the view centre, rotate by the map
	 * rotation, scale by metres per pixel and add to the centre. y is subtracted because screen y
	 * grows downwards while northing grows upwards. Example: rotation 0, 2 m/px, centre (1000,
	 * 5000), a pixel 10 right of and 10 below the centre gives (1020, 4980).
	 */
	@Override
	public GeoUtils.Point2 screenToGeo(double x, double y) {
		int sw = glView.getWidth(); final int sh = glView.getHeight();
		// Do inverse map view rotation
		double angle = Math.toRadians(this.mapPosition.rotation);
		double screenX = x - (sw / 2.0f);
		double screenY = y - (sh / 2.0f);
		double geoX = screenX * Math.cos(angle) - screenY * Math.sin(angle);
		double geoY = screenX * Math.sin(angle) + screenY * Math.cos(angle);
		geoX = this.mapPosition.centerX + geoX * (this.getMetresPerPixel())   ;
		geoY = this.mapPosition.centerY - geoY * (this.getMetresPerPixel())  ;
		return new GeoUtils.Point2(geoX, geoY);
	}

	/**
	 * Uses raw screen coordinates minus the view's screen position, so events delivered to any
	 * view come out as glView pixels.
	 */
	public GeoUtils.Vector2f eventToPixel(MotionEvent evt) {
		int xy[] = new int[2];
		glView.getLocationOnScreen(xy);
		return new GeoUtils.Vector2f(evt.getRawX() - xy[0], evt.getRawY() - xy[1]);
	}


	/**
	 * -1 while no compass listener exists, that is before onCreate and after onDestroy.
	 */
	public double getHeading() {
		return this.compassListener != null ? this.compassListener.getHeading() : -1;
	}
	/**
	 * Screen pixels go to map coordinates, then to latitude and longitude, and then to the TM35FIN
	 * grid (central meridian 27°E).
	 */
	protected GeoUtils.Point2 screenToProjected(double screenX, double screenY) {
		GeoUtils.Point2 cartesian = screenToGeo(screenX, screenY);
		GeoUtils.LatLon geo = GeoUtils.inverseProjectToLatLon(cartesian.easting, cartesian.northing);
		GeoUtils.Point2 mapGrid = GeoUtils.projectToTm35fin(geo.latitude, geo.longitude);
		return new GeoUtils.Point2(mapGrid.easting, mapGrid.northing);
	}

	/**
	 * Fills the GPS menu entries; returning true suppresses the menu. This version adds nothing
	 * and returns false, so showGpsMenu shows an empty list unless a subclass fills it.
	 */
	protected boolean buildGpsMenu(ArrayList<Pair<Integer, String>> map) {
		return false;
	}


	/**
	 * Moves the centre by a screen offset, rotated into map axes and scaled to metres. At rotation
	 * 0, positive dx raises the centre easting and positive dy lowers the northing. Example: 2
	 * m/px and dy 36 move the centre 72 south.
	 */
	void panByPixels(double dx, double dy) {
		double angle = Math.toRadians(mapPosition.rotation);
		float mapDx = (float)((Math.cos(angle) * dx - Math.sin(angle) * dy ) * getMetresPerPixel());
		float mapDy = (float)((dx * Math.sin(angle) + dy * Math.cos(angle)) * getMetresPerPixel());
		double centerX = GeoUtils.clampEasting(mapPosition.centerX + mapDx);
		double centerY = GeoUtils.clampNorthing(mapPosition.centerY - mapDy);
		this.setMapCenter(centerX, centerY,  mapPosition.zoom, mapPosition.rotation);
	}

	/**
	 * r is the zoom in metres per pixel; applyMapState clamps it.
	 */
	public void setMapCenter(double x, double y, double r, double rotation) {
		applyMapState(x,y,r,rotation);
		this.requestMapRedraw();
	}

	/**
	 * Writes the clamped state into mapPosition and hands it to the surface, then refreshes the
	 * overlay view and scale bar through runOnUiThread, so the view work happens on the UI thread
	 * whichever thread calls this.
	 */
	protected void applyMapState(double centerX, double centerY, double scale, double rotation) {
		final double clampedScale = GeoUtils.clampToResolution(scale);
		MapGLView.MapState state = this.mapPosition;
		state.centerX = centerX;
		state.centerY = centerY;
		state.zoom = clampedScale;
		state.rotation = (float) rotation;
		glView.setMapState(state);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layerView.refresh();
				infoView.setMapScale(clampedScale);
			}
		});
	}

	/**
	 * Called when the map has moved. Outside tracking the current zoom becomes the remembered
	 * zoom, and the scale bar and overlay view are updated on the UI thread once infoView exists.
	 */
	@Override
	public void onMapChanged(double centerX, double centerY, final double zoom, float rotation) {
		glView.updateMapState(mapPosition);

		if (MapControls.LockState.Off == this.trackingMode) {
			this.altitude = mapPosition.zoom;
		}

		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (null != infoView) {
					infoView.setMapScale(zoom);
					layerView.refresh();
				}
			}
		});
	}

	/**
	 * Moves the map for a new location while the GPS button is Tracking, then always redraws the
	 * own marker. With trackingMode Off and no finger down, the map turns north-up and is centred
	 * on the position, or slightly ahead of it when it has drifted far from the old centre.
	 */
	protected void recenterOnFix(LocationHolder fix) {
		if (fix == null) {
			return;
		}

		if (this.gpsState == DialogHost.GpsButtonState.Tracking) {

			// The centre stays at lastPosition unless the icon is found too far off-centre below.
			double centerX = Navigation.lastPosition.easting;
			double centerY = Navigation.lastPosition.northing;
			Rect r = new Rect();
			this.glView.getLocalVisibleRect(r);
			// Only applies when tracking mode is off and the map is not touched; the map is also
			// turned back to north-up.
			if (MapControls.LockState.Off == this.trackingMode && !this.touching) {
				this.mapPosition.rotation = 0;
				double iconDisplacementFromCenterX = Math.abs(this.mapPosition.centerX - Navigation.lastPosition.easting) / this.mapPosition.zoom;
				double iconDisplacementFromCenterY = Math.abs(this.mapPosition.centerY - Navigation.lastPosition.northing) / this.mapPosition.zoom;
				float maxX = r.width() / 10;
				float maxY = r.height() / 10;
				// The offset is scaled down along its own direction until neither axis exceeds a
				// tenth of the view, and half of it is added beyond the position. Example: view
				// 1000 px wide, 1 m/px, centre easting 0, position at 300: 300 px becomes 100, so
				// the new centre is 300 + 50 = 350, leaving the own marker 50 px left of centre.
				if (iconDisplacementFromCenterX > maxX || iconDisplacementFromCenterY > maxY) {
					double displacementX = Navigation.lastPosition.easting - this.mapPosition.centerX;
					double displacementY = Navigation.lastPosition.northing - this.mapPosition.centerY;
					if (Math.abs(displacementX) / this.mapPosition.zoom > maxX) {
						displacementY *= maxX / Math.abs(displacementX / this.mapPosition.zoom);
						displacementX *= maxX / Math.abs(displacementX / this.mapPosition.zoom);
					}
					if (Math.abs(displacementY) / this.mapPosition.zoom > maxY) {
						displacementX *= maxY / Math.abs(displacementY / this.mapPosition.zoom);
						displacementY *= maxY / Math.abs(displacementY / this.mapPosition.zoom);
					}
					centerX = GeoUtils.clampEasting(Navigation.lastPosition.easting + displacementX / 2.0);
					centerY = GeoUtils.clampNorthing(Navigation.lastPosition.northing + displacementY / 2.0);
				}

				// When the position is within a tenth of the view, centerX and centerY still hold
				// lastPosition, so the map centres exactly on it.
				applyMapState(centerX + 0.0, centerY + 0.0,
						this.mapPosition.zoom, this.mapPosition.rotation);
			}
			else {
				int posYOnScreen = r.height() / 4;
				getMetresPerPixel();
				double angle = Math.toRadians(this.mapPosition.rotation);
				Math.sin(angle);
				Math.cos(angle);
			}
		}
		showOwnLocation(fix);
		this.requestMapRedraw();
	}

	/**
	 * Handles VIEW intents. content URIs and file URIs ending in .gpx are opened as streams and
	 * handed to GpxImportTask, and http or https links to any host other than the one checked are
	 * passed to that task as a URL to download.
	 */
	protected void handleIntent(Intent intent) {
		String intentAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(intentAction)) {
			Uri geoUri = intent.getData();
			if (geoUri == null) {
				return;
			}

			String scheme = geoUri.getScheme();

			// Handles geo Uris
			if ("geo".equals(scheme)) {
				String mainData = geoUri.getSchemeSpecificPart();
				if (mainData.length() > 0) {
					String[] parts = mainData.split(",");
					try {
						Double.parseDouble(parts[0]);
						Double.parseDouble(parts[1]);
					} catch (NumberFormatException e) {
						int qIdx = mainData.indexOf("q=");
						if (qIdx != -1) {
							qIdx += 2;
							mainData.substring(qIdx).length();
						}
						else {
							Log.d("", "Could not parse \"" + geoUri.toString() + "\"-Uri");
						}
					}
				}
			}
			else if (!scheme.equals("http") && !scheme.equals("https")
					|| !geoUri.getHost().equals("maps.google.com")) {
				if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
					if ("content".equals(scheme)) {
						getContext().checkCallingOrSelfUriPermission(geoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						InputStream stream = null;
						try {
							stream = getContext().getContentResolver().openInputStream(geoUri);
							if (null != stream) {
								// The import is named by the current timestamp.
								GpxImportTask task = new GpxImportTask(this, GeoUtils.fileTimestamp());
								task.execute(stream);
								// The import task reads the stream from now on
								stream = null;
							}
						} catch (Exception e) {
							Log.d("GPX", "open failed");
							Toast.makeText(this, getString(R.string.OPEN_FAILED), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					else if ("file".equals(scheme) && GeoUtils.getFileExtension(geoUri.toString()).equalsIgnoreCase(".gpx")) {
						File file = new File(geoUri.getPath());
						// A file keeps its base name as the import name.
						String name = GeoUtils.getFileBaseName(file.getName());
						FileInputStream inputStream = null;
						try {
							inputStream = new FileInputStream(geoUri.getPath());
							GpxImportTask task = new GpxImportTask(this, name);
							task.execute(inputStream);
							// The import task reads the stream from now on
							inputStream = null;
						} catch (FileNotFoundException e) {
							Toast.makeText(this, getString(R.string.OPEN_FAILED), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				else {
					// A web link is named by its last path segment, or null when it has none; the
					// task gets no stream, so it opens the URL itself.
					List<String> segments = geoUri.getPathSegments();
					String name = segments.size() > 0 ? segments.get(segments.size() - 1) : null;
					new GpxImportTask(this, name, geoUri.toString()).execute(new InputStream[0]);
				}
			}
			else {
				String path = geoUri.getPath();
				if (!path.equals("/maps")) {
					path.equals("");
				}
			}
		}
	}

	/**
	 * Pushes night mode, font scale and every layer toggle into AddressIndex, adding a flag when
	 * its toggle is on and removing it otherwise; FLAG_HIDDEN is always removed.
	 */
	protected void applyLayerSettings() {
		AddressIndex.setNightMode(this.isNightModeActive());
		AddressIndex.setFontScale(this.getFontScale());
		if (this.showSmallGameData) {
			AddressIndex.addFlag(AddressIndex.FLAG_SMALL_GAME);
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_SMALL_GAME);
		}
		if (this.showGameData) {
			AddressIndex.addFlag(AddressIndex.FLAG_GAME);
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_GAME);
		}
		if (this.showFieldData) {
			AddressIndex.addFlag(AddressIndex.FLAG_FIELD);
		} else {
			AddressIndex.removeFlag(AddressIndex.FLAG_FIELD);
		}
		if (this.showPropertyData) {
			AddressIndex.addFlag(AddressIndex.FLAG_PROPERTY);
		} else {
			AddressIndex.removeFlag(AddressIndex.FLAG_PROPERTY);
		}
		if (this.showAreaFill) {
			AddressIndex.addFlag(AddressIndex.FLAG_AREA_FILL);
		} else {
			AddressIndex.removeFlag(AddressIndex.FLAG_AREA_FILL);
		}
		if (this.showDownloadAreaData) {
			AddressIndex.addFlag(AddressIndex.FLAG_DOWNLOAD_AREAS );
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_DOWNLOAD_AREAS);
		}
		if (this.showSnowmobileRoutes) {
			AddressIndex.addFlag(AddressIndex.FLAG_SNOWMOBILE_ROUTES );
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_SNOWMOBILE_ROUTES);
		}
		if (this.showMGRSGrid) {
			AddressIndex.addFlag(AddressIndex.FLAG_MGRS_GRID );
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_MGRS_GRID);
		}
		if (this.showAviamapsDataBorders) {
			AddressIndex.addFlag(AddressIndex.FLAG_AVIAMAPS_BORDERS );
		} else {
			AddressIndex.removeFlag(AddressIndex.FLAG_AVIAMAPS_BORDERS);
		}
		AddressIndex.removeFlag(AddressIndex.FLAG_HIDDEN);
	}

	/**
	 * Labels the three choices of the ortho panel, all with the same hint, and sets lastTraceTime
	 * back to -1.
	 */
	protected void setDownloadMenuLabels() {
		lastTraceTime = -1;
		infoView.setOrthoOption(DialogHost.DownloadChoice.Download, this.getString(R.string.DOWNLOAD), getString(R.string.DOWNLOAD_HINT));
		infoView.setOrthoOption(DialogHost.DownloadChoice.Update, this.getString(R.string.UPDATE), getString(R.string.DOWNLOAD_HINT));
		infoView.setOrthoOption(DialogHost.DownloadChoice.Delete, this.getString(R.string.DELETE), getString(R.string.DOWNLOAD_HINT));
	}

	@Override
	public void showOptionsMenu() {
		this.openOptionsMenu();
	}

	@Override
	public Activity getActivity() {
		return this;
	}


    /**
     * Stores every item of a downloaded catalogue in the map database; a null result stores
     * nothing.
     */
    public static class ResultListener extends MapDownloadJsonReader.MapDownloadTask {

        @Override
        public void deliverResult(List<DownloadRepository.DownloadItem> result) {
            if (result != null) {
                MapDatabaseHelper database = RalrovexApplication.getDataManager();
                for (DownloadRepository.DownloadItem file : result) {
                    database.insertMap(file);
                }
            }
        }
    }


    /**
     * Starts the service only when it is not already running, so it stays started after this
     * activity unbinds, then binds; downloadBound records whether binding succeeded.
     */
    void bindDownloadService() {
        Intent intent = new Intent(this, RalrovexDownloadService.class);
        if (!RalrovexDownloadService.isServiceRunning(this)) {
            startService(intent);
        }
        downloadBound = this.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts the system request
     * and returns false, and the answer arrives later in onRequestPermissionsResult under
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


    protected void bindGpsService() {
        Intent intent = new Intent(this, RalrovexGPSService.class);
        // Start and bind to track service
        startService(intent);
        // gpsBound holds the bind result for the GPS service connection. BIND_ABOVE_CLIENT ranks the
        // service as more important than this activity.
        gpsBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }


    /**
     * Draws the recent part of the service's track as a trail while GPS is on and nothing is
     * recording. Points are taken from the start of the track while they stay within a
     * screen-derived distance of lastPosition and keep moving away from it. The kept part goes
     * into AddressIndex buffer 0 and buffer 1 is emptied.
     */
    public void updateRouteOverlay() {
        RalrovexGPSService service = getGpsService();
        if (service != null && gpsState != GpsButtonState.NoGPS &&
                MapControls.RecordingState.Off == getRecordingState()) {
            float[] track = service.getTrackCoordinates();
            // A track of two values or fewer draws no trail.
            if (track.length > 2) {
                Rect screen = new Rect();
                glView.getLocalVisibleRect(screen);
                // The kept track reaches at most a quarter of the smaller screen side, scaled to
                // map units. For example, a 1080x1920 view gives min(270, 480) = 270, which is
                // then multiplied by getMetresPerPixel().
                int maxDistance = Math.min(screen.width() / 4, screen.height() / 4);
                double lastDistance = 0;
                int goodLength = 0;
                for (int i = 0; i < track.length / 2; i++) {
                    double scaledDistance = maxDistance * getMetresPerPixel();
                    double currentDistance = GeoUtils.distance(track[i * 2], track[i * 2 + 1], lastPosition.easting, lastPosition.northing);
                    // goodLength keeps the points before the one being tested, but never fewer
                    // than two, so a line can always be drawn.
                    goodLength = Math.max(i, 2);
                    if (currentDistance > scaledDistance) {
                        break;
                    }
                    // Clipping also stops at the first point that is closer to lastPosition than the one
                    // before it. Only the part of the track that keeps moving outward from lastPosition
                    // is drawn.
                    if (currentDistance < lastDistance) {
                        break;
                    }
                    lastDistance = currentDistance;
                }
                final float[] clipped = new float[goodLength * 2];
                System.arraycopy(track, 0, clipped, 0, goodLength * 2);
                // The labelled block lets the readiness check skip the upload without leaving the
                // method.
                run: {
                    if(!glView.isReady()) break run;
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            AddressIndex.setBuffer(0L, clipped);
                            AddressIndex.setBuffer(1L, new float[0]);
                            glView.requestRender();
                        }});
                }
            }
        }
    }


    /**
     * Removes the listener before unbinding so no more download events reach this activity. Does
     * nothing when not bound, so a second call is harmless.
     */
    void unbindDownloadService() {
        if (downloadBound) {
            if(downloadService != null) {
                downloadService.removeListener(this);
            }
            unbindService(downloadConnection);
            downloadBound = false;
            downloadService = null;
        }
    }

    /**
     * Asks for the name and colour of a drawn route or polygon, defaulting to a timestamp and
     * blue. OK stores the shape in the background through TrackSaveTask, positioned at the first
     * point. Nothing is shown for an editor without points.
     */
    void showSaveShapeDialog(RouteEditor route, FeatureStore.FeatureType type) {
        if(route.points.size() > 0) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();

            final View dialogView = inflater.inflate(R.layout.color_picker_dialog, null);
            final EditText nameInput = (EditText) dialogView.findViewById(R.id.nameInput);
            final ColorPickerView colorPicker = (ColorPickerView) dialogView.findViewById(R.id.colorPicker);

            alert.setView(dialogView);
            nameInput.setText(GeoUtils.fileTimestamp());
            nameInput.setSelectAllOnFocus(true);
            alert.setTitle(getString(R.string.titleDialog));

            colorPicker.setColor(GeoUtils.packRgb(0x00, 0x00, 0xFF));
            alert.setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // inverseProjectInPlace turns the easting and northing in the array into
                    // latitude and longitude, which TrackSaveTask receives in that order.
                    double[] latLon = new double[] {route.points.get(0).easting, route.points.get(0).northing};
                    GeoUtils.inverseProjectInPlace(latLon, 0);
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
                    // A trimmed name of 3 to 32 characters that GeoUtils.canEncodeCp1252 accepts
                    // enables OK; anything else disables it.
                    if (name.length() >= 3 && name.length() <= 32 && GeoUtils.canEncodeCp1252(name)) {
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
                public void onShow(DialogInterface shown) {
                    // Set Focus for validation
                    nameInput.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            });
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dialogManager.showDialog(dialog);
        }
    }

    /**
     * While GPS is on, sends the whole recorded track, not clipped like updateRouteOverlay, to
     * buffer 0, and shows the recorded length whenever recording is On or paused.
     */
    public void updateGpsPosition() {
        RalrovexGPSService service = getGpsService();
        if (service != null && gpsState != GpsButtonState.NoGPS) {
            final float[] track = service.getTrackCoordinates();
            if (MapControls.RecordingState.Off != getRecordingState()) {
                infoView.showLength(getGpsService().getTrackLength(), -1.0);
            }
            run: {
                if(!glView.isReady()) break run;
                glView.queueEvent(new Runnable() {
                    public void run() {
                        AddressIndex.setBuffer(0L, track);
                        glView.requestRender();
                    }});
            }
        }
    }


    /**
     * Disables the controls first. If bound, the service gets stopIfIdle before unbinding, and
     * gpsBound is cleared so a second call does nothing.
     */
    void unbindGpsService() {
        infoView.disableControls();
        if (gpsBound) {
            // Need to make sure to unbind from the service
            if (getGpsService() != null) {
                getGpsService().stopIfIdle();
            }
            unbindService(serviceConnection);
            gpsBound = false;
        }
    }

    /**
     * Returns the map to the last location at the remembered zoom whenever trackingMode is not
     * Off; timer 1 calls it after a touch or key delay.
     */
    void refreshLocation() {
        if(MapControls.LockState.Off != this.trackingMode) {
            animateToLocation(altitude);
        }
    }

    /**
     * Writes the map position, last GPS position and every setting to "ralrovex_settings", lets
     * the subclass add its values, then commits. Coordinates are stored as floats, so a northing
     * near 6 980 000 is rounded to the nearest 0.5.
     */
    public void saveSettings() {
        SharedPreferences settings = getSharedPreferences("ralrovex_settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("coord_x", (float) mapPosition.centerX);
        editor.putFloat("coord_y", (float) mapPosition.centerY);
        editor.putFloat("scale0", (float) mapPosition.zoom);
        editor.putFloat("scale1", (float) mapPosition.zoom);
        editor.putFloat("gps_x", (float) lastPosition.easting);
        editor.putFloat("gps_y", (float) lastPosition.northing);
        editor.putBoolean("automaticNightMode", automaticNightMode);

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
        editor.putInt("poiDatabaseUpdatedVersion", poiDatabaseUpdatedVersion);
        editor.putBoolean("hasAgreed", hasAgreed);

        editor.putBoolean("showAreaFill", showAreaFill);
        editor.putBoolean("showPropertyData", showPropertyData);
        editor.putBoolean("showAviamapsDataBorders", showAviamapsDataBorders);
        editor.putBoolean("showAviamapsDataAreas", showAviamapsDataAreas);
        editor.putBoolean("showSmallGameData", showSmallGameData);
        editor.putBoolean("showGameData", showGameData);
        editor.putBoolean("showMGRSGrid", showMGRSGrid);

        editor.putBoolean("showFieldData", showFieldData);
        editor.putBoolean("showDownloadAreaData", showDownloadAreaData);
        editor.putBoolean("showSnowmobileRoutes", showSnowmobileRoutes);

        editor.putInt("newfeaturesshown", newFeaturesShown);
        editor.putString("feedbackName", feedbackName);
        editor.putString("feedbackEmail", feedbackEmail);
        editor.putString("feedbackPhone", feedbackPhone);
        editor.putFloat("draft", draft);
        editor.putFloat("height", height);

        saveSettings(editor);
        // commit writes the values before it returns, unlike apply.
        editor.commit();
    }

    /**
     * Steps the own-location mode RotatingOwnLocation to CompassLocation to OwnLocation and back
     * to RotatingOwnLocation; any other mode, such as Normal, is left alone. Leaving
     * CompassLocation also turns the map north-up. Afterwards the map is recentred on lastFix.
     */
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
        this.recenterOnFix(lastFix);
    }

    /**
     * Animates the map to the last fix at the given scale. This method requires a valid GPS location in the last fix
     */
    void animateToLocation(double scale) {
        float x = 0;
        float y = 0;
        float heading = 0;
        if (this.mapPosition.mode == MapGLView.MapMode.CompassLocation || this.mapPosition.mode == MapGLView.MapMode.RotatingOwnLocation) {
            Rect screen = new Rect();
            glView.getLocalVisibleRect(screen);
            // In the rotating modes the target is shifted a quarter of the view height times the
            // scale along the map rotation, so the own position sits off-centre. Example: view 800
            // px high, scale 2, rotation 0: the shift is 200 * 2 = 400 to the north.
            final float fourth = screen.height() / 4;
            x = (float) (fourth * scale) * (float) Math.sin(Math.toRadians(this.mapPosition.rotation));
            y = (float) (fourth * scale) * (float) Math.cos(Math.toRadians(this.mapPosition.rotation));
            heading = mapPosition.rotation;
        }
        // The layerView is reset before the animation starts, so its earlier state is not applied
        // during the move to the fix.
        layerView.reset();
        glView.animateToLocation(1000L, scale, heading, lastFix.coordinate.easting + x, lastFix.coordinate.northing + y, 1.0f);
    }

    /**
     * Stores the running appVersion, which the next loadPreferences compares against.
     */
    public void saveAppVersion() {
        SharedPreferences settings = getSharedPreferences("ralrovex_settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("appversion", appVersion);
        editor.commit();
    }

    /**
     * For each group, returns the path of the first candidate whose file exists with exactly the
     * catalogue size; a group with no such file adds nothing, so the list can be shorter than the
     * group count.
     */
    public ArrayList<String> collectExistingFiles(ArrayList<ArrayList<DownloadRepository.DownloadItem>> groups) {
        ArrayList<String> paths = new ArrayList<String>(groups.size());
        for (int i = 0; i< groups.size(); i++) {
            ArrayList<DownloadRepository.DownloadItem> files = groups.get(i);
            for (int j = 0; j < files.size(); j++) {
                DownloadRepository.DownloadItem file = files.get(j);
                // resolveItemFile is given the file's index within its group.
                DownloadRepository.FileResult result = DownloadRepository.resolveItemFile(j, file, this);
                if (result.status != DownloadRepository.FileResult.FileStatus.Error) {
                    File fi = new File(result.path);
                    if (fi.exists() && (fi.length() == file.getSize())) {
                        paths.add(result.path);
                        break;
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Normal and undefined sizes give 1.0, Large 1.3 and Huge 1.6.
     */
    public float getFontScale() {
        float fontScale = 1.0f;
        if (fontSize == MapFontSize.MapFontSizeLarge) {
            fontScale = 1.3f;
        } else if (fontSize == MapFontSize.MapFontSizeHuge) {
            fontScale = 1.6f;
        }
        return fontScale;
    }

    /**
     * Asks for the name and colour of a single point at the given latitude and longitude. On OK
     * the point is stored and, when the store returns an id above -1, drawn right away at its
     * projected position with marker group 1000.
     */
    public void showAddPointDialog(final double lat, final double lon) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.color_picker_dialog, null);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.nameInput);
        final ColorPickerView colorPicker = (ColorPickerView) dialogView.findViewById(R.id.colorPicker);

        alert.setView(dialogView);
        nameInput.setText(GeoUtils.fileTimestamp());
        nameInput.setSelectAllOnFocus(true);
        alert.setTitle(getString(R.string.titleDialog));

        colorPicker.setColor(GeoUtils.packRgb(0x00, 0x00, 0xFF));
        InputFilter[] filters = nameInput.getFilters();
        // Two extra slots are appended so the filters already on the field stay in effect next to
        // the 30-character limit and SafeTextFilter.
        InputFilter[] modified = new InputFilter[filters.length+2];
        for(int i = 0; i < filters.length; i++) {
            modified[i] = filters[i];
        }
        modified[modified.length - 2] = new InputFilter.LengthFilter(30);
        modified[modified.length - 1] = new GeoUtils.SafeTextFilter();
        nameInput.setFilters(modified);
        alert.setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Date date = new Date(System.currentTimeMillis());
                final String name = nameInput.getText().toString().trim();
                long result = getFeatureStore().addFeature(name, lat, lon, FeatureStore.FeatureType.Point, date, date, 0.0f, "OTHER", colorPicker.getColor(), colorPicker.getColor(), "", true);
                if(result > -1) {
                    GeoUtils.Point2 point = GeoUtils.projectToUtm(lat, lon);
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
                if (name.length() >= 3 && name.length() <= 32 && GeoUtils.canEncodeCp1252(name)) {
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
            public void onShow(DialogInterface shown) {
                // Set Focus for validation
                nameInput.requestFocus();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        // Clearing these flags lets the dialog window take keyboard focus, and
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard with it.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialogManager.showDialog(dialog);
    }

    /**
     * Switches the lock between Off and On. A Keys lock is only left through the key handlers, so
     * this returns without change. Unlocking vibrates for 50 ms, and applyLockState then updates
     * orientation and GPS.
     */
    @Override
    public void toggleLock() {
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
        if(MapControls.LockState.Off == this.trackingMode) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
        }
        applyLockState();
    }

    /**
     * Reads the settings dialog back. Offsets that fail to parse keep their old values; font size
     * and map mode come from spinner positions through fromCode; COG positions 1 to 7 give Half to
     * Thirty and any other position Zero. Finally the map mode is applied again, with night mode
     * taking priority, and everything is saved.
     */
    protected void onSettingsDialogClick(DialogInterface dialogInterface, int which) {
        Dialog dialog = (Dialog) dialogInterface;
        // set draft
        EditText draftInput = (EditText) dialog
                .findViewById(R.id.offsetXInput);
        try {
            draft = (float) Double.parseDouble(draftInput
                    .getText().toString());
        } catch (Exception e) {
            // ok - use old
        }
        // set height
        EditText heightInput = (EditText) dialog
                .findViewById(R.id.offsetYInput);
        try {
            height = (float) Double.parseDouble(heightInput
                    .getText().toString());
        } catch (Exception e) {
            // ok - use old
        }
        this.automaticNightMode = ((Switch) dialog.findViewById(R.id.autoNightSwitch)).isChecked();
        MapFontSize tempFontSize = MapFontSize.fromCode((
                (Spinner) dialog.findViewById(R.id.fontSizeSpinner))
                .getSelectedItemPosition());
        if (tempFontSize != fontSize) {
            fontSize = tempFontSize;
            // Only a changed font size is sent to the surface.
            glView.setFontScale(getFontScale());
        }
        CogInterval tempCog = CogInterval.NotDefined;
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

        mapMode = MapMode.fromCode((
                (Spinner) dialog.findViewById(R.id.mapModeSpinner))
                .getSelectedItemPosition());
        applyAutoNightMode();
        saveSettings();
    }

    /**
     * With a Keys lock back does nothing; with an On lock a toast says the map is locked. Only
     * when unlocked are settings saved, GPS switched to NoGPS and the activity closed.
     */
    @Override
    public void onBackPressed() {
        if(MapControls.LockState.Keys == this.trackingMode) {
            return;
        }
        if(MapControls.LockState.Off != this.trackingMode) {
            Toast toast = Toast.makeText(this, getString(R.string.lockedMessage), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            saveSettings();
            requestGpsState(DialogHost.GpsButtonState.NoGPS);
            super.onBackPressed();
            // The GPS service is stopped after leaving only when no recording is on and isRecordingSupported()
            // is false.
            if (getGpsService() != null && (getRecordingState() != MapControls.RecordingState.On && !this.isRecordingSupported())) {
                getGpsService().stopSelf();
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // layerView may still be null when the configuration changes, so it is checked before
        // reset.
        if (layerView != null) {
            layerView.reset();
        }
        // Screen rotation changes the compass offset.
        updateCompassRotation();
    }

    /**
     * The settings button's context menu inflates the same map_menu, so its items go through
     * onOptionsItemSelected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!onOptionsItemSelected(item)) {
            return super.onContextItemSelected(item);
        }
        return true;
    }




    /**
     * Returns -1 when to is null or the scaled distance is not strictly below radiusPixels. from
     * must not be null. Example: scaled deltas 3 and 4 give 5, which is returned only if the
     * radius is above 5.
     */
    public double distanceIfWithin(GeoUtils.Point2 from, GeoUtils.Point2 to, double radiusPixels) {
        if (to != null) {
            final double dx = Math.abs(to.easting - from.easting) / getMetresPerPixel();
            final double dy = Math.abs(to.northing - from.northing) / getMetresPerPixel();
            double distance = Math.sqrt((dx * dx) + (dy * dy));
            if (distance < radiusPixels)
                return distance;
        }
        return -1;
    }

    /**
     * Drops the task when the surface is already gone, so background tasks finishing after
     * onDestroy do nothing.
     */
    @Override
    public void queueGlEvent(Runnable task) {
        if (glView != null) {
            glView.queueEvent(task);
        }
    }


    /**
     * Counterpart of onStartLoading. Each call lowers the counter, and the dialog closes once it
     * is below 1. The counter is clamped at 0, so an extra release cannot make a later
     * onStartLoading close early. Example: two loads running give 2; the first release leaves 1
     * and the dialog stays.
     */
    @Override
    public void releaseDialog() {
        if (--dialogCounter < 1) {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }
        }
        if (dialogCounter <0 ) dialogCounter=0;
    }

    /**
     * Reads every setting with the current field as default, so missing keys keep their initial
     * values. Coordinates and zoom are clamped to the allowed range, and unknown enum codes fall
     * back to their normal values. onCreate runs it before any view exists.
     */
    void loadPreferences() {
        SharedPreferences settings = getSharedPreferences("ralrovex_settings", MODE_PRIVATE);
        final int loadedAppVersion = settings.getInt("appversion", appVersion);
        if (loadedAppVersion != appVersion) {
            onAppVersionChanged(loadedAppVersion, appVersion);
        }
        mapPosition.centerX = GeoUtils.clampEasting(settings.getFloat("coord_x", (float )mapPosition.centerX));
        mapPosition.centerY = GeoUtils.clampNorthing(settings.getFloat("coord_y", (float )mapPosition.centerY));
        mapPosition.zoom = GeoUtils.clampToResolution(settings.getFloat("scale0", (float )mapPosition.zoom));
        // The remembered zoom starts as the loaded zoom.
        altitude = getMetresPerPixel();

        multisampleMode = MultisampleMode.fromCode(settings.getInt("smoothing", multisampleMode.getValue()));
        if (multisampleMode == null) multisampleMode = MultisampleMode.MultisampleOff;

        automaticNightMode = settings.getBoolean("automaticNightMode", automaticNightMode);

        fontSize = MapFontSize.fromCode(settings.getInt("fontsize", fontSize.getValue()));
        if (fontSize == null) fontSize = MapFontSize.MapFontSizeNormal;

        mapMode = MapMode.fromCode(settings.getInt("mapmode", mapMode.getValue()));
        if (mapMode == null) mapMode = MapMode.MapModeNormal;

        int cog = settings.getInt("COGTime", cogInterval.getValue());
        // Values below 30 are minutes; convert them to seconds.
        if (cog < 30) cog *= 60;

        // Example: an older stored 2 becomes 120 seconds and matches Two.
        cogInterval = CogInterval.fromCode(cog);
        if (cogInterval == null) cogInterval = CogInterval.Zero;

        // The default here is false rather than the field, so without a stored key the terms are
        // always asked for.
        hasAgreed = settings.getBoolean("hasAgreed", false);
        showAreaFill = settings.getBoolean("showAreaFill", showAreaFill);
        showPropertyData = settings.getBoolean("showPropertyData", showPropertyData);
        showAviamapsDataBorders     = settings.getBoolean("showAviamapsDataBorders", showAviamapsDataBorders);
        showAviamapsDataAreas       = settings.getBoolean("showAviamapsDataAreas", showAviamapsDataAreas);
        showDownloadAreaData  = settings.getBoolean("showDownloadAreaData", showDownloadAreaData);
        showSnowmobileRoutes = settings.getBoolean("showSnowmobileRoutes", showSnowmobileRoutes);
        showGameData = settings.getBoolean("showGameData", showGameData);
        showMGRSGrid       = settings.getBoolean("showMGRSGrid", showMGRSGrid);
        showSmallGameData = settings.getBoolean("showSmallGameData", showSmallGameData);
        poiDatabaseUpdatedVersion = settings.getInt("poiDatabaseUpdatedVersion", poiDatabaseUpdatedVersion);
        showFieldData = settings.getBoolean("showFieldData", showFieldData);

        newFeaturesShown = settings.getInt("newfeaturesshown", 0);

        feedbackName = settings.getString("feedbackName", "");
        feedbackEmail = settings.getString("feedbackEmail", "");
        feedbackPhone = settings.getString("feedbackPhone", "");

        draft = settings.getFloat("draft", 0.0f);
        height = settings.getFloat("height", 0.0f);

        onLoadPreferences(settings);
    }


    /**
     * Clamps the position and encodes the label in CP1252 on the calling thread, then adds the
     * marker on the surface's queue. The ready check is repeated there because the surface may
     * have gone in between.
     */
    protected void queueMarker(final long id, final double x, final double y, final String label, final int rgba) {
        final double clampedX = GeoUtils.clampEasting(x);
        final double clampedY = GeoUtils.clampNorthing(y);
        final byte[] labelBytes = GeoUtils.encodeCp1252Bytes(label);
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

    /**
     * Fills the dialog from the current settings; only the positive button applies it, and a touch
     * outside does not close it.
     */
    public void showSettingsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.map_settings_dialog, null);

        populateSettings(v);

        builder.setView(v);
        builder.setTitle(R.string.e);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.g1, new DialogInterface.OnClickListener() {

            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int id) {
                onSettingsDialogClick(dialog, id);
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.k, new DialogInterface.OnClickListener() {

            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialogManager.showDialog(dialog);

    }

    /**
     * The positive button leads on to the source chooser; the negative one restores the default
     * view.
     */
    public void showResetViewDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.B1);
        builder.setMessage(R.string.A1);
        builder.setCancelable(true).setPositiveButton(R.string.I,

                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        showSourceChooser();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.q1, new DialogInterface.OnClickListener() {
                    // Restores the default position from the field initializers. Overlays are
                    // rebuilt only if showDownloadAreaData actually changed.
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        altitude = 1150;
                        setMapCenter(998848, 6980270, 1150, 0.0);
                        if (!showDownloadAreaData) {
                            showDownloadAreaData = true;
                            initOverlays();
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        dialogManager.showDialog(alert);
    }

    /**
     * Inactive moves to Tracking. NoGPS asks for Tracking even without a fix, showing a notice
     * first. Tracking opens the GPS menu and keeps its state. With no GPS service the state is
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
                Toast.makeText(getApplicationContext(), getString(R.string.z1),
                        Toast.LENGTH_LONG).show();
            }
            requestGpsState(GpsButtonState.Tracking);
        } else if (gpsState == GpsButtonState.Tracking) {
            showGpsMenu();
        }
        return gpsState;
    }

    /**
     * Three choices: the first calls initMapView, the second onMapPause and the third onMapResume,
     * all subclass hooks. Back does not cancel it.
     */
    public void showSourceChooser() {
        final CharSequence[] items = {
                getString(R.string.S),
                getString(R.string.U),
                getString(R.string.T)
        };
        ListAdapter adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.I));
        builder.setCancelable(false);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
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
        dialogManager.showDialog(alert);
    }

    /**
     * Saves lastFix in cachedLocation, lets buildGpsMenu fill the entries and passes the chosen
     * entry's code to onGpsMenuItemSelected.
     */
    public void showGpsMenu() {
        cachedLocation = lastFix;
        final ArrayList<Pair<Integer, String>> entries = new ArrayList<>();
        // A true result means no list is to be shown.
        if (buildGpsMenu(entries)) {
            return;
        }
        String[] titles = new String[entries.size()];
        for (int index = 0; index < entries.size(); index++) {
            titles[index] = entries.get(index).second;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.menuListItem, titles);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPS");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onGpsMenuItemSelected(entries.get(which).first);
            }
        });
        AlertDialog alert = builder.create();
        dialogManager.showDialog(alert);
    }

    /**
     * True for the night map mode. With automatic night mode and a known location, true whenever
     * the sun's phase there is not Day. The phase is worked out at most every 30 s of
     * elapsedRealtime: computed at 100 000 ms, it is reused until 130 000 ms.
     */
    @Override
    public boolean isNightModeActive() {
        Long curTime = new Long(android.os.SystemClock.elapsedRealtime());
        if (this.mapMode == MapMode.MapModeNight)
            return true;
        if (automaticNightMode && lastFix != null) {
            Pair<GeoUtils.SolarCalculator.DaylightPhase, Long > cached = cachedDaylightPhase;
            if (cached == null || cached.second < curTime) {
                GeoUtils.SolarCalculator.DaylightPhase value = GeoUtils.SolarCalculator.getDaylightPhase(lastFix.location.getLatitude(), lastFix.location.getLongitude());
                cachedDaylightPhase = new Pair<>(value, curTime + 1000 * 30);
            }
            return GeoUtils.SolarCalculator.DaylightPhase.Day != cachedDaylightPhase.first;
        }
        return false;
    }

    /**
     * Positive asks for the permissions again without rationale; negative opens the app settings
     * page, where a permission refused for good can still be granted.
     */
    public void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        builder.setTitle(R.string.Q0);
        builder.setMessage(R.string.M0);
        builder.setPositiveButton(R.string.K0,
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int id) {
                        requestLocationPermissions(false);
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(R.string.L0,
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int id) {
                        showAppSettings();
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Called when the GPS service connects. Enables the controls, draws the track or trail, sets
     * the recording indicator, and if a recording is running registers again and switches to
     * Tracking, so a new activity takes up a recording that is already going.
     */
    public void syncRecordingState() {

        infoView.enableControls();
        if (getRecordingState() == MapControls.RecordingState.On ||
                getRecordingState() == MapControls.RecordingState.Pause) {
            updateGpsPosition();
        } else {
            updateRouteOverlay();
        }
        infoView.setStateRecording(getRecordingState());
        if (getRecordingState() == MapControls.RecordingState.On) {
            getGpsService().registerListener(this);
            requestGpsState(GpsButtonState.Tracking);
        }
    }

    /**
     * Only the latest task is kept, weakly, so onDestroy can cancel it; earlier tasks run to the
     * end.
     */
    @Override
    public void startShapeLoad() {
        ShapeLoadTask task = new ShapeLoadTask(this);
        shapeLoadTaskRef = new WeakReference<ShapeLoadTask >(task);
        task.execute();
    }

    /**
     * Acts on a touch menu choice at the touched point. The routing choices show a marker labelled
     * with the point in degrees, minutes and seconds and start a route of the matching type;
     * feedback uses the projected point; the save choices convert to latitude and longitude. An
     * unknown code does nothing.
     */
    protected void handleMenuAction(MotionEvent event, MapControls.LockState lockState, int code) {
        MapMenuItem item=MapMenuItem.fromCode(code);
        if (item==null) return;

        final GeoUtils.Vector2f pixel = eventToPixel(event);
        GeoUtils.Point2 projected = screenToGeo(pixel.componentX, pixel.componentY);

        switch (item) {
            case MENU_CALC_SEA: {
                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + GeoUtils.formatDms(latlon.latitude) + "  E " + GeoUtils.formatDms(latlon.longitude), RouteType.Sea);
                break;
            }
            case MENU_CALC_ROAD_FASTEST: {
                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + GeoUtils.formatDms(latlon.latitude) + "  E " + GeoUtils.formatDms(latlon.longitude), RouteType.Fastest);
                break;
            }
            case MENU_CALC_LINE: {
                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + GeoUtils.formatDms(latlon.latitude) + "  E " + GeoUtils.formatDms(latlon.longitude), RouteType.Drawn);
                break;
            }
            case MENU_SEND_FEEDBACK: {
                showFeedbackDialog(screenToProjected(pixel.componentX, pixel.componentY));
                break;
            }
            case MENU_CALC_SNOWMOBILE: {
                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showMarker(projected, "N " + GeoUtils.formatDms(latlon.latitude) + "  E " + GeoUtils.formatDms(latlon.longitude), RouteType.Snowmobile);
                break;
            }
            case MENU_SAVE_LOCATION: {
                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(projected.easting, projected.northing);
                showAddPointDialog(latlon.latitude, latlon.longitude);
                break;
            }
            case MENU_SAVE_GPS_LOCATION: {
                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(gpsPosition.easting, gpsPosition.northing);
                showAddPointDialog(latlon.latitude, latlon.longitude);
                break;
            }
            case MENU_COPY_TO_PASTEBOARD: {
                GeoUtils.Point2 point = screenToGeo(pixel.componentX, pixel.componentY);

                GeoUtils.LatLon latlon = GeoUtils.inverseProjectToLatLon(point.easting, point.northing);

                copyCoordinates(latlon.latitude, latlon.longitude);
                break;
            }
        }
    }

    /**
     * Opens the address held in a string resource in a browser.
     */
    public void openWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.x1)));
        startActivity(browserIntent);
    }

    /**
     * Parses the two fields with the limits 54 and 71 for latitude and 10 and 33 for longitude,
     * projects the point and adds a marker with id -1 when it lies inside isInFinlandBounds. Any
     * failure shows an error toast and removes the -1 marker, so no marker from an earlier input
     * remains.
     */
    void showLatLonInputDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.lat_lon_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.i0);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.r1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                EditText latEditText = (EditText) dialogView.findViewById(R.id.E);
                EditText lonEditText = (EditText) dialogView.findViewById(R.id.H);
                String latString = latEditText.getText().toString();
                String lonString = lonEditText.getText().toString();

                try {
                    double lat = GeoUtils.parseCoordinate(latString, 54.0, 71.0);
                    double lon = GeoUtils.parseCoordinate(lonString, 10.0, 33.0);
                    GeoUtils.Point2 projected = GeoUtils.projectToUtm(lat, lon);
                    if (!GeoUtils.isInFinlandBounds((int)projected.easting, (int)projected.northing))
                        throw new Exception();
                    addMarker(-1, projected.easting, projected.northing, "N " + GeoUtils.formatDegreesMinutes(lat) + "  E " + GeoUtils.formatDegreesMinutes(lon),
                                  GeoUtils.packArgb(0, 0, 228, 190), true);

                } catch (Exception ignored) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Z), Toast.LENGTH_SHORT).show();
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
     * Same flow as showLatLonInputDialog, except the whole text goes to v0.i_2 and the marker
     * label is that object's g() result.
     */
    void showTextCoordinateDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.coordinate_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.i0);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.r1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                EditText coordinateInput = (EditText) dialogView.findViewById(R.id.X);
                String coordinateText = coordinateInput.getText().toString();


                try {
                    v0.i_2 parser = new v0.i_2(coordinateText);

                    v0.e_2 result = parser.e();
                    GeoUtils.Point2 projected = GeoUtils.projectToUtm(result.c(), result.e());
                    if (!GeoUtils.isInFinlandBounds((int)projected.easting, (int)projected.northing)) {
                        Log.d("MapApp", "isValidCoordinates failed :" + projected.easting + " " + projected.northing);
                        throw new Exception();
                    }
                    addMarker(-1, projected.easting, projected.northing, parser.g(), GeoUtils.packArgb(0, 0, 228, 190), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.Z), Toast.LENGTH_SHORT).show();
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
     * Default gestures: a tap down opens the touch menu, a tap up goes to onTouchRelease, and
     * flings go to Navigation.onFling, which returns false in this class.
     */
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
            if (e1 == null) {
                return true;
            }
            return Navigation.this.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Raw touch callbacks: a down checks for a tap on the own position and is always consumed; an
     * up passes the point to layerView.handleDrag and is not consumed.
     */
    class MapTouchListener implements GestureDetector.TouchCallback {

        @Override
        public boolean onTouchDown(MotionEvent e) {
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


    /**
     * Preferences are loaded before the views, so the surface starts with the saved state and
     * multisampling choice; both services are bound, the views are stacked glView, layerView,
     * infoView, and the feature store loads in the background at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only the text before the first semicolon of manufacturer and model is kept.
        String[] devices = (Build.MANUFACTURER+" "+Build.MODEL).split(";", -1);
        deviceName = devices[0];

        try {
            // appVersion stays 0 if the package cannot be found.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        loadPreferences();

        onGlSurfaceReady();

        routeEditor = new RouteEditor(0L);
        Calendar c = Calendar.getInstance();
        routeCounter = (c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE))*60+c.get(Calendar.SECOND);

        compassListener = new CompassListener();

        bindGpsService();
        bindDownloadService();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Tablets keep the status bar; other devices start full screen.
        if (GeoUtils.isTablet(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen = false;
        } else {
            fullScreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A FlagHolder is only present when the activity is recreated after a configuration
        // change. The splash dialog is shown only on a fresh start.
        FlagHolder fh = (FlagHolder) getLastNonConfigurationInstance();
        if (null == fh) {
            showSplashDialog();
        }

        orthoIndex = new OrthoPictureFileIndex(this, RalrovexApplication.orthoTileGrid);
        orthoIndex.scanDirectories();
        // Each picture is uploaded as soon as it has loaded.
        pictureCache = new PictureCache(orthoIndex) {
            @Override
            protected void onPictureLoaded(CachedPicture pic) {
                uploadTextures(java.util.Collections.singletonList(pic), glView, MapControls.OrthoState.Hybrid);
            }
        };

        // Multisampling is fixed when the surface is built, which is why changing it goes through
        // reloadMap.
        glView = new MapGLView(this, MultisampleMode.MultisampleOn == multisampleMode);

        setContentView(glView);
        glView.setMapState(mapPosition);

        layerView = new RouteEngine(Navigation.this);
        addContentView(layerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        applyAutoNightMode();

        infoView = new MapControls(this);
        addContentView(infoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        infoView.disableControls();

        // Above VERSION_CODES.M the settings button opens the menu as a context menu, which
        // openOptionsMenu relies on.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            registerForContextMenu( infoView.getSettingsButton());
        }

        // Zooms around the pinch focus: the map point under the focus when the pinch starts stays
        // under the fingers while the scale changes.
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

                        // Zoom is metres per pixel, so spreading the fingers (factor above 1)
                        // divides it and zooms in. Example: starting at 4 m/px, factor 2 gives 2
                        // m/px.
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

                        // The focus offset in metres is rotated by the map rotation and taken from
                        // the anchor, giving the centre that keeps the anchor under the focus,
                        // with y flipped as in screenToGeo.
                        double dx = ((wx * Math.cos(ct)) - (wy * Math.sin(ct)));
                        double dy = ((wy * Math.cos(ct)) + (wx * Math.sin(ct)));

                        double cX = GeoUtils.clampEasting(anchor.easting-dx);
                        double cY = GeoUtils.clampNorthing(anchor.northing+dy);

                        setMapCenter(cX, cY,
                                mapPosition.zoom, mapPosition.rotation);
                        return false;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                        scaling = true;
                        startZoom = mapPosition.zoom;
                        focusX = scaleGestureDetector.getFocusX();
                        focusY = scaleGestureDetector.getFocusY();
                        // The anchor is taken once when the pinch starts, and each later step
                        // places the map relative to it rather than to the previous step.
                        anchor = anchorAt(focusX, focusY);
                        glView.getLocalVisibleRect(viewRect);
                        return true;
                    }

                    public GeoUtils.Point2 anchorAt(double x, double y) {
                        return screenToGeo(x, y);
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                        scaling = false;
                    }
                });

        initEmpty();

        gestureDetector = new GestureDetector(Navigation.this, new GestureHandler());
        gestureDetector.setTouchCallback(new MapTouchListener());

        new LoadFeatureStoreTask().execute();

        Intent intent = getIntent();

        if (null != intent) {
            // An intent replayed from the recent apps list is not handled again.
            if (!wasRelaunched()) {
                handleIntent(intent);
            }
        }
        timers.resume();

        enableImmersiveMode();
    }

    /**
     * Same menu and check marks as the options menu, used by the settings button above
     * VERSION_CODES.M.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);

        updateMenuChecks(menu);
    }

    /**
     * The checks are set here as well as in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);

        updateMenuChecks(menu);

        return true;
    }

    /**
     * Cancels the last shape load, unbinds both services, releases the views and helpers and sets
     * the fields to null, so queueGlEvent and the null checks in late callbacks find nothing to
     * act on; the content views are removed one by one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A pending load task is cancelled without interrupting it.
        if (null != shapeLoadTaskRef.get()) {
            shapeLoadTaskRef.get().cancel(false);
        }

        unbindGpsService();
        setGpsService(null);

        glView.release();
        infoView.release();

        layerView.destroy();

        glView = null;
        infoView = null;
        layerView = null;

        scaleDetector = null;
        gestureDetector = null;
        featureStore = null;

        routeEditor = null;

        loadingDialog = null;
        magneticField = null;
        compassListener = null;
        timers = null;
        splashDialog = null;

        ViewGroup group = (ViewGroup) findViewById(android.R.id.content);

        while (group.getChildCount() > 0) {
            group.removeViewAt(0);
        }

        unbindDownloadService();
        downloadService = null;

        System.gc();
    }

    /**
     * Mouse wheel zoom: a negative vertical axis multiplies the metres per pixel by 1.2 and zooms
     * out, anything else divides by 1.2 and zooms in. Example: 10 m/px becomes 12 or about 8.33.
     * Unlike the zoom keys, this does not update the remembered zoom.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        //check if it came from mouse
        if((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_SCROLL:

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

    /**
     * Keyboard and gamepad control. Zoom keys change metres per pixel by 1.2; B and A jump to the
     * finest or coarsest zoom only when that is past the current one; the arrows pan and leave
     * tracking; C and the D-pad centre start tracking or cycle the location mode; D toggles the
     * Keys lock. A handled key with tracking on restarts timer 1 with 6.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        final double step = 1.2;
        final double finestZoomFactor = 0.5;

        glView.onUserMoved(false);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            case KeyEvent.KEYCODE_BUTTON_5:
            case KeyEvent.KEYCODE_BUTTON_9:

                mapPosition.zoom = GeoUtils.clampToResolution(mapPosition.zoom * step);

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
                scaleKeyStep();
                handled = true;
                break;

            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_DPAD_CENTER:

                // Only the switch to tracking counts as handled
                if (MapControls.LockState.Off != trackingMode) {
                    // A pending return to the position happens at once instead of waiting; without
                    // one the location mode cycles.
                    if (timers.getCount(1) > 0) {
                        timers.cancel(1);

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
                // The finest zoom is half of 480 / dpi metres per pixel: 0.5 at 480 dpi, 1.0 at
                // 240 dpi.
                double limit = 480d / dpi * finestZoomFactor;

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
                // The coarsest zoom is 15 times 480 / dpi: 15 metres per pixel at 480 dpi.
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

                // Example: iconSize 36 with keyStepScale 5 after Ctrl pans 180 pixels.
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

                // On and Off both lead to Keys, and Keys returns to Off rather than to the earlier
                // state.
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

            if (MapControls.LockState.Off != trackingMode) {
                timers.schedule(1, 6);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing any key ends the Ctrl speed-up.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyStepScale = 1d;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Intents sent to the running activity are handled at once, unlike the first intent, which
     * onCreate skips when it comes from history.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Each layer item flips its flag, tells the surface whether that layer is hidden and then
     * either rebuilds the overlays or resets the map, depending on the layer. Multisampling
     * recreates the activity. Other items go to the base class only up to VERSION_CODES.M and
     * return false above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuMultisample) {
            if (multisampleMode == MultisampleMode.MultisampleOff) {
                multisampleMode = MultisampleMode.MultisampleOn;
                item.setChecked(true);
            } else {
                multisampleMode = MultisampleMode.MultisampleOff;
                item.setChecked(false);
            }
            reloadMap();
            return true;
        } else if (item.getItemId() == R.id.U) {
            showSettingsDialog();
            return true;
        } else if (item.getItemId() == R.id.O) {
            openWebsite();
            return true;
        } else if (item.getItemId() == R.id.menuAutoCenter) {
            showAreaFill = !showAreaFill;
            glView.setAreaFillHidden(!showAreaFill);

            closeOptionsMenu();
            glView.resetMap();
            return true;
        } else if (item.getItemId() == R.id.menuScale) {
            showDownloadAreaData = !showDownloadAreaData;
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == R.id.menuSnowmobileRoutes) {
            showSnowmobileRoutes = !showSnowmobileRoutes;

            closeOptionsMenu();
            glView.setSnowmobileRoutesHidden(!showSnowmobileRoutes);
            initOverlays();
            return true;
        } else if (item.getItemId() == R.id.menuPropertyData) {
            showPropertyData = !showPropertyData;

            closeOptionsMenu();
            glView.setPropertyHidden(!showPropertyData);
            initOverlays();
            return true;
        } else if (item.getItemId() == R.id.menuExtraData) {
            showAviamapsDataAreas = !showAviamapsDataAreas;
            glView.setAviamapsAreasHidden(!showAviamapsDataAreas);
            closeOptionsMenu();
            initOverlays();

            return true;
        } else if (item.getItemId() == R.id.menuLoading) {
            showAviamapsDataBorders = !showAviamapsDataBorders;
            glView.setAviamapsBordersHidden(!showAviamapsDataBorders);
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == R.id.menuFieldData) {
            showFieldData = !showFieldData;
            glView.setFieldHidden(!showFieldData);
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == R.id.menuGameData) {
            showGameData = !showGameData;
            glView.setGameHidden(!showGameData);
            closeOptionsMenu();
            glView.resetMap();
            return true;
        } else if (item.getItemId() == R.id.menuNightMode) {
            showMGRSGrid = !showMGRSGrid;
            glView.setMGRSGridHidden(!showMGRSGrid);
            closeOptionsMenu();
            initOverlays();
            return true;
        } else if (item.getItemId() == R.id.menuSmallGameData) {
            showSmallGameData = !showSmallGameData;
            glView.setSmallGameHidden(!showSmallGameData);
            closeOptionsMenu();
            glView.resetMap();
            return true;
        } else if (item.getItemId() == R.id.Q) {
            showLatLonInputDialog();
            return true;
        }else if (item.getItemId() == R.id.P) {
            showTextCoordinateDialog();
            return true;
        }else if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            return super.onOptionsItemSelected(item);
        }

        return false;
    }

    /**
     * Pauses controls and timers, saves the settings, stops the location check, compass and GPS
     * listener, and pauses the surface and tile loader. The GPS service itself stays bound; only
     * the listener is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        infoView.pause();
        timers.pause();

        saveSettings();

        cancelLocationCheck();

        compassListener.unregister();

        if (null != getGpsService()) {
            getGpsService().unregisterListener();
        }

        glView.onPause();
        pictureCache.stopLoader();
    }

    /**
     * Code 123 is the location request, which needs nothing more here. Code 1231 is the storage
     * permission for the GPX export: the export starts when it is granted, and otherwise
     * askPermission explains and asks again if the system wants a rationale.
     */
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

                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            handled = true;

                            new GpxExportTask().execute();
                        }
                    }

                }

                if (!handled) {
                    askPermission(getString(R.string.J0), Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Restores what onPause stopped and recalculates dpi and iconSize from the surface metrics, so
     * key zoom limits and pan steps follow the current screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        hideSystemUi();

        glView.onResume();
        pictureCache.startLoader();

        infoView.setMapScale(mapPosition.zoom);

        updateCompassRotation();

        // The listener is registered again only while the GPS button is not NoGPS.
        if (null != getGpsService() && gpsState != GpsButtonState.NoGPS) {
            getGpsService().registerListener(this);
        }

        compassListener.start();
        startLocationCheck();

        timers.resume();

        DisplayMetrics metrics = glView.getMetrics();

        dpi = metrics.densityDpi;
        iconSize = Math.min(metrics.heightPixels, metrics.widthPixels) / 30;
    }

    /**
     * Returning any object marks the restart as a configuration change, so onCreate skips the
     * splash.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        final FlagHolder fh = new FlagHolder();
        fh.enabled = false;
        return fh;
    }

    /**
     * With a Keys lock every touch is swallowed. With an On lock each touch restarts timer 1 with
     * 3, delaying the return to the own position. The event then goes to layerView, the pinch
     * detector and the gesture detector, in that order, and is never reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (MapControls.LockState.Keys == trackingMode) {
            return true;
        } else if (MapControls.LockState.Off != trackingMode) {
            timers.schedule(1, 3);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                glView.onUserMoved(false);
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // touching is cleared only when the last pointer lifts.
                if (event.getPointerCount() == 1) {
                    touching = false;
                }
                break;
        }

        layerView.onTouchEvent(event);

        // Single-finger moves are kept from the pinch detector; downs, ups and multi-finger moves
        // still reach it.
        if (!(event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() <= 1)) {
            scaleDetector.onTouchEvent(event);
        }

        gestureDetector.handleTouchEvent(event);
        return false;
    }

    /**
     * Focus comes back after dialogs and the notification shade, when the system may have shown
     * the status bar; it is hidden now and again 500 ms later.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            hideSystemUi();

            handler.postDelayed(hideUiRunnable, 500);
        }
    }

    /**
     * Up to VERSION_CODES.M, on screens larger than large the configuration is briefly reported as
     * large while the menu opens and then restored. Above it, the menu is shown as a context menu
     * anchored at the middle of the settings button.
     */
    @Override
    public void openOptionsMenu() {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            Configuration config = getResources().getConfiguration();
            int originalScreenLayout = config.screenLayout;

            // Show the menu as on a large screen when the screen is larger
            if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                config.screenLayout = originalScreenLayout & ~Configuration.SCREENLAYOUT_SIZE_XLARGE
                        | Configuration.SCREENLAYOUT_SIZE_LARGE;
                super.openOptionsMenu();
                config.screenLayout = originalScreenLayout;
            } else {
                super.openOptionsMenu();
            }
        } else{
            int centerX = infoView.getSettingsButton().getWidth() / 2;
            int centerY = infoView.getSettingsButton().getHeight() / 2;
            infoView.getSettingsButton().showContextMenu(centerX, centerY);
        }
    }



    /**
     * Collects a feedback report about the given projected point. Contact fields are prefilled
     * from the last report, and choosing the last entry of the type spinner shows a free-text
     * field whose text becomes the feature name. Send stores the contact details for next time and
     * hands the report to the GPS service.
     */
    public void showFeedbackDialog(final GeoUtils.Point2 point) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.feedbackDialog, null);

        TextView txtName = (EditText) v.findViewById(R.id.feedbackName);
        if (!feedbackName.isEmpty()) txtName.setText(feedbackName);
        TextView txtEmail = (EditText) v.findViewById(R.id.feedbackEmail);
        if (!feedbackEmail.isEmpty()) txtEmail.setText(feedbackEmail);
        TextView txtPhone = (EditText) v.findViewById(R.id.feedbackPhone);
        if (!feedbackPhone.isEmpty()) txtPhone.setText(feedbackPhone);
        final EditText customField = (EditText) v.findViewById(R.id.feedbackCustomType);
        customField.setVisibility(View.GONE);
        Spinner menuSpinner=(Spinner) v.findViewById(R.id.feedbackType);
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
        builder.setTitle(R.string.feedbackTitle);

        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(R.string.send,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface returned, int id) {
                                Dialog receiver = (Dialog) returned;
                                TextView txtName = (EditText) receiver.findViewById(R.id.feedbackName);
                                TextView txtEmail = (EditText) receiver.findViewById(R.id.feedbackEmail);
                                TextView txtPhone = (EditText) receiver.findViewById(R.id.feedbackPhone);
                                feedbackName = txtName.getText().toString();
                                feedbackEmail = txtEmail.getText().toString();
                                feedbackPhone = txtPhone.getText().toString();
                                GeoUtils.Feedback feedback = new GeoUtils.Feedback();
                                feedback.sentDate = new Date();
                                Spinner menuSpinner=(Spinner) receiver.findViewById(R.id.feedbackType);
                                if (menuSpinner.getAdapter().getCount() - 1 == menuSpinner.getSelectedItemPosition()) {
                                    EditText customField = (EditText) receiver.findViewById(R.id.feedbackCustomType);
                                    feedback.featureName = customField.getText().toString();
                                } else {
                                    EditText customField = (EditText) receiver.findViewById(R.id.feedbackCustomType);
                                    feedback.featureName = menuSpinner.getSelectedItem().toString();
                                }
                                TextView txtDescription = (EditText) receiver.findViewById(R.id.feedbackDescription);
                                feedback.description = txtDescription.getText().toString();
                                menuSpinner = (Spinner) receiver.findViewById(R.id.feedbackReason);
                                feedback.reason = menuSpinner.getSelectedItem().toString();
                                feedback.location   = new GeoUtils.Point2(point.easting, point.northing);
                                feedback.contactName = feedbackName;
                                feedback.contactEmail = feedbackEmail;
                                feedback.contactPhone = feedbackPhone;
                                getGpsService().sendFeedback(feedback);
                                returned.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        dialogManager.showDialog(alert);
    }

    /**
     * Applies a GPS button state only if allowed. Tracking is always passed on. Inactive is
     * refused while the state is NoGPS. NoGPS is refused while recording is On or isRecordingSupported() is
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
                if(getRecordingState() == MapControls.RecordingState.On || isRecordingSupported()) {
                    return false;
                }
                return setGpsState(newState);
        }
        return false;
    }

    /**
     * Handles a tap in tracking mode. Only a tap passing the radius-30 test against lastPosition, with a
     * GPS state other than NoGPS, is consumed.
     */
    public boolean onTrackingTouch(MotionEvent event) {
        boolean processed=false;
        GeoUtils.Vector2f p = eventToPixel(event);
        double targetZoom = mapPosition.zoom;
        // target zoom
        if (DialogHost.GpsButtonState.NoGPS != gpsState && isPointWithinRadius(p.componentX, p.componentY, 30, lastPosition)) {
            // Zoom in fourfold, but from 4.1 m/px or coarser jump straight to 4. Example: 2 m/px
            // becomes 0.5, and 10 becomes 4.
            targetZoom = targetZoom < 4.1 ? targetZoom / 4.0 : 4.0;
            targetZoom = GeoUtils.clampToResolution(targetZoom);
            requestGpsState(DialogHost.GpsButtonState.Tracking);
            glView.animateToLocation(1000L, targetZoom, mapPosition.rotation, lastPosition.easting, lastPosition.northing, 1.0f);
            processed=true;
        }
        return processed;
    }

    /**
     * Non-cancelable notice. With fullExit the button goes through onBackPressed, so the lock and
     * recording checks there still apply; otherwise it only closes the dialog.
     */
    protected void showExitPrompt(boolean fullExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.exitPromptTitle);
        if (fullExit) {
            builder.setMessage(R.string.exitPromptMessage);
        } else {
            builder.setMessage(R.string.exitPromptMessage);
        }
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.exitPromptButton), new DialogInterface.OnClickListener() {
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
     * Builds the entries with buildTouchMenu, where true suppresses the menu, and passes the
     * chosen code together with the original event to handleMenuAction.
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
        ArrayAdapter<String> choices = new ArrayAdapter<String>(this, R.layout.menuListItem, strings);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.touchMenuTitle);
        builder.setAdapter(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleMenuAction(event, lockState, items.get(which).first);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void askPermission(String message, final String permission, final int requestCode) {
        // The explanation dialog is shown only when shouldShowRequestPermissionRationale returns true for this permission;
        // otherwise nothing happens.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(true);
            adb.setTitle(R.string.permissionTitle);
            adb.setMessage(message);
            // Allow asks for the permission through ensurePermission; deny opens the app settings
            // page.
            adb.setPositiveButton(R.string.permissionAllow,  new DialogInterface.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ensurePermission(permission, requestCode);
                    dialog.cancel();
                }
            });
            adb.setNegativeButton(R.string.permissionDeny, new DialogInterface.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showAppSettings();
                    dialog.cancel();
                }
            });
            adb.create().show();
        }
    }

    /**
     * Fills items with the touch menu entries and returns true to suppress the menu; this version
     * always returns false. Send feedback is always first. A tap near lastPosition offers only the
     * GPS-location save. Routing entries need a previous fix, and each router is offered only when
     * available.
     */
    protected boolean buildTouchMenu(final MotionEvent event, final MapControls.LockState lockState, ArrayList<Pair<Integer, String>> items) {
        gpsPosition = lastPosition;
        GeoUtils.Vector2f p = eventToPixel(event);
        items.add(new Pair<Integer, String>(MapMenuItem.MENU_SEND_FEEDBACK.code, getString(R.string.menuSendFeedback)));
        if (isPointWithinRadius(p.componentX, p.componentY, 30, lastPosition)) {
            // tracking position
            items.add(new Pair<Integer, String>(MapMenuItem.MENU_SAVE_GPS_LOCATION.code, getString(R.string.menuSaveGpsLocation)));
        } else {
            items.add(new Pair<Integer, String>(MapMenuItem.MENU_SAVE_LOCATION.code, getString(R.string.menuSaveLocation)));
            if (null != lastFix) {
                // Routing data is loaded before the router flags are read, so data sets downloaded
                // meanwhile show up in the menu.
                loadRoutingData();
                if (AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING)) {
                    items.add(new Pair<Integer, String>(MapMenuItem.MENU_CALC_ROAD_FASTEST.code, getString(R.string.menuCalcRoadFastest)));
                }
                if (AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                    items.add(new Pair<Integer, String>(MapMenuItem.MENU_CALC_SEA.code, getString(R.string.menuCalcSea)));
                }
                if (showSnowmobileRoutes && AddressIndex.isEnabled(AddressIndex.SNOWMOBILE_ROUTING)) {
                    items.add(new Pair<Integer, String>(MapMenuItem.MENU_CALC_SNOWMOBILE.code, getString(R.string.menuCalcSnowmobile)));
                }
                items.add(new Pair<Integer, String>(MapMenuItem.MENU_CALC_LINE.code, getString(R.string.menuCalcLine)));
            }
            items.add(new Pair<Integer, String>(MapMenuItem.MENU_COPY_TO_PASTEBOARD.code, getString(R.string.menuCopyToPasteboard)));
        }
        return false;
    }

    /**
     * OK only closes. The second button records appVersion in newFeaturesShown, which saveSettings
     * stores and onSplashDismissed compares against.
     */
    protected void showFirstRunDialog() {
        if(!firstRunShown) {
            firstRunShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.firstRunTitle);
            builder.setMessage(R.string.firstRunMessage);
            builder
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                public void onClick(DialogInterface returned, int id) {
                                    returned.cancel();
                                }
                            })
                    .setNegativeButton(R.string.dontShowAgain, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        public void onClick(DialogInterface returned, int id) {
                            newFeaturesShown = appVersion;
                            returned.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            dialogManager.showDialog(alert);
        }
    }

    /**
     * The splash gets the stored agreement, so for a user who already agreed it fades out by
     * itself.
     */
    protected void showSplashDialog() {
        splashDialog = new SplashDialog(this, hasAgreed);
        splashDialog.show();
    }

    /**
     * The point goes to layerView; the method always returns false.
     */
    public boolean onMapDrag(MotionEvent event) {
        boolean processed=false;
        GeoUtils.Vector2f p = eventToPixel(event);
        layerView.handleDrag(p.componentX, p.componentY);
        return processed;
    }

    /**
     * Keeps the bound service, sets its offset to zero and brings recording and GPS state in line
     * with it.
     */
    public void handleServiceConnected(ComponentName className, IBinder service) {
        RalrovexGPSService.LocalBinder binder = (RalrovexGPSService.LocalBinder) service;
        setGpsService(binder.getService());
        getGpsService().setOffset(0, 0);
        syncRecordingState();
    }

    /**
     * Clears the route text and drawing and drops the controller, so the next route request builds
     * a new one with a fresh RouteState serial.
     */
    protected void clearRoute() {
        infoView.showRouteInfo(null, null, false);
        if (null != routeController) {
            routeController.clearRoute();
            routeController = null;
        }
    }

    /**
     * Timer 0 runs the location timeout check and timer 1 returns to the own position; both are
     * posted to the UI thread again with the same liveness check. Other ids return false.
     */
    public boolean onTimerExpired(int id) {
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
     * Switches style only when the mode changes: both views get the night flag and the surface
     * loads the style named by getModeName. Returns whether a switch happened.
     */
    public boolean setMapMode(final MapMode newMode) {
        boolean processed = false;
        if (newMode != activeMapMode) {
            activeMapMode = newMode;
            layerView.setNightMode(MapMode.MapModeNight == newMode);
            glView.setNightMode(MapMode.MapModeNight == activeMapMode);
            String file = getModeName(activeMapMode);
            glView.loadStyle(file);
            processed = true;
        }
        return processed;
    }

    /**
     * Ending a drawing turns one point into the add-point dialog and several points into a polygon
     * dialog when closed or a route dialog otherwise, then restores the normal gestures. Starting
     * a drawing clears the editor and installs EditGestureHandler.
     */
    @Override
    public void toggleDrawing() {
        if (drawing) {
            drawing = false;
            if (routeEditor.points.size() == 1) {
                // display point
                double[] v = {routeEditor.points.get(0).easting, routeEditor.points.get(0).northing};
                GeoUtils.inverseProjectInPlace(v, 0);
                showAddPointDialog(v[0], v[1]);
            } else if (routeEditor.points.size() > 1) {
                if (routeEditor.isClosed()) {
                    addPolygon(routeEditor);
                } else {
                    addRoute(routeEditor);
                }
                // A new editor is made because the save dialog keeps the old one for
                // TrackSaveTask.
                routeEditor = new RouteEditor(0);
            }
            routeEditor.clear();
            infoView.setStateDrawing(false);
            gestureDetector = new GestureDetector(this, new GestureHandler());
            gestureDetector.setTouchCallback(new MapTouchListener());
        } else {
            drawing = true;
            routeEditor.clear();
            infoView.setStateDrawing(true);
            gestureDetector = new GestureDetector(this, new EditGestureHandler());
        }
    }

    void unregisterFromGps() {
        if(getGpsService() != null) {
            getGpsService().unregisterListener();
        }
    }

    /**
     * A fix with positive speed that is older than 5000 ms is treated as stationary. The
     * location-check timer is restarted even when there is no fix.
     */
    public void checkLocationTimeout() {
        if (null != lastFix) {
            // Automatic night mode is checked on every round, so the style can change at dusk
            // without user action.
            applyAutoNightMode();
            if (0 < lastFix.speed) {
                if (5000 < System.currentTimeMillis() - lastFix.getTime()) {
                    // 5s timeout
                    lastFix.speed = 0;
                    resetHeadingSamples();
                    updateSpeedView();
                }
            }
        }
        startLocationCheck();
    }

    /**
     * Empties both track buffers on the surface queue.
     */
    void clearTrackLines() {
        final float[] buffer = new float[0];
        if(glView.isReady()) {
            glView.queueEvent(new Runnable() {
                public void run() {
                    AddressIndex.setBuffer(0L, buffer);
                    AddressIndex.setBuffer(1L, buffer);
                    glView.requestRender();
                }
            });
        }
    }

    /**
     * Saves first because recreate runs onDestroy and onCreate, and onCreate reloads everything
     * from the preferences.
     */
    protected void reloadMap() {
        saveSettings();
        this.recreate();
    }

    /**
     * save true opens the record dialog with the current track, whether On or Pause. Otherwise
     * On pauses, and Pause resumes only if Tracking is granted. Without a connected service
     * nothing changes.
     */
    @Override
    public void applyRecordingState(boolean save) {
        switch (getRecordingState()) {
            case On:
                if(getGpsService() != null) {
                    if (save) {
                        showSaveTrackDialog(getGpsService().getTrackPoints());
                    } else {
                        getGpsService().pauseRecording();
                        infoView.setStateRecording(MapControls.RecordingState.Pause);
                    }
                }
                break;
            case Pause:
                if(getGpsService() != null) {
                    if (save) {
                        showSaveTrackDialog(getGpsService().getTrackPoints());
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
     * Spinner positions equal the enum values for font size and map mode. The COG spinner uses
     * positions 0 to 7 for Zero to Thirty, the inverse of onSettingsDialogClick. Offsets are shown
     * only when positive, and the offset section is hidden when isOffsetSupported returns false.
     */
    protected void populateSettings(View v) {
        int selection = 0;
        Spinner fontSpinner=(Spinner) v.findViewById(R.id.fontSizeSpinner);
        fontSpinner.setSelection(fontSize.getValue());
        selection = 0;
        Spinner mapSpinner=(Spinner) v.findViewById(R.id.mapModeSpinner);
        mapSpinner.setSelection(mapMode.getValue());
        EditText editHeight = (EditText) v.findViewById(R.id.offsetYInput);
        EditText editDraft = (EditText) v.findViewById(R.id.offsetXInput);
        Spinner cogSpinner = (Spinner) v.findViewById(R.id.cogSpinner);
        Switch autoNightSwitch = (Switch) v.findViewById(R.id.autoNightSwitch);
        autoNightSwitch.setChecked(automaticNightMode);
        if(isOffsetSupported()) {
            if (0 < draft) editDraft.setText("" + draft);
            if (0 < height) editHeight.setText("" + height);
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
            LinearLayout offsetLayout = (LinearLayout) v.findViewById(R.id.offsetLayout);
            offsetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Locking fixes the screen orientation and asks for Tracking. Unlocking sets CompassLocation
     * and cycles once, which lands on OwnLocation with north up and recentres, then gives
     * orientation back to the user.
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
     * While locked, four alternating volume presses switch between the On and Keys locks. The
     * event is always passed on to the normal key handling afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code=event.getKeyCode();
        int action=event.getAction();
        if (MapControls.LockState.Off != trackingMode) {
            if (KeyEvent.KEYCODE_VOLUME_DOWN == code || KeyEvent.KEYCODE_VOLUME_UP == code) {
                if (volumeKeyHandler.onVolumeKey(code, action)) {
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
     * Starts guidance from lastPosition to newPos with the given router; the controller is created
     * on first use and reused after that. A drawn line shows only its name, other types also a
     * routing-in-progress note.
     */
    @Override
    public void showMarker(GeoUtils.Point2 newPos, String name, RouteType route) {
        if (null == routeController) {
            routeController = new RouteController(1L, lastPosition, newPos);
        }
        if (RouteType.Drawn == route) {
            infoView.showRouteInfo(name, "", false);
        }
        routeController.startRoute(lastPosition, newPos, -600.0F, route);
        if (RouteType.Drawn != route) {
            infoView.showRouteInfo(name, getString(R.string.routeInProgress), false);
        }
    }

    /**
     * Copies the point in decimal degrees, degrees and minutes, and degrees, minutes and seconds,
     * one per line, followed by the v0.i_2 text when building it does not throw.
     */
    protected void copyCoordinates(double latitude, double longitude) {
        String msg = "";
        try {
            v0.i_2 position = new v0.i_2(longitude, latitude);
            msg = position.toString() + "\n";
        } catch (Exception e) {
        }
        msg = "N " + GeoUtils.formatDecimalDegrees(latitude) + "  E " + GeoUtils.formatDecimalDegrees(longitude) + "\n N " + GeoUtils.formatDegreesMinutes(latitude) + "  E " + GeoUtils.formatDegreesMinutes(longitude) + "\n N " + GeoUtils.formatDms(latitude) + "  E " + GeoUtils.formatDms(longitude) + "\n" + msg;
        copyText(msg);
    }

    /**
     * Same redraws as refreshUi without rebuilding the overlays, and always starts a shape load.
     */
    protected void refreshOverlays() {
        if (null != routeEditor && drawing) {
            routeEditor.redraw();
        }
        if (null != routeController) {
            routeController.refreshDisplay();
        }

        if (getRecordingState() == MapControls.RecordingState.On || getRecordingState() == MapControls.RecordingState.Pause) {
            updateGpsPosition();
        } else {
            updateRouteOverlay();
        }
        new ShapeLoadTask(this).execute();
    }

    /**
     * Uses the night map when isNightModeActive says so and the user's mapMode otherwise; returns
     * true only when the style actually changed.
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
     * Dismisses and reports once; the field is set to null so a second call does nothing.
     */
    protected void dismissSplashDialog(boolean complete) {
        if (splashDialog != null) {
            splashDialog.dismiss();
            onSplashDismissed(complete);
            splashDialog = null;
        }
    }

    /**
     * dialogCounter grows by one on each call, even if the dialog is already showing. Nothing
     * happens while finishing.
     */
    @Override
    public void onStartLoading() {
        if (!isFinishing()) {
            showLoadingDialog();
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            dialogCounter++;
        }
    }


	/**
	 * Route kinds, used both for guidance and for each edited leg; each kind picks its own router
	 * and line colour.
	 */
	public enum RouteType {
		Drawn(0),
		Shortest(1),
		Fastest(2),
		Saved(3),
		Sea(4),
		Snowmobile(5);

		private final int value;

		RouteType(final int newValue) {
			value = newValue;
		}
	}

	/**
	 * Receives the code of the chosen GPS menu entry.
	 */
	protected void onGpsMenuItemSelected(int code) {
		MapMenuItem.fromCode(code);
	}

	@Override
	public Context getContext() {
		return this;
	}

	protected abstract void initMapView();

	/**
	 * Guidance from a start to a destination. It starts an Overlay routing task, receives the
	 * result through the OverlayListener callbacks matched by state.index, tracks progress from
	 * each location in RouteTracker and draws the remaining route under requestId.
	 */
	public class RouteController implements Overlay.OverlayListener {
		final float arrowSize = 10.0f;
		/**
		 * Vertices drawn at each direction point: the first six pairs form two triangles covering
		 * a 10 by 10 square, the last six two triangles of a trapezoid from y 11 to 40.
		 */
		float[] arrowShape =
			new float[]{-arrowSize / 2, arrowSize / 2, arrowSize / 2, arrowSize / 2,
				-arrowSize / 2, -arrowSize / 2, -arrowSize / 2, -arrowSize / 2,
				+arrowSize / 2, +arrowSize / 2, +arrowSize / 2, -arrowSize / 2,
				-arrowSize / 3, 11.0f, -arrowSize, 4 * arrowSize, +arrowSize,
				4 * arrowSize, -arrowSize / 3, 11.0f, +arrowSize,
				4 * arrowSize, +arrowSize / 3, 11.0f};
		/**
		 * Where a position lies relative to the current route: the closest point on it, the
		 * segment index, the distance off the route, and the distance and time already covered.
		 * The empty constructor means no match, with segmentIndex -1 and offRouteDistance -1.
		 */
		public class RouteSnapshot {
			public final double time;
			public final double[] position;
			public final double[] points;
			public final int segmentIndex;
			public final double offRouteDistance;
			public final double distanceAlong;

			public RouteSnapshot() {
				points = new double[2];
				position = new double[2];
				segmentIndex = -1;
				offRouteDistance = -1;
				distanceAlong = 0;
				time = 0;
			}

			/**
			 * For a calculated route every segment is tested and the nearest kept, with the
			 * distance travelled up to the end of that segment; for a drawn route only the
			 * straight start to end line is tested. A best distance beyond maxDistance resets
			 * everything to the no-match values.
			 */
			public RouteSnapshot(GeoUtils.Point2 pt, double maxDistance) {
				double bestDistance = 100000000.0, distanceTraveledToPoint, timeTraveled;
				double[] projection = new double[2];
				int index = 0;
				position = new double[]{pt.easting, pt.northing};
				if (null != state) {
					double[] projectionPt = new double[2];
					if (RouteType.Drawn != state.type) {
						double distanceTraveled = 0.0;
						distanceTraveledToPoint = 0.0;
						index = -1;
						// Find the nearest segment of the calculated route
						for (int i = 0; i < state.coords.length / 2 - 1; i++) {
							double distance = GeoUtils.distanceToSegment(pt, state.coords[i * 2],
								state.coords[i * 2 + 1], state.coords[i * 2 + 2],
								state.coords[i * 2 + 3], projectionPt);
							distanceTraveled += GeoUtils.distance(state.coords[i * 2],
								state.coords[i * 2 + 1], state.coords[i * 2 + 2],
								state.coords[i * 2 + 3]);
							if (distance < bestDistance) {
								System.arraycopy(projectionPt, 0, projection, 0, 2);
								bestDistance = distance;
								index = i;
								distanceTraveledToPoint = distanceTraveled;
							}
						}
						timeTraveled = 0.0;
						if (bestDistance <= maxDistance) {
							distanceTraveled = 0.0;
							// Time is summed over the speed segments: whole segments up to the one
							// holding the travelled distance, which adds only its part. Example:
							// 1000 m at 36 km/h (10 m/s) then 2000 m at 72 km/h (20 m/s), with
							// 1500 m travelled: 100 + 500 / 20 = 125 s.
							for (Overlay.OverlayMarker marker : state.segments) {
								if (!(distanceTraveled + marker.distance < distanceTraveledToPoint)) {
									timeTraveled +=
										(distanceTraveledToPoint - distanceTraveled) /
											GeoUtils.kmhToMs(marker.speed);
									break;
								}
								timeTraveled += marker.distance / GeoUtils.kmhToMs(marker.speed);
								distanceTraveled += marker.distance;
							}
						}
					} else {
						double distance =
							GeoUtils.distanceToSegmentEnds(pt, startPoint, endPoint, projectionPt);
						if (distance < 100000000.0) {
							System.arraycopy(projectionPt, 0, projection, 0, 2);
							bestDistance = distance;
						} else {
							index = -1;
						}
						distanceTraveledToPoint = 0.0;
						timeTraveled = 0.0;
					}
					// Too far away to count as being on the route
					if (bestDistance > maxDistance) {
						projection = new double[2];
						bestDistance = -1;
						distanceTraveledToPoint = 0.0;
						timeTraveled = 0.0;
						index = -1;
					}
				} else {
					distanceTraveledToPoint = 0.0;
					timeTraveled = 0.0;
					index = -1;
				}
				points = projection;
				segmentIndex = index;
				offRouteDistance = bestDistance;
				distanceAlong = distanceTraveledToPoint;
				time = timeTraveled;
			}
		}

		/**
		 * Copy of the route's direction points; empty when there is no state.
		 */
		public float[] getPoints() {
			int size = 0;
			if (null != state) {
				size += state.drawPoints.length;
			}
			float[] dst = new float[size];
			if (null != state) {
				System.arraycopy(state.drawPoints, 0, dst, 0, state.drawPoints.length);
				size += state.drawPoints.length;
			}
			return dst;
		}

		/**
		 * Decides on each location whether the route must be calculated again. counter holds the
		 * last off-route distance, and a check happens only once the distance moved plus counter
		 * exceeds 50; starting at 51 makes the first location always check.
		 */
		public class RouteTracker {
			public final RouteType mode;
			private int counter = 51;
			private LocationHolder fix = null;
			private GeoUtils.Point2 anchor;
			public RouteSnapshot snapshot = new RouteSnapshot();

			public RouteTracker(GeoUtils.Point2 pt, RouteType mode) {
				this.mode = mode;
				reset(pt);
			}

			public void reset(GeoUtils.Point2 pt) {
				counter = 51;
				fix = null;
				anchor = pt;
				snapshot = new RouteSnapshot();
			}

			/**
			 * Drawn routes simply restart from the location. Otherwise the snapshot is refreshed
			 * every time, and when a check is due and the location is more than 50 off the route,
			 * or not on it, a new route of the tracker's type starts there, with the location's
			 * heading when known. Returns true when a restart happened.
			 */
			public boolean update(LocationHolder location) {
				boolean restart = false;
				if (RouteType.Drawn == mode) {
					// Drawn routes start at the current position
					startPoint = location.coordinate;
					restart = true;
				} else {
					// Distance moved since the last fix that was checked
					int distance = null != fix ?
						(int)location.location.distanceTo(fix.location) :
						51;
					snapshot = new RouteSnapshot(location.coordinate, 50.0);
					if (distance + counter > 50) {
						fix = location;
						// Off the route: start a new route from the current position
						if (snapshot.offRouteDistance < 0.0 ||
							snapshot.offRouteDistance > 50.0) {
							counter = 0;
							startPoint = location.coordinate;
							double deg = location.hasHeading() ?
								location.getHeading() :
								-600.0f;
							if (RouteType.Fastest == activeRoute.mode) {
								startFastestRoute((float)deg);
							} else if (RouteType.Shortest == activeRoute.mode) {
								startShortestRoute((float)deg);
							} else if (RouteType.Sea == activeRoute.mode) {
								startSeaRoute((int)(draft * 10), (int)(height * 10));
							} else if (RouteType.Snowmobile == activeRoute.mode) {
								startSnowmobileRoute((float)deg);
							} else {
								startFastestRoute((float)deg);
							}
							restart = true;
						} else {
							// Example: 20 off the route sets counter to 20, so the next check
							// waits until the position has moved more than 30.
							counter = (int)snapshot.offRouteDistance;
						}
					}
				}
				return restart;
			}
		}

		RouteState state;
		/**
		 * Start of the remaining route; moved to the current position whenever the route restarts.
		 */
		GeoUtils.Point2 startPoint;
		GeoUtils.Point2 endPoint;
		public RouteTracker activeRoute = null;
		/**
		 * Key under which the route line and arrows are stored in AddressIndex; clearRoute empties
		 * them under the same key.
		 */
		private final long requestId;

		RouteController(long requestId, GeoUtils.Point2 ptFrom, GeoUtils.Point2 ptTo) {
			this.requestId = requestId;
			startPoint = ptFrom;
			endPoint = ptTo;
			state = new RouteState(requestId);
		}

		/**
		 * Drops the state and empties the drawn line and arrows on the surface queue.
		 */
		public void clearRoute() {
			this.state = null;
			if (glView.isReady()) {
				glView.queueEvent(new Runnable() {
					@Override
					public void run() {
						float[] routePointsArray = new float[0];
						AddressIndex.setRouteCoords(requestId, routePointsArray);
						float[] directions = new float[0];
						AddressIndex.setRouteArrows(requestId, arrowShape, new float[0], directions,
							GeoUtils.packRgb(255, 0, 0));

						glView.requestRender();
					}
				});
			}
		}

		/**
		 * Starts a new tracker toward target, resets the state, cancelling any running task, and
		 * starts the matching router; a drawn route is only shown as a straight line.
		 */
		public void startRoute(GeoUtils.Point2 source, GeoUtils.Point2 target, float bearing,
			RouteType type) {
			activeRoute = new RouteTracker(target, type);
			state.reset();
			startPoint = source;
			endPoint = target;

			// -600 is passed as the heading when none is known; RouteTracker.update uses the same
			// value for locations without a heading.
			if (RouteType.Fastest == type) {
				startFastestRoute(-600.0f);
			} else if (RouteType.Shortest == type) {
				startShortestRoute(-600.0f);
			} else if (RouteType.Sea == type) {
				startSeaRoute((int)(draft * 10), (int)(height * 10));
			} else if (RouteType.Snowmobile == type) {
				startSnowmobileRoute(-600.0f);
			} else {
				this.refreshDisplay();
			}
		}

		/**
		 * Returns whether the tracker started a new route; the display is refreshed either way.
		 */
		public boolean advanceAlongRoute(LocationHolder loc) {
			boolean recreateFromPoint = activeRoute.update(loc);
			refreshDisplay();
			return recreateFromPoint;
		}

		/**
		 * Builds the remaining route line: the start or snapped position, then the calculated
		 * points after the nearest segment, then the destination. It also shows the remaining
		 * distance, time and number of direction points. Without a calculated route the distance
		 * is the straight line and no time is shown. Once the nearest segment index is above 0 the
		 * line starts at the snapped point.
		 */
		public void refreshDisplay() {
			double[] points = new double[]{startPoint.easting, startPoint.northing};
			int startIndex = 0;
			double distance = GeoUtils.distance(startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing), time = -1;
			if (activeRoute.snapshot.segmentIndex > 0) {
				points = activeRoute.snapshot.points;
				startIndex = activeRoute.snapshot.segmentIndex + 1;
			}
			GeoUtils.packArgb(0xe4, 0x00, 0x00, 200);
			int[] destinationStart = new int[1];
			// Remaining distance, time and points from the nearest segment on
			int routePointsArrayLength = 0;
			if (RouteType.Drawn != state.type) {
				// totalDistance and totalTime hold the total distance and time from the last route result.
				// Subtracting the snapshot's progress gives what remains.
				distance = state.totalDistance - activeRoute.snapshot.distanceAlong;
				// Example: a 12 000 m, 900 s route with 3000 m and 200 s covered shows 9000 m and
				// 700 s remaining.
				time = state.totalTime - activeRoute.snapshot.time;
				routePointsArrayLength += state.coords.length - startIndex * 2;
				destinationStart[0] += state.coords.length / 2 - startIndex;
			}

			// The array holds the start pair, the remaining route coordinates and the end pair,
			// hence the extra 4.
			final int markerStart = destinationStart[0],
				markerLength = routePointsArrayLength + 4;
			destinationStart[0] += 2;

			final int color = state.color;
			final float[] routePointsArray = new float[markerLength];

			routePointsArray[0] = (float)points[0];
			routePointsArray[1] = (float)points[1];

			if (RouteType.Drawn != state.type) {
				System.arraycopy(state.coords, startIndex * 2, routePointsArray, 2,
					state.coords.length - startIndex * 2);
				routePointsArrayLength = state.coords.length - startIndex * 2 + 2;
			} else {
				routePointsArrayLength += 2;
			}
			routePointsArray[routePointsArrayLength] = (float)endPoint.easting;
			routePointsArray[routePointsArrayLength + 1] = (float)endPoint.northing;

			final float[] directions = getPoints();
			if (glView.isReady()) {
				glView.queueEvent(new Runnable() {
					@Override
					public void run() {
						AddressIndex.setRouteCoords(requestId, routePointsArray);
						AddressIndex.setRouteArrows(requestId, arrowShape, new float[0], directions,
							GeoUtils.packRgb(255, 0, 0));
						glView.requestRender();
					}
				});
			}

			String wayPoints = "";
			if (directions.length > 0) {
				wayPoints = getResources()
					.getQuantityString(R.plurals.pointCount, directions.length / 2,
						directions.length / 2);
			}
			boolean hasValues = directions.length > 0;
			// time stays -1 for a drawn route, so only distance and point count are shown.
			if (-1 == time) {
				infoView.setRouteStatus(
					GeoUtils.formatLength(distance) + " " + wayPoints,
					hasValues);
			} else {
				infoView.setRouteStatus(
					GeoUtils.formatLength(distance) + " " +
					GeoUtils.formatHoursMinutes((long)time) + " " + wayPoints,
					hasValues);
			}
		}

		/**
		 * Cancels a running routing task, sets the pending colour and starts a road router from
		 * startPoint to endPoint tagged with state.index; the result comes back through
		 * onRouteResult. The display is refreshed at once so the pending line shows.
		 */
		public void startFastestRoute(float heading) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			state.color = GeoUtils.packArgb(0x8c, 0x8c, 0x8c, 200);
			Overlay overlay = new Overlay(AddressIndex.ROUTER_ROAD, state.index, RouteType.Fastest, this, 0, 0,
					heading);
			state.task = new WeakReference<>(overlay);
			overlay.execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		/**
		 * Same flow as startFastestRoute with the shortest road type.
		 */
		public void startShortestRoute(float heading) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			state.color = GeoUtils.packArgb(0x8c, 0x8c, 0x8c, 200);
			Overlay overlay = new Overlay(AddressIndex.ROUTER_ROAD, state.index, RouteType.Shortest, this, 0, 0,
					heading);
			state.task = new WeakReference<>(overlay);
			overlay.execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		/**
		 * Same flow with the snowmobile router and its own pending colour.
		 */
		public void startSnowmobileRoute(float heading) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			// Color for route
			state.color = GeoUtils.packArgb(0xff, 20, 147, 220);
			// Launch route task
			Overlay overlay = new Overlay(AddressIndex.ROUTER_SNOWMOBILE, state.index, RouteType.Snowmobile, this,
					0, 0, heading);
			state.task = new WeakReference<>(overlay);
			overlay.execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		/**
		 * Uses the sea router with the given offsets and no heading.
		 */
		public void startSeaRoute(int offsetx, int offsety) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			// Color for route
			state.color = GeoUtils.packArgb(0xff, 20, 147, 220);
			// Launch route task
			Overlay overlay = new Overlay(AddressIndex.ROUTER_SEA, state.index, RouteType.Sea, this, offsetx,
					offsety, -600.0f);
			state.task = new WeakReference<>(overlay);
			overlay.execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		// Resets the route and tells the user that routing failed
		@Override
		public void onRouteFailed(int requestId) {
			// Only our own request
			if (null != state && state.index == requestId) {
				state.reset();
				refreshDisplay();
				infoView.setRouteStatus(getString(R.string.routeFailed), true);
			}
		}

		@Override
		public void onRouteResult(final RouteType type, final int taskIndex,
			final float[] path, final int[] directions, final double distance,
			final double time, final ArrayList<GeoUtils.Vector2f> points,
			final ArrayList<Overlay.OverlayMarker> segments) {
			// Results for an older request, with another state.index, are ignored.
			if (null != state && state.index == taskIndex) {
				state.update(type, path, directions, distance, time, segments, points);
				this.refreshDisplay();
			}
		}

		/**
		 * Result of the last routing request plus a weak reference to the task computing it; index
		 * is a fresh serial from routeCounter used to match results.
		 */
		class RouteState {
			public float[] coords;
			public int[] indices;
			public float[] drawPoints = new float[0];
			public int index;
			public int color;
			public RouteType type = RouteType.Drawn;
			public double totalDistance = 0, totalTime = 0;
			public WeakReference<Overlay> task = new WeakReference<>(null);
			public ArrayList<Overlay.OverlayMarker> segments;
			private final long ownerId;

			private void setPoints(ArrayList<GeoUtils.Vector2f> source) {
				drawPoints = new float[source.size() * 2];
				for (int i = 0; i < source.size(); ++i) {
					drawPoints[i * 2] = source.get(i).componentX;
					drawPoints[i * 2 + 1] = source.get(i).componentY;
				}
			}

			RouteState(long requestId) {
				this.ownerId = requestId;
				index = routeCounter++;
				color = GeoUtils.packArgb(0, 0, 0xe4, 220);
			}

			/**
			 * Back to an uncalculated drawn route with the default colour, cancelling a running
			 * task.
			 */
			public void reset() {
				segments = null;
				drawPoints = new float[0];
				coords = null;
				indices = null;
				type = RouteType.Drawn;
				totalDistance = 0;
				totalTime = 0;
				color = GeoUtils.packArgb(0, 0, 0xe4, 220);
				AsyncTask task = this.task.get();
				if (null != task) {
					task.cancel(true);
					this.task.clear();
				}
			}

			/**
			 * Stores a routing result and picks the line colour by route type; Snowmobile falls to
			 * the default branch and keeps the colour set when its request started.
			 */
			public void update(final RouteType type, final float[] path, final int[] directions,
				final double distance, final double time, final ArrayList<Overlay.OverlayMarker> segments,
				final ArrayList<GeoUtils.Vector2f> points) {
				coords = path;
				indices = directions;
				totalDistance = distance;
				totalTime = time;
				this.type = type;
				setPoints(points);
				this.segments = segments;

				switch (type) {
					case Drawn:
						color = GeoUtils.packArgb(0, 0, 0xe4, 200);
						break;
					case Shortest:
						color = GeoUtils.packArgb(0, 0x7d, 0xe4, 200);
						break;
					case Fastest:
						color = GeoUtils.packArgb(0x7d, 0, 0xe4, 200);
						break;
					case Saved:
						color = GeoUtils.packArgb(0, 0, 0xe4, 200);
						break;
					case Sea:
						color = GeoUtils.packArgb(0xff, 60, 147, 200);
						break;
					default:
						// Keep old color
						break;
				}

				// The finished task is forgotten, so a later reset does not cancel it.
				this.task.clear();
			}
		}
	}

	/**
	 * True when the activity was opened from the recent apps list.
	 */
	protected boolean wasRelaunched() {
		return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==
			Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
	}

	/**
	 * Rebuilds the map overlays; layer toggles and refreshUi call it.
	 */
	protected abstract void initOverlays();

	protected abstract void onMapResume();

	protected abstract void onMapPause();

	/**
	 * When true, NoGPS is refused and leaving the screen does not stop the GPS service.
	 */
	protected abstract boolean isRecordingSupported();

	/**
	 * Adds the subclass's values before saveSettings commits.
	 */
	protected abstract void saveSettings(SharedPreferences.Editor editor);

	/**
	 * The zoom is stored as metres per pixel and clamped again here, so callers always get an
	 * allowed resolution.
	 */
	@Override
	public double getMetresPerPixel() {
		return GeoUtils.clampToResolution(mapPosition.zoom);
	}

	@Override
	public double getCenterY() {
		return mapPosition.centerY;
	}

	protected GeoUtils.Point2 screenToMap(float x, float y) {
		return screenToGeo(x, y);
	}


	public void handleServiceDisconnected(ComponentName name) {
		setGpsService(null);
	}


	/**
	 * Timer 0 with 5; checkLocationTimeout schedules it again each round, so it repeats until
	 * cancelLocationCheck.
	 */
	public void startLocationCheck() {
		timers.schedule(0, 5);
	}

	/**
	 * 1 becomes 5 on the first Ctrl press and stays at 5.
	 */
	void scaleKeyStep() {
		this.keyStepScale = Math.min(5.0, this.keyStepScale * 5);
	}

	@Override
	public LocationHolder getLastFix() {
		return lastFix;
	}

	public void showAppSettings() {
		openAppSettings(this);
	}

	public void copyText(String text) {
		copyToClipboard(this, text);
	}

	/**
	 * The map is still: the ortho tiles covering it are asked for, at the level whose tiles
	 * (level km over 1024 pixels) come nearest the map's metres per pixel.
	 */
	@Override
	public void onMapIdle() {
		int level = 1;
		while (level < 32 && level < mapPosition.zoom) level *= 2;
		pictureCache.requestLoad(new java.util.PriorityQueue<TileGrid.TileKey>(RalrovexApplication.orthoTileGrid.tilesCovering(level, glView.getViewPort())),
				new ArrayList<TileGrid.TileKey>(), level);
	}

	public void refreshView() {
		Navigation.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Navigation.this.refreshOverlays();
			}
		});
	}

	@Override
	public FeatureStore getFeatureStore() {
		return featureStore;
	}

	public void cancelLocationCheck() {
		timers.cancel(0);
	}

	/**
	 * Returns false: in this class flings do not move the map.
	 */
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
		float velocityY) {
		return false;
	}

	public void onToolEvent(MotionEvent event, MapControls.Tool tool) { }


	/**
	 * A drawn line is saved as a route feature.
	 */
	void addRoute(final RouteEditor track) {
		showSaveShapeDialog(track, FeatureStore.FeatureType.Route);
	}

	/**
	 * A closed drawn line is saved as a polygon feature.
	 */
	void addPolygon(final RouteEditor track) {
		showSaveShapeDialog(track, FeatureStore.FeatureType.Polygon);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return updateMenuChecks(menu);
	}

	public MapGLView getGlView() {
		return glView;
	}

	public int getNewFeaturesShown() {
		return newFeaturesShown;
	}


	/**
	 * Subclass keeps the bound service; it is null before connecting and after onDestroy or a
	 * disconnect.
	 */
	abstract protected RalrovexGPSService getGpsService();

	protected abstract void setGpsService(RalrovexGPSService gpsService);

	/**
	 * Style name for a map mode, passed to glView.loadStyle.
	 */
	protected abstract String getModeName(MapMode mode);
	protected abstract long getRecordingStartTime();

	@Override
	public void setToolsVisible(boolean visible) {
		infoView.setToolsVisible(visible);
	}


    /**
     * Base gesture callbacks for the map: scrolling pans it, and the other callbacks either do
     * nothing or forward to hooks that subclasses override.
     */
    public class MapScrollListener implements GestureDetector.OnGestureCallback {

        float lastX = 0;
        float lastY = 0;
        Rect lastRect = new Rect();

        @Override
        public boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent tapUpEvent) {
            return onSingleTap(tapUpEvent);
        }

        /**
         * The detector reports each event under one name; these defaults hand it on to the other
         * names, so a subclass may override either.
         */
        @Override
        public void onTapDown(MotionEvent e) {
            onLongPress(e);
        }

        @Override
        public void onTapUp(MotionEvent e) {
            onRelease(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return onFlingGesture(e1, e2, velocityX, velocityY);
        }

        public void onRelease(MotionEvent e) {
        }

        public boolean onSingleTap(MotionEvent e) {
            return false;
        }

        /**
         * Pans by the finger movement rotated into map axes. With trackingMode Off, moving the
         * centre more than a quarter of the view away from lastPosition turns the GPS button to
         * Inactive, which requestGpsState refuses from NoGPS.
         */
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {

            if (e1 == null) {

                return true;
            }

            // The visible rect is read again only when a new gesture starts, judged by the raw
            // position of its down event.
            if (lastX != e1.getRawX() || lastY != e1.getRawY()) {

                lastX = e1.getRawX();
                lastY = e1.getRawY();
                glView.getLocalVisibleRect(lastRect);
            }

            // Rotate the scroll distance into the map's orientation and scale it to map units.
            double angle = Math.toRadians(mapPosition.rotation);
            float x = (float) ((Math.cos(angle) * distanceX - Math.sin(angle) * distanceY) * getMetresPerPixel());
            float y = (float) ((distanceY * Math.cos(angle) + distanceX * Math.sin(angle)) * getMetresPerPixel());

            double easting = GeoUtils.clampEasting(mapPosition.centerX + x);
            double northing = GeoUtils.clampNorthing(mapPosition.centerY - y);

            if (MapControls.LockState.Off == trackingMode) {

                float px;
                float py;
                // While a recording start time exists the offsets stay 0, so scrolling never
                // switches to Inactive and the recording hook runs instead.
                if (getRecordingStartTime() > -1) {

                    onRecordingTick(-1);
                    px = 0.0f;
                    py = 0.0f;
                }
                else {

                    px = (float) (Math.abs(easting - lastPosition.easting) / mapPosition.zoom);
                    py = (float) (Math.abs(northing - lastPosition.northing) / mapPosition.zoom);
                }

                if (px > lastRect.width() / 4 || py > lastRect.height() / 4) {

                    requestGpsState(DialogHost.GpsButtonState.Inactive);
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


    /**
     * Codes for the touch, GPS and edit menu entries; fromCode maps a code back and returns null
     * for unknown ones, which handleMenuAction ignores.
     */
    public enum MapMenuItem {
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

        MapMenuItem(int code) {
            this.code = code;
        }

        public static MapMenuItem fromCode(int code) {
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


    /**
     * Hand-drawn route: points holds the vertices, and segments holds one entry per point, where
     * entry i describes the leg from point i to i + 1, either straight (Drawn) or a routed path in
     * coords. The last entry has no leg, so loops stop at points.size() - 2. Drawing goes to
     * AddressIndex under routeId.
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
            infoView.showLength(distance, getAreaOrNegative());

            float[] points;

            if (this.points.size() == 0) {

                // No point at all
                points = new float[0];
            }
            else if (this.points.size() == 1) {

                // One point
                points = new float[] { (float)this.points.get(0).easting, (float)this.points.get(0).northing };
                sizes[0] = 1;
            }
            else {

                // More than one point. Lines follow.
                sizes = new int[this.points.size() - 1];
                colors = new int[this.points.size() - 1];

                int sizeNeeded = 0;
                int segmentIndex = 0;
                for (Segment segment : segments) {

                    // The last segment has no following point and is skipped.
                    if (this.points.size() - 2 < segmentIndex) {

                        break;
                    }
                    // Each leg needs 4 floats for its end points plus the routed coords between
                    // them; sizes counts points per leg. Example: a straight leg adds 4 floats and
                    // size 2, a routed leg with 10 coords adds 14 and 7.
                    sizeNeeded += 4;
                    sizes[segmentIndex] += 2; // General 2 points
                    if (RouteType.Drawn != segment.routeType) {

                        sizeNeeded += segment.coords.length;
                        sizes[segmentIndex] += segment.coords.length / 2;
                    }
                    colors[segmentIndex] = segment.color;
                    ++segmentIndex;
                }
                points = new float[sizeNeeded];

                int position = 0;
                int pointIndex = 0;
                for (Segment segment : segments) {

                    if (this.points.size() - 2 < pointIndex) {

                        break;
                    }
                    points[position++] = (float)this.points.get(pointIndex).easting;
                    points[position++] = (float)this.points.get(pointIndex).northing;
                    if (RouteType.Drawn != segment.routeType) {

                        float[] geometry = segment.coords;
                        System.arraycopy(geometry, 0, points, position, segment.coords.length);
                        position += geometry.length;
                    }
                    ++pointIndex;
                    points[position++] = (float) this.points.get(pointIndex).easting;
                    points[position++] = (float) this.points.get(pointIndex).northing;
                }
            }

            final float[] arrowVertices = collectVertices();
            if (glView.isReady()) {

                final int [] fsizes = sizes;
                final float[] fpoints = points;
                final int [] fcolors = colors;
                glView.queueEvent(new Runnable() {

                    @Override
                    public void run() {

                        AddressIndex.setPolyline(routeId, fsizes, fcolors, fpoints, dirty);
                        AddressIndex.setRouteArrows(routeId, arrowShape, new float[0], arrowVertices, GeoUtils.packRgb(255, 0, 0));
                        glView.requestRender();
                    }
                });
            }
        }

        /**
         * Same vertices as RouteController.arrowShape.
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

            // With a single point there are no legs, so the whole editor is redrawn.
            if (points.size() == 1) {

                redraw();
                return;
            }

            infoView.showLength(computeDistance(), getAreaOrNegative());

            int colorBefore = GeoUtils.packArgb(228, 0, 0, 200);
            int colorAfter = GeoUtils.packArgb(228, 0, 0, 200);
            float[] verticesAfter = null;
            float[] verticesBefore;
            // The first point has no leg before it, and the last none after it.
            if (pointIndex > 0) {

                colorBefore = segments.get(pointIndex - 1).color;
                verticesBefore = getSegmentVertices(pointIndex - 1);
            }
            else {

                verticesBefore = null;
            }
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

                        if (fverticesBefore != null) {
                            AddressIndex.setPolylineSegment(routeId, pointIndex - 1, fcolorBefore, fverticesBefore, true);
                        }
                        if (fverticesAfter != null) {
                            AddressIndex.setPolylineSegment(routeId, pointIndex, fcolorAfter, fverticesAfter, true);
                        }
                        AddressIndex.setRouteArrows(routeId, arrowShape, new float[0], arrowVertices, GeoUtils.packRgb(255, 0, 0));
                        glView.requestRender();
                    }
                });
            }
        }

        /**
         * A failed leg falls back to a straight line.
         */
        @Override
        public void onRouteFailed(int serial) {

            for (Segment s : segments) {
                if (s.serial == serial) {
                    s.reset();
                    redraw();
                }
            }
        }

        /**
         * Results are matched by serial, so a result for a leg that was removed finds no segment
         * and is dropped.
         */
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

        /**
         * Adds the point with a fresh straight segment and redraws everything.
         */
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
         * Shoelace formula over the points in order, closing from the last point back to the
         * first. With this term order a clockwise ring in map axes is positive. Example: (0,0),
         * (0,1), (1,1), (1,0) gives 1.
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
         * Cancels the leg's running task, sets the pending colour and starts a fastest road route
         * between the leg's end points; the segment's serial ties the result back to it.
         */
        public void recalculateFastest(int pointId, float maxSpeedKmH) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(140, 140, 140, 200);
            Overlay o = new Overlay(AddressIndex.ROUTER_ROAD,
                            segments.get(pointId).serial, RouteType.Fastest, this, 0, 0, maxSpeedKmH);
            segments.get(pointId).task = new WeakReference<Overlay>(o);

            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        /**
         * Straight legs add the distance between their points; routed legs add the gap from each
         * end point to the route plus the route's own length. Example: a 100 m straight leg and a
         * 500 m routed leg with 5 m gaps at both ends give 610.
         */
        public double computeDistance() {

            double distance = 0;

            if (points.size() > 1) {

                int i = 0;
                for (Segment segment : segments) {

                    if (points.size() - 2 < i) {

                        break;
                    }
                    if (segment.coords != null) {

                        distance += GeoUtils.distance(
                                points.get(i).easting,
                                points.get(i).northing,
                                segment.coords[0],
                                segment.coords[1]);
                        distance += segment.distance;
                        distance += GeoUtils.distance(
                                points.get(i + 1).easting,
                                points.get(i + 1).northing,
                                segment.coords[segment.coords.length - 2],
                                segment.coords[segment.coords.length - 1]);
                    }
                    else {

                        distance += GeoUtils.distance(
                                points.get(i).easting,
                                points.get(i).northing,
                                points.get(i + 1).easting,
                                points.get(i + 1).northing);
                    }
                    ++i;
                }
            }

            return distance;
        }

        /**
         * Starts a sea route for the leg using the draft and height settings in tenths.
         */
        public void recalculateSea(int pointId, float directionRad, float speedMs) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(255, 20, 147, 220);
            Overlay o = new Overlay(AddressIndex.ROUTER_SEA, segments.get(pointId).serial,
                            RouteType.Sea, this, (int)(draft * 10), (int)(height * 10), -600.0f);
            segments.get(pointId).task = new WeakReference<Overlay>(o);

            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        /**
         * Same flow as recalculateFastest with the shortest road type.
         */
        public void recalculateShortest(int pointId, float maxSpeedKmH) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(140, 140, 140, 200);
            Overlay o = new Overlay(AddressIndex.ROUTER_ROAD,
                            segments.get(pointId).serial, RouteType.Shortest, this, 0, 0, maxSpeedKmH);
            segments.get(pointId).task = new WeakReference<Overlay>(o);

            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        /**
         * True when there are at least 3 points, every leg is straight, and no two legs that are
         * not neighbours cross. A last point equal to the first is left out of the crossing test.
         */
        boolean isSimplePolygon() {

            if (points.size() < 3) {

                return false;
            }

            // We accept polygons ending in the same point as where they started.
            int endPoint = points.size();
            if (points.get(0).equals(points.get(points.size() - 1))) {

                endPoint--;
            }

            for (int i = 0; i < segments.size() - 1; ++i) {

                if (segments.get(i).routeType != RouteType.Drawn) {

                    // All lines must be drawn.
                    return false;
                }

                Point2 a = points.get(i);
                Point2 b = points.get(i + 1);

                // Starting at i + 2 skips the neighbouring edge, which always shares a vertex
                // with edge i.
                for (int j = i + 2; j < endPoint - 1; ++j) {

                    Point2 c = points.get(j);
                    Point2 d = points.get(j + 1);

                    if (GeoUtils.segmentsIntersectPoints(a, b, c, d)) {

                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Same flow with the snowmobile router.
         */
        public void recalculateSnowmobile(int pointId, float maxSpeedKmH) {

            Overlay r = segments.get(pointId).task.get();
            if (null != r) {
                r.cancel(true);
            }

            segments.get(pointId).color = GeoUtils.packArgb(255, 20, 147, 220);
            Overlay o = new Overlay(AddressIndex.ROUTER_SNOWMOBILE, segments.get(pointId).serial,
                            RouteType.Snowmobile, this, 0, 0, maxSpeedKmH);
            segments.get(pointId).task = new WeakReference<Overlay>(o);

            o.execute(
                    points.get(pointId).easting,
                    points.get(pointId).northing,
                    points.get(pointId + 1).easting,
                    points.get(pointId + 1).northing);

            redraw();
        }

        /**
         * touchRadius is 30 dp in pixels.
         */
        RouteEditor(long id) {

            points = new ArrayList<>();
            segments = new LinkedList<>();

            hitRadius = 10.0f;

            routeId = id;
            touchRadius = GeoUtils.dpToPx(Navigation.this, 30.0f);
        }

        /**
         * Joins the direction points of all segments for the arrow layer.
         */
        public float[] collectVertices() {

            int total = 0;
            for (Segment segment : segments) {
                total += segment.drawCoords.length;
            }
            float[] vertexData = new float[total];
            int offset = 0;
            for (Segment segment : segments) {

                System.arraycopy(segment.drawCoords, 0, vertexData, offset, segment.drawCoords.length);
                offset += segment.drawCoords.length;
            }

            return vertexData;
        }

        /**
         * Returns -1 when the points do not form a simple polygon.
         */
        public double getAreaOrNegative() {

            return isSimplePolygon() ? getArea() : -1;
        }

        /**
         * Start point, routed coords if any, and end point of one leg; null when pointId is not
         * below the point count.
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


        /**
         * Nearest leg to a map point within distance. Straight legs are tested directly; for
         * routed legs the gaps at both ends are tested, and the inner path only when it has at
         * most 20 points or one of its boxes lies within distance. No hit gives segment -1 and
         * distance -1; with fewer than two points segment is also -1 but distance holds 100000000.
         */
        public class NearestHit {
            public final int segment;
            public final int pointIndex;
            public final int subIndex;
            public final double[] point;
            public final double distance;

            public NearestHit(GeoUtils.Point2 point, double distance) {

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

                        if (RouteType.Drawn == s.routeType) {

                            double legDistance = GeoUtils.distanceToSegmentEnds(point, points.get(a), points.get(a + 1), tempClosest);

                            if (legDistance < shortestDistance) {

                                shortestDistance = legDistance;
                                System.arraycopy(tempClosest, 0, closest, 0, 2);
                                pointIndex = a;
                                segment = a;
                                subIndex = 0;
                            }
                            a++;
                            continue;
                        }


                        double legDistance = GeoUtils.distanceToSegment(point, points.get(a).easting, points.get(a).northing, s.coords[0], s.coords[1], tempClosest);

                        if (legDistance < shortestDistance) {


                            shortestDistance = legDistance;
                            System.arraycopy(tempClosest, 0, closest, 0, 2);
                            pointIndex = a;
                            segment = a;
                            subIndex = 0;
                        }

                        legDistance = GeoUtils.distanceToSegment(point, s.coords[s.coords.length - 2], s.coords[s.coords.length - 1], points.get(a + 1).easting, points.get(a + 1).northing, tempClosest);
                        if (legDistance < shortestDistance) {


                            shortestDistance = legDistance;
                            System.arraycopy(tempClosest, 0, closest, 0, 2);
                            pointIndex = a;
                            segment = a;
                            subIndex = 0;
                        }

                        // Long routes are only scanned when one of their bounding boxes is close enough
                        boolean checkSegment = true;

                        // indices holds four values per box, read as one box for distanceToBounds.
                        if (shortestDistance > distance && s.coords.length / 2 > 20) {
                            checkSegment = false;

                            for (int i = 0; i < s.indices.length / 4; i++) {

                                int box = i * 4;

                                if (GeoUtils.distanceToBounds(point, s.indices[box], s.indices[box + 1], s.indices[box + 2], s.indices[box + 3]) < distance) {
                                    checkSegment = true;
                                    break;
                                }
                            }
                        }

                        if (checkSegment) {
                            for (int i = 0; i < s.coords.length / 2 - 1; i++) {
                                double temp = GeoUtils.distanceToSegment(point, s.coords[i * 2], s.coords[i * 2 + 1], s.coords[i * 2 + 2], s.coords[i * 2 + 3], tempClosest);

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

        final float defaultMetersPerPixel = 0.1f;

        float[] clearedArrowShape;
        double metersPerPixel = defaultMetersPerPixel;


        /**
         * Routing state of one leg; serial comes from routeCounter and identifies the leg's
         * Overlay results.
         */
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
            public int color = GeoUtils.packArgb(0, 0, 228, 220);
            private final long mapKey;

            Segment(long mapKey) {
                this.mapKey = mapKey;
                serial = routeCounter++;
            }


            private void fillCoords(ArrayList<GeoUtils.Vector2f> points) {


                drawCoords = new float[(points.size()) * 2];

                for (int i = 0; i < points.size(); i++) {
                    drawCoords[i * 2] = points.get(i).componentX;
                    drawCoords[i * 2 + 1] = points.get(i).componentY;
                }


            }


            /**
             * Back to a straight leg with the default colour, cancelling a running routing task.
             */
            public void reset() {


                drawCoords = new float[]{};

                markers = null;
                coords = null;
                indices = null;
                routeType = RouteType.Drawn;
                distance = 0.0;
                duration = 0.0;
                color = GeoUtils.packArgb(0, 0, 228, 220);

                Overlay task=this.task.get();

                if (task != null) {
                    task.cancel(true);
                    this.task.clear();
                }


            }


            /**
             * Stores a routing result and picks the line colour by route type.
             */
            public void update(RouteType routeType, float[] coords, int[] indices, double distance, double duration, ArrayList<Overlay.OverlayMarker> markers, ArrayList<GeoUtils.Vector2f> points) {

                this.coords = coords;
                this.indices = indices;
                this.distance = distance;
                this.duration = duration;
                this.routeType = routeType;


                fillCoords(points);
                this.markers = markers;

                switch (routeType) {


                    case Drawn:
                        this.color = GeoUtils.packArgb(0, 0, 228, 200);
                        break;
                    case Shortest:
                        this.color = GeoUtils.packArgb(0, 125, 228, 200);
                        break;
                    case Fastest:
                        this.color = GeoUtils.packArgb(125, 0, 228, 200);
                        break;
                    case Saved:
                        this.color = GeoUtils.packArgb(0, 0, 228, 200);
                        break;
                    case Sea:
                        this.color = GeoUtils.packArgb(255, 60, 147, 200);
                        break;
                    case Snowmobile:
                        this.color = GeoUtils.packArgb(0, 125, 228, 200);
                        break;


                }

                this.task.clear();


            }


        }

        /**
         * Converts the whole line to latitude and longitude for storage: the first point, then for
         * each leg its routed coords and its end point. count reserves one entry per point plus
         * the routed coords. Returns null when there are no points.
         */
        public FeatureStore.PathBuffer buildLineBuffer() {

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


                GeoUtils.inverseProjectInPlace(buff, 0);
                buffer.coords.put(buff);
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
                            GeoUtils.inverseProjectInPlace(buff, 0);
                            buffer.coords.put(buff);

                        }
                    }
                    buff[0] = points.get(b + 1).easting;
                    buff[1] = points.get(b + 1).northing;
                    GeoUtils.inverseProjectInPlace(buff, 0);
                    buffer.coords.put(buff);
                    b++;
                }

                return buffer;
            }

            return null;


        }

        /**
         * Closed means a simple polygon whose last point equals the first; resetToStart makes that
         * happen by appending the first point again.
         */
        public boolean isClosed() {

            if (isSimplePolygon()) {

                return points.get(0).equals(points.get(points.size() - 1));
            }

            return false;
        }

        /**
         * The point is converted to map coordinates first, so the distance test is in metres.
         */
        public NearestHit findNearestSegment(float x, float y) {


            GeoUtils.Point2 point = screenToMap(x, y);

            // The search radius is the touch radius scaled by getMetresPerPixel(); NearestHit reports no
            // hit beyond it.
            double distance = touchRadius * getMetresPerPixel();

            return new NearestHit(point, distance);
        }

        public int findNearestPointIndex(float x, float y) {


            double distance = touchRadius;


            int pointIndex = -1;
            if (points.size() > 0) {


                GeoUtils.Point2 point = screenToMap(x, y);


                // The scan runs from the last point down with a strict comparison, so when two
                // points are equally close the higher index wins. It returns -1 if no point is
                // nearer than touchRadius once the offsets are divided by getMetresPerPixel().
                for (int a = points.size() - 1; a > -1; a--) {

                    GeoUtils.Point2 p = points.get(a);
                    double distanceX = Math.abs(p.easting - point.easting) / getMetresPerPixel();
                    double distanceY = Math.abs(p.northing - point.northing) / getMetresPerPixel();

                    double dst = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                    if (dst < distance) {
                        pointIndex = a;
                        distance = dst;
                    }
                }
            }

            return pointIndex;
        }

        /**
         * Resets the legs on both sides to straight lines, since their routes no longer end at the
         * moved point, then shifts the point and redraws just those legs.
         */
        public void movePoint(final int index, double dx, double dy) {


            if (index > 0) {
                segments.get(index - 1).reset();

            }
            segments.get(index).reset();
            points.get(index).easting += dx;
            points.get(index).northing += dy;


            redrawSegment(index);

        }

        /**
         * Removing the first or last point drops its leg. A middle point merges two legs, and the
         * leg before it is reset to a straight line that now runs to the following point. Example:
         * removing point 2 of 5 leaves leg 1 straight from point 1 to the old point 3.
         */
        public void removePoint(final int index) {

            if (index == 0) {
                points.remove(0);
                segments.remove(0);


            } else if (index == points.size() - 1) {
                points.remove(points.size() - 1);
                segments.remove(segments.size() - 1);

                if (points.size() > 0) {

                    segments.get(segments.size() - 1).reset();
                }


            } else {
                points.remove(index);
                segments.remove(index);


                segments.get(index - 1).reset();


            }

            redraw();


        }

        /**
         * Starts over with empty lists and empties this editor's line and arrows on the surface.
         */
        public void clear() {

            dirty = true;
            points = new ArrayList<>();
            segments = new LinkedList<>();


            if (glView.isReady()) {
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {

                        float[] vertices = new float[]{

                        };

                        int[] sizes = new int[]{

                        };

                        int[] colors = new int[]{

                        };


                        AddressIndex.setPolyline(routeId, sizes, colors, vertices, false);


                        float[] arrowVertices = new float[]{

                        };


                        AddressIndex.setRouteArrows(routeId, clearedArrowShape, new float[]{

                        }, arrowVertices, GeoUtils.packRgb(0xff, 0x0, 0x0));


                        glView.requestRender();


                    }

                });
            }

        }

        /**
         * Turns one leg back into a straight line.
         */
        void resetSegment(int a) {

            Segment s = segments.get(a);

            s.reset();

            redraw();


        }

        /**
         * Inserts the hit point after the leg's start and a new straight segment at the leg's
         * index, so the old segment object now describes the second half and is reset to straight.
         */
        public void insertPoint(final NearestHit hit) {


            if (hit.segment > -1) {
                final Segment s = segments.get(hit.segment);

                GeoUtils.Point2 p = new GeoUtils.Point2(hit.point[0], hit.point[1]);

                points.add(hit.segment + 1, p);

                segments.add(hit.segment, new Segment(routeId));


                s.reset();

                redraw();

            }
        }

        /**
         * Closes the ring by appending the first point again.
         */
        public void resetToStart() {


            addPoint(points.get(0).easting,points.get(0).northing);


        }
    }



    /**
     * Smallest azimuth change, in degrees, that the compass passes on; smaller changes are
     * ignored.
     */
    final static float MIN_HEADING = 1f;


    /**
     * Reads the orientation sensor, adds declination and the screen rotation offset, and writes
     * the heading into lastFix when that location has no bearing. unregister keeps listening set,
     * so onResume's start registers again, while stop clears it.
     */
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

                    // Example: a change from 100.0 to 100.8 is ignored, and lastAzimuth changes
                    // only when a reading passes.
                    if (Math.abs(lastAzimuth - sensorEvent.values[0]) > MIN_HEADING) {

                        this.lastAzimuth = sensorEvent.values[0];


                        double trueAzimuth = lastAzimuth;
                        if (magneticField != null) {
                            trueAzimuth += magneticField.getDeclination();
                        }
                        // Example: offset 90 and azimuth 300 give 390 before normalizeDegrees.
                        heading = GeoUtils.normalizeDegrees(headingOffset + trueAzimuth);

                        // Only a fix without its own bearing takes the compass heading
                        if (lastFix != null && !lastFix.hasHeading()) {

                            lastFix.setHeading((float) heading);
                            showOwnLocation(lastFix);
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


    /**
     * Loads all stored features, including group members, projects their parts to map coordinates
     * in the background and inserts them into AddressIndex on the surface queue. It holds the host
     * only until it ends.
     */
    public static class ShapeLoadTask extends AsyncTask<Void, Void, Boolean> {

        DialogHost activity;

        public ShapeLoadTask(DialogHost activity) {
            this.activity = activity;
        }

        /**
         * Returns null when no feature has that id.
         */
        public static LoadedShape loadShapeById(long shapeId, FeatureStore dataManager) {
            final Feature shape = dataManager.getFeature(shapeId);
            if (null != shape)
                return buildShape(shape, dataManager);
            return null;
        }

        /**
         * Points get empty arrays. Other types get one count per part in indices and all part
         * coordinates projected from latitude and longitude pairs. Example: parts of 3 and 2
         * points give indices {3, 2} and 10 coords.
         */
        public static LoadedShape buildShape(Feature shape, FeatureStore dataManager) {
            int[] indices = new int[0];
            float[] coords = new float[0];

            if (shape.type != FeatureType.Point) {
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
                        final Point2 projected = GeoUtils.projectToUtm(part.coords.get(i * 2), part.coords.get(i * 2 + 1));
                        coords[ptr++] = (float) projected.easting;
                        coords[ptr++] = (float) projected.northing;
                    }
            }
            return new LoadedShape(shape, indices, coords);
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
            final HashMap<Long, Feature> shapes = new HashMap<Long, Feature>();
            // Keyed by id, so a feature that is listed and also in a group is loaded once.
            for (Feature shape : activity.getFeatureStore().getFeatures(true))
                shapes.put(shape.id, shape);
            for (GpsGroup collection : activity.getFeatureStore().getGroups(true))
                for (Feature shape : activity.getFeatureStore().getGroupMembers(collection.id))
                    shapes.put(shape.id, shape);

            final ArrayList<LoadedShape> loadedShapes = new ArrayList<LoadedShape>();
            for (Feature shape : shapes.values()) {
                final LoadedShape result = buildShape(shape, activity.getFeatureStore());
                if (null != result)
                    loadedShapes.add(result);
            }
            // The field is cleared after the task finishes, so the runnable keeps its own reference
            final DialogHost host = activity;
            host.queueGlEvent(new Runnable() {
                @Override
                public void run() {
                    AddressIndex.pause(1000);

                    for (LoadedShape shape : loadedShapes) {
                        final Point2 projected = GeoUtils.projectToUtm(shape.shape.latitude, shape.shape.longitude);
                        byte[] name = GeoUtils.encodeCp1252Bytes(shape.shape.name);
                        AddressIndex.insertShape(1000, shape.shape.id, 12, shape.shape.type.getCode(), (float) projected.easting, (float) projected.northing,
                                name, shape.shape.iconId, shape.shape.color, shape.indices, shape.coords);
                    }
                    AddressIndex.flush();
                    host.requestMapRedraw();
                }
            });
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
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
            public final Feature shape;
            public final int[] indices;
            public final float[] coords;

            public LoadedShape(Feature shape, int[] indices, float[] coords) {
                this.shape = shape;
                this.indices = indices;
                this.coords = coords;
            }
        }
    }


    // Imports the stored rows into the map layers
    public class ImportTask extends AsyncTask<Void, Void, Boolean> {
        DialogHost activity;

        public ImportTask(DialogHost activity) {
            this.activity = activity;
        }

        /**
         * Reads the stored rows and saves each as a feature: points directly, routes and areas
         * with their point lists, tracks with times and speeds. An area gets its first point
         * appended when it does not end there, is reversed when polygonArea is negative and stores
         * its absolute area; an area whose outline crosses itself becomes a route measured by
         * length. The provider is always closed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            PathGeometry provider = null;
            try {
                provider = new PathGeometry(Navigation.this);

                ArrayList<TrackRow> rows = provider.getTrackRows();
                for (TrackRow row : rows) {
                    if (row.rowType == RowType.Point) {
                        activity.getFeatureStore().addFeature(row.name, row.lat, row.lon, FeatureType.fromCode(row.rowType), row.startDate, row.endDate, row.measure, "OTHER", row.color, row.color,
                                "");
                    } else if (row.rowType == RowType.Route || row.rowType == RowType.Area) {
                        ArrayList<RoutePoint> points = provider.getPoints(row.trackId);
                        if (row.rowType == RowType.Area) {
                            final RoutePoint first = points.get(0);
                            final RoutePoint last = points.get((points.size() - 1));
                            if ((first.lat != last.lat) || (first.lon != last.lon))
                                points.add(first);
                        }
                        final PathBuffer track = new PathBuffer(points.size());
                        boolean reverse = false;
                        if (row.rowType == RowType.Area) {
                            final double area = GeoUtils.polygonArea(points);
                            reverse = area < 0;
                            row.measure = (float) Math.abs(area);
                        }
                        if (!reverse)
                            for (int i = 0; i < points.size(); i++) {
                                final RoutePoint point = points.get(i);
                                track.add(point.lat, point.lon);
                            }
                        else
                            for (int i = points.size() - 1; i >= 0; i--) {
                                final RoutePoint point = points.get(i);
                                track.add(point.lat, point.lon);
                            }
                        if ((row.rowType == RowType.Area) && (!GeoUtils.isSimplePolygon(track.coords))) {
                            row.rowType = RowType.Route;
                            row.measure = (float) track.computeLength();
                        }
                        activity.getFeatureStore().addFeature(row.name, row.lat, row.lon, FeatureType.fromCode(row.rowType), row.startDate, row.endDate, row.measure, "OTHER", row.color,
                                row.color, track, null, null, "");
                    } else if (row.rowType == RowType.Track) {
                        ArrayList<RoutePoint> points = provider.getPoints(row.trackId);
                        final PathBuffer track = new PathBuffer(points.size());
                        final FloatBuffer times = FloatBuffer.allocate(points.size());
                        final ByteBuffer speeds = ByteBuffer.allocate(points.size());
                        for (int i = 0; i < points.size(); i++) {
                            final RoutePoint point = points.get(i);
                            track.coords.put(point.lat);
                            track.coords.put(point.lon);
                            times.put(point.time);
                            speeds.put(point.speed);
                        }
                        activity.getFeatureStore().addFeature(row.name, row.lat, row.lon, FeatureType.fromCode(row.rowType), row.startDate, row.endDate, row.measure, "OTHER", row.color,
                                row.color, track, times, speeds, "");
                    }
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (provider != null)
                    provider.close();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // appVersion is copied into poiDatabaseUpdatedVersion and saved only after a full import, so a failed
            // import leaves the saved value as it was.
            if (result) {
                poiDatabaseUpdatedVersion = appVersion;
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

    /**
     * Writes every feature as GPX to a public file named with a timestamp and reports the path or
     * a failure in a toast; the loading dialog covers the run.
     */
    private class GpxExportTask extends AsyncTask<Void, Void, Boolean> {
        String fileName = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            Collection<Feature> pois = ExportTask.collectAll(getFeatureStore());
            final StringWriter xml = GeoUtils.writeGpx(getFeatureStore(), pois);
            fileName = "ralrovex" + GeoUtils.fileTimestamp() + ".gpx";
            return GeoUtils.saveTextToPublicFile(Navigation.this, xml.toString(), fileName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            releaseDialog();
            if (result) {
                final File f = new File(Environment.getExternalStoragePublicDirectory("Ralrovex"), fileName);
                Toast.makeText(Navigation.this, getString(R.string.exportSavedTo) + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Navigation.this, getString(R.string.exportFailed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            onStartLoading();
        }
    }


    /**
     * Stores a drawn shape and draws it at once. A polygon with negative signed area is reversed
     * and stored with its absolute area; a route stores its length as its measure. The marker is
     * added only when the store returned an id above -1.
     */
    private class TrackSaveTask extends AsyncTask<Void, Void, ShapeLoadTask.LoadedShape> {

        String trackName;
        Date trackDate;
        RouteEditor track;
        int color;
        FeatureType shapeType;
        double latitude;
        double longitude;

        public TrackSaveTask(String trackName, Date trackDate, RouteEditor track, int color, FeatureType shapeType, double latitude, double longitude) {
            this.trackName = trackName;
            this.trackDate = trackDate;
            this.track = track;
            this.color = color;
            this.shapeType = shapeType;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected ShapeLoadTask.LoadedShape doInBackground(Void... params) {
            final PathBuffer path = track.buildLineBuffer();
            double area = 0;
            if (shapeType == FeatureType.Polygon) {
                area = track.computeSignedArea();
                if (area < 0)
                    GeoUtils.reverseCoordinates(path.coords);
                area = Math.abs(area);
            } else
                area = track.computeDistance();
            long id = featureStore.addFeature(trackName, latitude, longitude, shapeType, trackDate, trackDate, area, "OTHER", color, color, path, null, null, "", true);
            return id > -1 ? ShapeLoadTask.loadShapeById(id, featureStore) : null;
        }

        @Override
        protected void onPostExecute(ShapeLoadTask.LoadedShape shape) {
            if (null != shape) {
                final Point2 projected = GeoUtils.projectToUtm(shape.shape.latitude, shape.shape.longitude);
                glView.addMarker(1000L, shape.shape.id, 12, shape.shape.type, (float) projected.easting, (float) projected.northing, shape.shape.name, shape.shape.iconId, shape.shape.color,
                        shape.indices, shape.coords);
            }
            releaseDialog();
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
            onStartLoading();
        }
    }


    // Detects four alternating volume key presses, each within 800 ms of the previous one
    public class VolumeKeyHandler {
        private long lastKeyTime = 0;
        private int keyCount = 0; // + for volume up, - for volume down

        /**
         * keyCount's sign is the last direction and its size the run length. Example: up, down,
         * up, down, each within 800 ms: 1, -2, 3, -4, and the fourth press returns true.
         */
        public boolean onVolumeKey(int keyCode, int action) {
            if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                long now = System.currentTimeMillis();
                long delta = now - lastKeyTime;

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


    /**
     * Runs menu actions on the UI thread while the activity is still alive.
     */
    protected class MenuActionHandler extends StatusCallback {
        @Override
        public void onEvent(int code) {
            Navigation.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!Navigation.this.isDestroyed() && !Navigation.this.isFinishing()) {
                        Navigation.this.onTimerExpired(code);
                    }
                }
            });
        }
    }

    /**
     * Imports a GPX track either from a given stream or from a download url.
     */
    private static class GpxImportTask extends AsyncTask<InputStream, Void, GpxParser.GpxException.ParseResult> {
        InputStream stream = null;
        Navigation activity;
        String name;
        String url;

        public GpxImportTask(Navigation activity, String name) {
            this.activity = activity;
            this.name = name;
        }

        @Override
        protected GpxParser.GpxException.ParseResult doInBackground(InputStream... streams) {
            try {
                // A given stream is parsed directly; otherwise url is opened with GET. Any
                // failure, a connection error included, gives ParseError.
                if (streams.length > 0) {
                    stream = streams[0];
                } else {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                                .openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoOutput(false);
                        connection.connect();
                        stream = connection.getInputStream();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    return new GpxParser(activity).parse(stream, name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return GpxParser.GpxException.ParseResult.ParseError;
        }

        /**
         * The stream is closed here both on completion and on cancellation, since the caller
         * handed it over.
         */
        @Override
        protected void onCancelled(GpxParser.GpxException.ParseResult status) {
            activity.releaseDialog();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            activity = null;
        }

        @Override
        protected void onPostExecute(GpxParser.GpxException.ParseResult status) {
            activity.releaseDialog();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only failures are reported: NotGPX_1_1 with its own message, everything else with a
            // general one.
            if (status != GpxParser.GpxException.ParseResult.Success) {
                if (status == GpxParser.GpxException.ParseResult.NotGPX_1_1) {
                    Toast.makeText(activity, activity.getString(R.string.gpx_not_1_1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.gpx_import_failed), Toast.LENGTH_SHORT).show();
                }
            }
            activity = null;
        }

        public GpxImportTask(Navigation activity, String name, String url) {
            this.activity = activity;
            this.name = name;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            activity.onStartLoading();
        }
    }


    /**
     * Start-up dialog that shows the terms; it fades out by itself once they were accepted.
     */
    class SplashDialog extends Dialog {
        AlphaAnimation fadeAnimation;
        DialogHost host;
        boolean touched;
        boolean needsAgreement;
        View panel;
        TextView termsText;
        Button agreeButton;
        Button declineButton;

        /**
         * needsAgreement is the inverse of the stored agreement.
         */
        public SplashDialog(DialogHost host, boolean agreed) {
            super(host.getContext(), R.style.splash_theme);
            this.host = host;
            this.touched = false;
            needsAgreement = !agreed;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.splash);
            panel = findViewById(R.id.splash_panel);
            termsText = (TextView) findViewById(R.id.splash_terms_text);
            termsText.setText(Html.fromHtml(Navigation.this.getString(R.string.splash_terms)));
            ((TextView) findViewById(R.id.splash_info_text)).setText(Html.fromHtml(Navigation.this.getString(R.string.splash_info)));
            agreeButton = (Button) findViewById(R.id.splash_agree);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before close(), so dismissSplashDialog already sees the
                    // agreement.
                    Navigation.this.hasAgreed = true;
                    close();
                }
            });
            declineButton = (Button) findViewById(R.id.splash_decline);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining saves the refusal and leaves through onBackPressed.
                    Navigation.this.hasAgreed = false;
                    Navigation.this.saveSettings();
                    Navigation.this.onBackPressed();
                }
            });
            // Already agreed: terms and buttons are hidden and the panel fades out over 2 s, after
            // which the dialog closes itself.
            if (agreed) {
                termsText.setVisibility(View.GONE);
                agreeButton.setVisibility(View.GONE);
                declineButton.setVisibility(View.GONE);
                startFadeOut();
            }
        }

        void close() {
            cancel();
            Navigation.this.dismissSplashDialog(true);
        }

        public void startFadeOut() {
            fadeAnimation = new AlphaAnimation(1.0F, 0.02F);
            fadeAnimation.setDuration(2000L);
            panel.setAnimation(fadeAnimation);
            panel.startAnimation(fadeAnimation);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // a touch during the fade keeps the dialog open
                    if (!touched) {
                        close();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
        }

        /**
         * Any touch stops the fade and shows the terms and buttons again; the dialog then stays
         * until a button is pressed.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            touched = true;
            panel.clearAnimation();
            if (agreeButton != null) {
                agreeButton.setVisibility(View.VISIBLE);
            }
            if (declineButton != null) {
                declineButton.setVisibility(View.VISIBLE);
            }
            if (termsText != null) {
                termsText.setVisibility(View.VISIBLE);
            }
            return super.dispatchTouchEvent(event);
        }
    }


    /**
     * Gestures while the map is only viewed.
     */
    class NormalGestureHandler extends MapScrollListener {
        NormalGestureHandler() {
            super();
        }

        @Override
        public void onLongPress(MotionEvent event) {
            showTouchMenu(event, trackingMode);
        }

        @Override
        public void onRelease(MotionEvent event) {
            onTouchRelease(event, trackingMode);
        }

        /**
         * Scrolling is handed to Navigation.onFling instead of panning, with the scroll distances
         * in the velocity parameters.
         */
        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            if (event == null) {
                return true;
            }
            return Navigation.this.onFling(event, event1, distanceX, distanceY);
        }
    }

    /**
     * Gestures while a route is edited: long press adds or selects a point, dragging moves it.
     */
    class EditGestureHandler extends MapScrollListener {
        GeoUtils.Point2 anchor = new GeoUtils.Point2();
        float touchSlop = 0.0F;
        int selectedPoint = -1;
        boolean dragging = false;

        EditGestureHandler() {
            super();
            anchor.easting = -1.0;
            anchor.northing = -1.0;
            touchSlop = GeoUtils.dpToPx(Navigation.this, 10.0F);
        }

        /**
         * A long press near a point selects it for dragging or for its menu; near a leg it offers
         * adding a point or routing that leg; anywhere else it appends a new point.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            selectedPoint = -1;
            dragging = false;
            ((Vibrator) Navigation.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
            GeoUtils.Vector2f pixel = Navigation.this.eventToPixel(event);
            int index = Navigation.this.routeEditor.findNearestPointIndex(pixel.componentX, pixel.componentY);
            if (index < 0) {
                RouteEditor.NearestHit hit = Navigation.this.routeEditor.findNearestSegment(pixel.componentX, pixel.componentY);
                if (hit.segment > -1) {
                    ArrayList<Pair<Integer, String>> items = new ArrayList<>();
                    items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_ADD_POINT.code), Navigation.this.getString(R.string.menu_add_point)));
                    // When either routing feature is off, loadRoutingData() runs first. The flags
                    // are then read again below, so they reflect that call.
                    if (!AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING) || !AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                        Navigation.this.loadRoutingData();
                    }
                    if (AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_CALC_ROAD_SHORTEST.code), Navigation.this.getString(R.string.menu_calc_road_shortest)));
                        items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_CALC_ROAD_FASTEST.code), Navigation.this.getString(R.string.menu_calc_road_fastest)));
                    }
                    if (AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_CALC_SEA.code), Navigation.this.getString(R.string.menu_calc_sea)));
                    }
                    if (Navigation.this.showSnowmobileRoutes && AddressIndex.isEnabled(AddressIndex.SNOWMOBILE_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_CALC_SNOWMOBILE.code), Navigation.this.getString(R.string.menu_calc_snowmobile)));
                    }
                    if (AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING) || AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_CALC_LINE.code), Navigation.this.getString(R.string.menu_calc_line)));
                    }
                    String[] labels = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        labels[i] = items.get(i).second;
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Navigation.this, R.layout.menu_item, labels);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Navigation.this);
                    builder.setTitle(R.string.menu_title);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            MapMenuItem option = MapMenuItem.fromCode(items.get(which).first);
                            switch (option) {
                                case MENU_ADD_POINT:
                                    Navigation.this.routeEditor.insertPoint(hit);
                                    break;
                                case MENU_CALC_SEA:
                                    {
                                        Navigation.this.routeEditor.recalculateSea(hit.segment, Navigation.this.draft, Navigation.this.height);
                                        break;
                                    }
                                case MENU_CALC_ROAD_SHORTEST:
                                    Navigation.this.routeEditor.recalculateShortest(hit.segment, -600.0F);
                                    break;
                                case MENU_CALC_ROAD_FASTEST:
                                    Navigation.this.routeEditor.recalculateFastest(hit.segment, -600.0F);
                                    break;
                                case MENU_CALC_LINE:
                                    Navigation.this.routeEditor.resetSegment(hit.segment);
                                    break;
                                case MENU_CALC_SNOWMOBILE:
                                    Navigation.this.routeEditor.recalculateSnowmobile(hit.segment, -600.0F);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    Navigation.this.dialogManager.showDialog(dialog);
                } else {
                    Navigation.this.routeEditor.addPointAtScreen(pixel.componentX, pixel.componentY);
                }
            } else {
                selectedPoint = index;
            }
        }

        /**
         * A press on a point without a drag offers removing it, and for the first point of a
         * simple polygon also closing the ring.
         */
        @Override
        public void onRelease(MotionEvent event) {
            int point = selectedPoint;
            // The selection ends with the press, so a later drag moves no point.
            selectedPoint = -1;
            if (point > -1 && !dragging) {
                ArrayList<Pair<Integer, String>> items = new ArrayList<>();
                items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_REMOVE_POINT.code), Navigation.this.getString(R.string.menu_remove_point)));
                if (point == 0 && Navigation.this.routeEditor.isSimplePolygon()) {
                    items.add(new Pair<>(Integer.valueOf(MapMenuItem.MENU_COMPLETE_AS_AREA.code), Navigation.this.getString(R.string.menu_complete_as_area)));
                }
                String[] labels = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    labels[i] = items.get(i).second;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(Navigation.this, R.layout.menu_item, labels);
                AlertDialog.Builder builder = new AlertDialog.Builder(Navigation.this);
                builder.setTitle(R.string.menu_title);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MapMenuItem option = MapMenuItem.fromCode(items.get(which).first);
                        switch (option) {
                            case MENU_REMOVE_POINT:
                                Navigation.this.routeEditor.removePoint(point);
                                break;
                            case MENU_COMPLETE_AS_AREA:
                                Navigation.this.routeEditor.resetToStart();
                                break;
                            default:
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                Navigation.this.dialogManager.showDialog(dialog);
            }
        }

        /**
         * Taps go to layerView while editing.
         */
        @Override
        public boolean onSingleTap(MotionEvent event) {
            GeoUtils.Vector2f pixel = Navigation.this.eventToPixel(event);
            Navigation.this.layerView.handleTap(pixel.componentX, pixel.componentY);
            return true;
        }

        /**
         * Dragging begins only once the finger leaves the 10 dp slop; the first move then uses the
         * whole offset from the start, so the point jumps to the finger.
         */
        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            if (event == null) {
                return true;
            }
            if (!dragging) {
                float startX = event.getX();
                float startY = event.getY();
                float currentX = event1.getX();
                float currentY = event1.getY();
                // dragging starts once the finger leaves the touch slop
                if (!GeoUtils.isWithinDistance(startX, startY, currentX, currentY, touchSlop)) {
                    dragging = true;
                    distanceX = startX - currentX;
                    distanceY = startY - currentY;
                }
            }
            if (dragging && selectedPoint > -1) {
                // rotate the screen movement into map coordinates
                double rotation = Math.toRadians(Navigation.this.mapPosition.rotation);
                double dx = distanceX;
                double dy = distanceY;
                // The screen drag is rotated by the map rotation and scaled by getMetresPerPixel(). At
                // rotation 0 the move is (-dx, dy) times getMetresPerPixel(); at 90 degrees cos is 0 and
                // sin is 1, so the axes swap to (dy, dx) times getMetresPerPixel().
                double moveX = -((Math.cos(rotation) * dx - Math.sin(rotation) * dy) * Navigation.this.getMetresPerPixel());
                double moveY = (dy * Math.cos(rotation) + dx * Math.sin(rotation)) * Navigation.this.getMetresPerPixel();
                Navigation.this.routeEditor.movePoint(selectedPoint, moveX, moveY);
            }
            return true;
        }
    }

    /**
     * The finger was lifted after a long press. The touch menu that the press opened takes the
     * following input, so nothing more happens here.
     */
    protected void onTouchRelease(MotionEvent event, MapControls.LockState lockState) {
    }

    /**
     * A key pans the map: the running follow animation stops, and a pending return to the own
     * position starts over.
     */
    void stopAutoFollow() {
        glView.onUserMoved(false);
        timers.cancel(1);
    }

    /**
     * Following the own position uses the remembered zoom.
     */
    double getTrackingZoom() {
        return altitude;
    }

    /**
     * The recorded track was saved or dropped: the track lines are emptied and the saved
     * features are drawn again.
     */
    protected void onRecordingStopped() {
        clearTrackLines();
        refreshView();
    }

    /**
     * Whether the settings dialog offers the sea-routing offsets and the COG interval.
     */
    protected boolean isOffsetSupported() {
        return true;
    }

    /**
     * Hands the routing data sets found on the device to the map engine, which reports its
     * routers as enabled once it holds them.
     */
    public void loadRoutingData() {
        ArrayList<String> files = collectExistingFiles(DownloadRepository.typeRoutes());
        AddressIndex.loadRoutingData(files.toArray(new String[0]));
    }

    /**
     * The splash closed after the terms were agreed to: the agreement is saved, the location
     * permission is asked for, and the new-features notes are shown until dismissed for good.
     */
    protected void onSplashDismissed(boolean complete) {
        saveSettings();
        requestLocationPermissions(true);
        if (complete && newFeaturesShown != appVersion) {
            showFirstRunDialog();
        }
    }

    /**
     * A dialog opened from the controls closed: the tools come back as the lock allows, and a
     * completed dialog redraws the features it may have changed.
     */
    public void onDialogDismissed(boolean complete) {
        setToolsVisible(MapControls.LockState.Off == trackingMode);
        if (complete) {
            refreshView();
        }
    }

    /**
     * Closes the popups the activity owns, so the search dialog opens alone.
     */
    public void hideDialogs() {
        if (infoView.isOrthoDownloading()) {
            infoView.setOrthoDownloadVisible(false, null);
        }
    }

    /**
     * Hides the tool buttons while a tool dialog opens.
     */
    public void onToolsOpened() {
        setUiBlocked(true);
    }

    public void onToolsClosed() {
        setUiBlocked(false);
    }

    /**
     * While blocked the tool buttons are hidden, so a second click cannot open another dialog
     * before the first one is on screen.
     */
    public void setUiBlocked(boolean blocked) {
        setToolsVisible(!blocked && MapControls.LockState.Off == trackingMode);
    }

    /**
     * Acts only from Off, so a Keys lock is never left this way.
     */
    public void setLockOn() {
        if (MapControls.LockState.Off == trackingMode) {
            toggleLock();
        }
    }

    /**
     * Acts only from On; Off and Keys stay as they are.
     */
    public void setLockOff() {
        if (MapControls.LockState.On == trackingMode) {
            toggleLock();
        }
    }

    /**
     * Opens or closes the ortho picture download panel.
     */
    public void toggleOrtho() {
        // Opening the panel sets its labels first.
        if (infoView.isOrthoDownloading()) {
            infoView.setOrthoDownloadVisible(false, null);
        } else {
            setDownloadMenuLabels();
            infoView.setOrthoDownloadVisible(true, null);
        }
    }

    /**
     * Acts on the ortho panel. Download, DownloadSDCard and Update queue the ortho sheets under
     * the map centre on the chosen storage, Delete removes their files, CancelDownload stops the
     * ortho downloads and Close hides the panel.
     */
    public void onChoice(DialogHost.DownloadChoice choice) {
        switch (choice) {
            case Close:
                infoView.setOrthoDownloadVisible(false, null);
                break;
            case CancelDownload:
                if (null != downloadService) {
                    downloadService.cancelDownloadsOfType(DownloadRepository.DownloadItem.DownloadType.Ortho);
                }
                infoView.setOrthoDownloading(null);
                break;
            default:
                // the sheets under the map centre, in the ortho folder where the index finds them
                if (null != downloadService) {
                    orthoIndex.scanDirectories();
                    OrthoDownloadView.applyChoice(this, downloadService, orthoIndex, choice, mapPosition.centerX, mapPosition.centerY);
                }
                break;
        }
    }

    /**
     * Download service events arrive off the UI thread. Ortho progress updates the panel, and the
     * progress dialog closes once no download is left.
     */
    @Override
    public void onStateChanged(final RalrovexDownloadService.DownloadListener.DownloadEvent event, int downloadId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events that arrive after onDestroy or after the service disconnected are
                // ignored.
                if (null == infoView || null == downloadService) {
                    return;
                }
                if (!downloadService.hasWork()) {
                    infoView.setOrthoDownloading(null);
                    // finished sheets show once the map settles
                    orthoIndex.scanDirectories();
                } else if (RalrovexDownloadService.DownloadListener.DownloadEvent.OrthoProgress == event) {
                    infoView.setOrthoDownloading(getString(R.string.DOWNLOAD) + " " + ((int) downloadService.getProgress()) + "%");
                }
            }
        });
    }

}
