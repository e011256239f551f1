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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class Navigation extends Activity implements GpsListener, MapHost, RalrovexDownloadService.DownloadListener {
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
		 * Codes outside -1..2 give null, so callers must check the result.
		 */
		public static MapFontSize fromCode(int id) {
			switch (id) {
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
	
		public int getValue() {
			return this.value;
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
	
		public static MapMode fromCode(int id) {
			switch (id) {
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
	
		public int getValue() {
			return this.value;
		}
	}
	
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
		 * Unknown codes fall back to Zero rather than null, so callers always get a usable
		 * interval. The value is in seconds, e.g. Thirty is 1800.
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
	
	public enum MultisampleMode {
		MultisampleNotDefined(-1),
		MultisampleOff(0),
		MultisampleOn(1);
	
		private final int value;
	
		private MultisampleMode(int value) {
			this.value = value;
		}
	
		/**
		 * Codes outside -1..1 give null.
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
	
	class FlagHolder {
		public boolean enabled = false;
	}
	
	protected class ProgressHandler extends StatusCallback {
		@Override
		public void onEvent(final int value) {
			Navigation.this.runOnUiThread(new Runnable() {
				public void run() {
					// Status events are handled on the UI thread and dropped once the activity is
					// finishing or destroyed.
					if (!Navigation.this.isDestroyed() && !Navigation.this.isFinishing()) {
						Navigation.this.runMenuAction(value);
					}
				}
			});
		}
	}
	public static GeoUtils.Point2 ORIGIN = new GeoUtils.Point2(0.0, 0.0);

	private static int routeCounter = 0;

	protected MapControls infoView;
	protected FeatureStore mapDataManager;
	protected GlSurface glView;
	ScaleGestureDetector scaleDetector;
	MapGestureHandler gestureHandler;
	public InfoOverlay infoOverlay;
	IdleTimer idleTimer;
	Dialog dialog;
	GeomagneticField magneticField;
	CompassListener compassListener;
	protected OptionsDialog optionsDialog;
	protected LocationHolder lastFix;
	protected RalrovexDownloadService downloadService;
	public String lastText;
	Pair<GeoUtils.Grid.Cell, Long> lastCell;
	protected String mapTitle = "";
	protected int startCount = 0;
	protected volatile double zoomLevel = 1150.0;
	/**
	 * The starting zoom matches zoomLevel.
	 */
	protected GlSurface.MapState mapPosition = new GlSurface.MapState(998848.0, 6.98027E06, 1150.0, 0.0F);
	protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
	protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
	protected MapMode savedMapMode;
	/**
	 * Both modes start as Normal, so nothing differs to restore at first.
	 */
	protected MapMode mapMode = savedMapMode = MapMode.MapModeNormal;
	protected boolean orientationLocked = false;
	protected CogInterval cogInterval = CogInterval.Zero;
	protected float offsetX = 0.0F;
	protected float offsetY = 0.0F;
	protected boolean autoCenter2 = true;
	protected boolean showScale = true;
	protected boolean showSnowmobileRoutes = false;
	protected boolean loading = false;
	protected boolean showGameData = false;
	protected boolean showPropertyData = false;
	protected boolean showFieldData = false;
	protected boolean showSmallGameData = false;
	protected boolean nightMode = false;
	protected boolean showExtraData = false;
	protected int selectedIndex = 0;
	protected String pendingMessage = "";
	protected String lastError = "";
	protected String lastStatus = "";
	boolean started = false;
	protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;
	boolean busy = false;
	protected boolean initialized = false;
	protected MapHost.GpsButtonState gpsState = MapHost.GpsButtonState.NoGPS;
	long lastUpdateTime = 0L;
	protected ProgressHandler progressHandler = new ProgressHandler();
	boolean gpsBound = false;
	protected RouteFollower gpsListener = null;
	GeoUtils.Point2 lastPoint = null;
	protected long selectedId = -1L;
	public boolean fullScreen = false;
	private Handler handler = new Handler();
	private Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			Navigation.this.hideSystemUi();
		}
	};
	private int retryCount = 0;
	int screenDensity = 160;
	int margin = 50;
	WeakReference<BackgroundTask> backgroundTaskRef = new WeakReference<>(null);
	double scaleFactor = 1.0;
	private UiState uiState = new UiState();
	private boolean permissionsRequested = false;
	protected LocationHolder pendingFix = null;
	public final boolean debugMode;
	private final String[] locationPermissions;

	public Navigation() {
		debugMode = false;
		locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
	}

	private void hideSystemUi()
	{
		Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		this.fullScreen = false;
	}
	
	/**
	 * The system UI is hidden at once, again after 500 ms, and whenever its visibility changes, so
	 * it does not stay visible after the system shows it.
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
	 * true locks the screen to the orientation currently shown, false returns control to the
	 * user's rotation setting.
	 */
	private void setScreenOrientation(boolean userSetLock) {
		if (userSetLock) {
			Display display = getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
	
			Point size = new Point();
			display.getSize(size);
			int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
			if (rotation == Surface.ROTATION_0 ||
					rotation == Surface.ROTATION_180) {
				// At rotation 0 or 180, a wider than tall display means the device's natural
				// orientation is landscape.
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
					// A natural-landscape device turned 90 degrees shows portrait upside down,
					// hence reverse portrait.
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
	
	public static void showLocationSettingsDialog(final Activity activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
 
		// Setting Dialog Title
		alertDialog.setTitle(activity.getString(StringIds.locationSettingsTitle));
 
		// Setting Dialog Message
		alertDialog.setMessage(activity.getString(StringIds.locationSettingsMessage));
 
		// On pressing Settings button
		alertDialog.setPositiveButton(activity.getString(StringIds.locationSettingsButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
			}
		});
 
		// on pressing cancel button
		alertDialog.setNegativeButton(activity.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
 
		// Showing Alert Message
		alertDialog.show();
	}

	boolean downloadBound = false;
    private ServiceConnection downloadConnection = new ServiceConnection() {

        // The activity listens for downloads only while bound. On disconnect, the reference is
        // dropped so no calls reach a dead service.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            RalrovexDownloadService.LocalBinder binder = (RalrovexDownloadService.LocalBinder) service;
            downloadService = binder.getService();
            downloadService.addListener(Navigation.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            downloadService = null;
        }
    };

    int dialogCounter = 0;
	
	boolean dirty = false;

	protected TrackList trackList = new TrackList();

	private float lastAccuracy;

	private boolean hasFix;

	/**
	 * Moves the own location marker on the map and, while tracking, animates the map to follow it.
	 */
	private void showOwnLocation(LocationHolder location) {
		GlSurface surface = this.glView;
		if (surface != null && surface.isReady()) {
			this.updateMapCenter();
			this.glView.copyMapState(this.mapPosition);
			GlSurface.MapState state = this.mapPosition;
			GlSurface.LocationMode mode = state.mode;
			// Only the compass and rotating modes keep their own rotation; any other mode is
			// forced to OwnLocation with north up.
			if (mode != GlSurface.LocationMode.CompassLocation && mode != GlSurface.LocationMode.RotatingOwnLocation) {
				state.mode = GlSurface.LocationMode.OwnLocation;
				state.rotation = 0.0F;
			}

			// Distance covered at the current speed during the chosen interval
			if (MapControls.LockState.Off != this.trackingMode) {
				// With interval One (60) and a speed of 5, the lead is 5 * 60 = 300. Interval Zero
				// or tracking Off gives no lead.
				this.mapPosition.leadDistance = currentSpeed() * this.cogInterval.getValue();
			} else {
				this.mapPosition.leadDistance = 0.0F;
			}
			this.mapPosition.markerScale = location.location.getAccuracy();
			this.mapPosition.markerY = location.hasFix;
			this.glView.setOwnLocationMapState(this.mapPosition);

			// Following is skipped while the map is dirty, while status events with code 1 are
			// pending, or while the user is touching the map, so an animation never fights a
			// gesture.
			if (MapControls.LockState.Off != this.trackingMode && !this.dirty
					&& this.progressHandler.getCount(1) == 0 && !this.glView.isUserInteracting()) {
				GlSurface.MapState current = this.mapPosition;
				GlSurface.LocationMode currentMode = current.mode;
				if (currentMode != GlSurface.LocationMode.CompassLocation && currentMode != GlSurface.LocationMode.RotatingOwnLocation) {
					this.glView.animateTo(800L, current.zoom, current.rotation,
							location.position.x, location.position.y, 1.0F);
				} else {
					this.glView.animateRotatingTo(1000L, 90.0, getTrackingZoom(), location.getHeading(),
							location.position.x, location.position.y);
				}
			}

			this.mapPosition.speed = location.getSpeed();
			this.mapPosition.heading = location.getHeading();
			GlSurface.MapState updated = this.mapPosition;
			updated.ownX = location.position.x;
			updated.ownY = location.position.y;
			// Pushed again after speed, heading and own coordinates are stored, so the surface
			// ends with the current fix rather than the earlier values sent at 435.
			this.glView.setOwnLocationMapState(updated);
		}
	}

	private void updateFixStatus(GpsListener.GpsFixStatus status) {
		switch (status) {
		case NoFix:
		case NetworkFix: {
			this.infoView.setGPSFixState(MapHost.GpsFixState.WaitingForFix);
			if (this.lastFix != null) {
				this.lastFix.hasFix = false;
			}
			
			this.hasFix = false;

			// ORIGIN holds the last received position, so the marker stays where the fix was lost.
			// Scale 0 drops the accuracy size, and the last known heading is kept.
			this.mapPosition.ownX = ORIGIN.x;
			this.mapPosition.ownY = ORIGIN.y;
			this.mapPosition.heading = 0;
			if (null != this.lastFix) {
				this.mapPosition.heading = this.lastFix.getHeading();
			}
			this.mapPosition.markerScale = 0;
			this.mapPosition.markerY = this.hasFix;

			this.glView.setOwnLocationMapState(this.mapPosition);
			this.requestMapRedraw();}
			break;
		case GPSFix:
			this.infoView.setGPSFixState(MapHost.GpsFixState.Fix);
			break;
		// Undefined shows as NoFix, unlike NoFix itself, which shows WaitingForFix.
		case Undefined:
			this.infoView.setGPSFixState(MapHost.GpsFixState.NoFix);
			break;
		default:
			break;
		}
	}

	public static void showBatteryOptimizationDialog(final Context activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(StringIds.batteryOptimizationTitle);

		builder.setMessage(StringIds.batteryOptimizationMessage);

		// Not cancelable: the only way out is OK, which opens the system request.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + activity.getPackageName()));
						activity.startActivity(intent);
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void requestIgnoreBatteryOptimizations(Context context) {
		// isIgnoringBatteryOptimizations and the request intent exist only from API 23, so older
		// devices skip the dialog.
		if (Build.VERSION.SDK_INT >= 23) {
			Intent intent = new Intent();
			String packageName = context.getPackageName();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				showBatteryOptimizationDialog(context);
			}
		}
	}

	/**
	 * The screen rotation becomes degrees, 0, 90, 180 or 270, so compass headings match the
	 * displayed orientation.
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

	public static void openAppSettings(Activity activity) {
		Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
		Intent intent = new Intent();

		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	public static void copyToClipboard(Activity activity, String text) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", text);
		clipboard.setPrimaryClip(clip);

	}

	private void showLoadingDialog() {
		// The dialog is built once and reused. The counter resets only when it is created.
		if(this.dialog == null) {
			this.dialog = new Dialog(this);
			this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.dialog.setContentView(LayoutIds.loadingDialog);
			this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			this.dialog.setCancelable(false);
			this.dialogCounter = 0;
		}
	}
	
	/**
	 * Returns true only when tracking is Off. A NotDefined multisample mode leaves that item's
	 * check as it was.
	 */
	private boolean updateMenuChecks(Menu menu) {
		boolean result = false;

		switch (this.multisampleMode) {
		case MultisampleOn:
			menu.findItem(ViewIds.menuMultisample).setChecked(true);
			break;

		case MultisampleOff:
			menu.findItem(ViewIds.menuMultisample).setChecked(false);
			break;

		default:
			break;
		}
		if (this.autoCenter2) {
			menu.findItem(ViewIds.menuAutoCenter).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuAutoCenter).setChecked(false);
		}
		if (this.showSnowmobileRoutes) {
			menu.findItem(ViewIds.menuSnowmobileRoutes).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuSnowmobileRoutes).setChecked(false);
		}
		if (this.showPropertyData) {
			menu.findItem(ViewIds.menuPropertyData).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuPropertyData).setChecked(false);
		}
		if (this.loading) {
			menu.findItem(ViewIds.menuLoading).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuLoading).setChecked(false);
		}
		if (this.showGameData) {
			menu.findItem(ViewIds.menuGameData).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuGameData).setChecked(false);
		}
		if (this.showScale) {
			menu.findItem(ViewIds.menuScale).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuScale).setChecked(false);
		}
		if (this.showFieldData) {
			menu.findItem(ViewIds.menuFieldData).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuFieldData).setChecked(false);
		}
		if (this.showSmallGameData) {
			menu.findItem(ViewIds.menuSmallGameData).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuSmallGameData).setChecked(false);
		}
		if (this.nightMode) {
			menu.findItem(ViewIds.menuNightMode).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuNightMode).setChecked(false);
		}
		if (this.showExtraData) {
			menu.findItem(ViewIds.menuExtraData).setChecked(true);
		} else {
			menu.findItem(ViewIds.menuExtraData).setChecked(false);
		}

		if (MapControls.LockState.Off == this.trackingMode)
		{
			result = true;
		}

		return result;
	}
	
	private void requestLocationPermissions(boolean showRequest) {

		List<String> permissionList = new ArrayList<String>();
		for (String permission : locationPermissions) 
		{
			// Only missing permissions are collected. If all are granted, nothing is requested.
			if (l.b_2.a(this, permission) != PackageManager.PERMISSION_GRANTED) {
				if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					if (showRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// When the fine-location rationale applies, the alert replaces the whole
						// request, so coarse location is not asked for in that pass either.
						if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
							this.showPermissionAlert();
							return;
						}
					}
				}
				permissionList.add(permission);
			}
		}

		if (permissionList.size() > 0) {

			// Request code 123 identifies this request in the permission result.
			k.c_2.f(this,permissionList.toArray(new String[0]),
									123);
		}
	}

	float[] headingSamples = new float[]{0, 0};
	int headingIndex = 0;
	
	private void resetHeadingSamples() {
		headingSamples[0] = 0; headingSamples[1] = 0;
	}
	/**
	 * Two-slot ring of samples. Right after a reset both slots are 0, so the first sample fills
	 * both; with 40 pushed, the mean at 697 is (40 + 40) / 2 = 40, not 20.
	 */
	private void pushHeading(float currentHeading) {
		if (headingSamples[0] == 0 && headingSamples[1] == 0) {
			headingSamples[this.headingIndex] = currentHeading;
		}
		// Alternates 0, 1, 0, ...; each new sample overwrites the older slot.
		headingIndex = (headingIndex+1) % 2;
		headingSamples[this.headingIndex] = currentHeading;
	}
	
	private void updateMapCenter() {
		if (GpsButtonState.NoGPS == gpsState) {
			return;
		}

		if (null == this.lastFix) {
			return;
		}
		// Passes the mean of the two latest samples from pushHeading.
		this.infoView.showSpeed((headingSamples[0] + headingSamples[1]) / 2, this.lastFix.getAltitude());
	}

	@Override
	public void onGpsEvent(GpsListener.GpsEvent event) {
		switch (event) {
			case EGPSShowPermissionAlert:
				this.showPermissionAlert();
				break;
			case EGPSShowSettingsAlert:
				this.showGpsSettingsAlert();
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
				this.updateTraceOverlay();
				break;
			case EGPSTrackUpdated:
				this.updateRouteOverlay();
				break;
			default:
				break;
		}
	}

	public MapControls.RecordingState getMapFixStatus() {
		if (this.getGpsService() != null)
		{
			return this.getGpsService().getRecordingState();
		}
		
		return MapControls.RecordingState.Off;
	}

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

	private void onLocationUpdate(LocationHolder location){

		// Stored first, because updateMapCenter and pushHeading read lastFix.
		this.lastFix = location;
		// ORIGIN becomes the latest position. updateFixStatus and setGpsState use it as the last
		// known place.
		ORIGIN = location.position;
			// Rebuilt on every fix from the current latitude, longitude, altitude and time, so the
			// field matches where the device is.
			this.magneticField = new GeomagneticField(Double
					.valueOf(location.location.getLatitude()).floatValue(), Double
					.valueOf(location.location.getLongitude()).floatValue(), Double
					.valueOf(location.location.getAltitude()).floatValue(), System
					.currentTimeMillis());

			// A fix without its own heading takes the one from getHeading(), so later readers
			// always get a value.
			if (!lastFix.hasHeading()) {
				double heading = getHeading();
				this.lastFix.setHeading((float) heading);
			}

			if (location.hasFix)
			{
				this.pushHeading(this.lastFix.bearing);
			} else {
				// Without a fix, both samples are cleared, so the next fix refills both slots.
				this.resetHeadingSamples();
			}

			this.updateMapCenter();

		this.lastAccuracy = location.location.getAccuracy();

		this.hasFix = location.hasFix;

		if (this.gpsListener != null)
		{
			this.gpsListener.advanceAlongRoute(location);
		}

		this.onLocationUpdate2(location);
	}
	
	protected boolean setGpsState(GpsButtonState state) {
		// Requesting the current state does nothing and still reports success.
		if (this.gpsState != state)
		{
			// Both checks return false before any state changes, so a refused request leaves the
			// button and listeners as they were.
			if (l.b_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				showPermissionAlert();
				return false;
			}
			
			if (this.getGpsService() == null || GpsListener.GpsEvent.EGPSEnabled != this.getGpsService().getGpsStatus())
			{
				showGpsSettingsAlert();
				return false;
			}
			
			switch (state) 
			{
				case NoGPS:
					this.infoView.hideSpeedViews();
					this.compassListener.stop();
					this.infoView.setGPSButtonState(state);
					this.gpsState = state;
					this.resetTrackingState();
					GlSurface.MapState newState = this.mapPosition;
					newState.mode = GlSurface.LocationMode.Normal;
					this.glView.setOwnLocationMapState(newState);
					this.requestMapRedraw();
					this.infoView.hideSpeedViews();
					break;
				case Tracking:
					// The listener and compass start only when leaving NoGPS, so a repeated
					// Tracking request does not register twice.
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
					// Without a fix, ORIGIN may be stale, so the map is not recentred.
					if (getGpsService().getFixStatus() != GpsFixStatus.NoFix)
					{
						double latitude = GeoUtils.clampDistance(ORIGIN.x);
						double longitude = GeoUtils.clampArea(ORIGIN.y);
						GlSurface.MapState newState2 = this.mapPosition;
						this.setMapCenter(latitude, longitude, newState2.zoom, newState2.rotation);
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

	@Override
	public void onTraceSample(long when, double latitude, double longitude, String label, int color, boolean stored) {
		double mapX = GeoUtils.clampDistance(latitude);
		double mapY = GeoUtils.clampArea(longitude);

		if (this.glView.isReady()) {
			// A selected trace sample stops own-location following, so the recentre below is not
			// undone by the next fix.
			this.requestGpsState(MapHost.GpsButtonState.Inactive);
			// Alpha 190 of 255 draws the marker partly transparent.
			queueMarker(when, mapX, mapY, label, GeoUtils.withAlpha(color, 190));
			GlSurface.MapState state = this.mapPosition;
			this.setMapCenter(mapX, mapY, state.zoom, state.rotation);
		}

		// Only samples that are not stored, and only while busy, go to the idle timer.
		if (!stored && busy) {
			this.idleTimer.addPoint(latitude, longitude);
		}
	}

	public boolean isPointWithinRadius(float x, float y, float radius, GeoUtils.Point2 center) {
		// The radius is given in dp and converted to pixels for the current screen density.
		double rPx = GeoUtils.dpToPx(this, radius);
		GeoUtils.Point2 coords = screenToMap(x, y);
		return 0.0 < distanceIfWithin(coords, center, rPx);
	}
}
