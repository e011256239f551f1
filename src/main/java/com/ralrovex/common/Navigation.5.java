package com.ralrovex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public abstract class Navigation extends Activity implements GpsListener, DialogHost,RalrovexDownloadService.DownloadListener {
	protected InfoView infoView;
	protected RouteEngine gpsLocator;
	protected MapGLView glView;
	RouteEditor idleTimer;
	CompassListener compassListener;
	protected MapDialog mapDialog;
	protected RouteController gpsListener = null;
	protected FontSize fontSize = FontSize.MapFontSizeNormal;

	WeakReference<ShapeLoadTask> activityRef = new WeakReference<>(null);

	protected String label = "";

	protected int appVersion = 0;

	protected volatile double altitude = 1150.0;
	protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848.0, 6.98027E06, 1150.0, 0.0F);
	protected boolean loading = true;
	protected boolean dirty2 = true;
	protected boolean showFieldData = false;
	protected boolean showSnowmobileRoutes = false;
	protected boolean showScale = false;
	protected boolean autoCenter2 = false;
	protected boolean nightMode = false;
	protected boolean showGameData = false;
	protected boolean showPropertyData = false;
	protected boolean showSmallGameData = false;

	protected String feedbackName = "";
	protected String feedbackEmail = "";

	boolean followEnabled = false;

	protected volatile InfoView.TrackingMode trackingMode = InfoView.TrackingMode.Off;
	protected RalrovexDownloadService downloadService;
	boolean busy = false;
	protected boolean hasAgreed = false;
	protected DialogHost.GpsButtonState gpsState = DialogHost.GpsButtonState.NoGPS;
	protected ActivityStates dialogManager = new ActivityStates();

	protected ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			handleServiceConnected(name,binder);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			handleServiceDisconnected(name);
		}
	};

	protected abstract void onRecordingTick(long now);
	protected abstract void onLoadPreferences(SharedPreferences prefs);
	protected abstract void onGlSurfaceReady();
	protected abstract void onGlSizeChanged(int width, int height);

	private class LoadMapTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... none) {
			// Any failure while building the store is logged and reported as false rather than
			// thrown.
			try {
				mapDataManager = new FeatureStore(Navigation.this);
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
			// The loading dialog is released whether or not loading succeeded; onTrackLoaded runs
			// only on success.
			releaseDialog();
			if (success) {
				onTrackLoaded();
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled load also releases the dialog so it does not stay on screen.
			releaseDialog();
		}
	}

	class FlagHolder {
		public boolean enabled = false;
	}

	public enum MultisampleMode {
		MultisampleNotDefined(-1), MultisampleOff(0), MultisampleOn(1);

		private final int value;
		MultisampleMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for any code other than -1, 0 or 1.
		 */
		public static MultisampleMode fromCode(int code) {
			switch (code) {
			case -1:
				return MultisampleNotDefined;
			case 0:
				return MultisampleOff;
			case 1:
				return MultisampleOn;
			}
			return null;
		}
	}

	protected long lastTraceTime = -1;

	int dialogCounter = 0;
	boolean dirty = false;
	int densityDpi = 160;
	private boolean hasFix = false;

	public static GeoUtils.Point2 ORIGIN = new GeoUtils.Point2(0.0, 0.0);
	private final String[] fileNames;
	Pair<GeoUtils.Daylight.Phase, Long> cachedTile;

	public static class ResultListener extends MapDownloadTask.Callback {

		@Override
		public void deliverResult(List<MapCatalog.DataFile> result) {
			// A null result is ignored; each returned data file is inserted into the map database.
			if (result != null) {
				MapDatabaseHelper db = RalrovexApplication.getDataManager();
				for (MapCatalog.DataFile dat : result) {
					db.insertMap(dat);
				}
			}
		}
	}
	public void onTrackLoaded() {
	}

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
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// The first event can be null; the fling is then consumed without doing anything.
			if (null == e1) {
				return true;
			}
			return Navigation.this.handleFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	public void refreshUi() {
		this.initOverlays();
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// The idle timer redraws only while busy is set.
				if (null != idleTimer && busy) {
					idleTimer.redraw();
				}
				if (null != gpsListener) {
					gpsListener.refreshDisplay();
				}
				// While recording is on or paused, the GPS position is refreshed; otherwise only
				// the route overlay is.
				if (getMapFixStatus() == InfoView.RecordingState.On || getMapFixStatus() == InfoView.RecordingState.Pause) {
					updateGpsPosition();
				}
				else {
					updateRouteOverlay();
				}
			}
		});
	}

	public enum RouteType {
		Drawn(0), Shortest(1), Fastest(2), Saved(3), Sea(4), Snowmobile(5);

		private RouteType(int code) {
			this.code = code;
		}

		private final int code;
	}

	private float averagePinchSpan(){
		return (headingSamples[0] +headingSamples[1])/2f;
	}
	float [] headingSamples = new float[] { 0f, 0f };

	MapGestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

	private boolean destroyed = false;

	@Override
	public double getCenterX() {
		return this.mapPosition.centerX;
	}

	/**
	 * Rendering is requested only once the GL view exists and reports ready.
	 */
	public void requestMapRedraw() {
		if (this.glView != null && this.glView.isReady() == true) {
			this.glView.requestRender();
		}
	}

	@Override
	public void redrawGl() {
		// Queued on the GL thread so that invalidating the index and the render request run there
		// in order.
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
	void showSaveTrackDialog(final AbstractList<Track.Point> points) {
		// An empty track opens no dialog; recording is simply stopped.
		if (points.size() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText editText = new EditText(this);
			alert.setView(editText);

			// Make default name editable
			editText.setText(GeoUtils.fileTimestamp());
			editText.setSelectAllOnFocus(true);
			alert.setTitle(this.getString(StringResIds.TITLE_SAVE_TRACK));
			alert.setPositiveButton(this.getString(StringResIds.TITLE_SAVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					getGpsService().stopRecording();
					String name = editText.getText().toString().trim();
					getMapLayers().saveTrack(name, points, GeoUtils.rgb(0, 0, 255), "");
					infoView.setStateRecording(InfoView.RecordingState.Off);
					onRecordingStopped();
				}
			});

			alert.setNegativeButton(this.getString(StringResIds.DISCARD), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					getGpsService().stopRecording();
					infoView.setStateRecording(InfoView.RecordingState.Off);
					onRecordingStopped();
				}
			});
			alert.setNeutralButton(this.getString(StringResIds.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel leaves recording running; only Save and Discard stop it.
					dialog.cancel();
				}
			});
			final AlertDialog dialog = alert.create();
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable txt) {
					String newValue = txt.toString().trim();
					// A name is accepted only if, after trimming, it has 3 to 32 characters and
					// can be encoded in CP1252.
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
					// The default timestamp name is never checked by the watcher, which only runs
					// on later edits, so the Save button is enabled here.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});
			// Opens the keyboard together with the dialog so the name can be edited at once.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialogManager.showDialog(dialog);
		}
		else {
			getGpsService().stopRecording();
			infoView.setStateRecording(InfoView.RecordingState.Off);
		}
	}

	@Override
	public double getBearing() {
		return this.mapPosition.rotation;
	}

	public void openMapLayers() {
		showLocationSettingsDialog(this);
	}

	@Override
	public void pauseTracking() {
		clearRoute();
	}

	public int getAppVersion() {
		// Read from preferences on each call, with 0 when unset; the appVersion field is not
		// touched.
		SharedPreferences settings = getSharedPreferences("ralrovex_settings", MODE_PRIVATE);
		return settings.getInt("appversion", 0);
	}

	/**
	 * Undoes the map rotation around the view centre, then scales pixels to map units. Screen y
	 * grows downward, so it is subtracted from the northing. Example: 1080x1920 view, tap at (640,
	 * 960), rotation 0, scale 2 gives an offset of (100, 0) and a result of (centerX + 200,
	 * centerY).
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
		geoX = this.mapPosition.centerX + geoX * (this.getScaleValue())   ;
		geoY = this.mapPosition.centerY - geoY * (this.getScaleValue())  ;
		return new GeoUtils.Point2(geoX, geoY);
	}

	public GeoUtils.ScreenPoint eventToPixel(MotionEvent evt) {
		int xy[] = new int[2];
		glView.getLocationOnScreen(xy);
		// Raw event coordinates minus the view's on-screen origin give pixels local to the GL
		// view.
		return new GeoUtils.ScreenPoint(evt.getRawX() - xy[0], evt.getRawY() - xy[1]);
	}


	public double getHeading() {
		// Returns -1 when there is no compass listener.
		return this.compassListener != null ? this.compassListener.getHeading() : -1;
	}
	/**
	 * Screen pixels go to map coordinates, then to latitude and longitude, and then to UTM zone
	 * 27.
	 */
	protected GeoUtils.Point2 screenToProjected(double screenX, double screenY) {
		GeoUtils.Point2 cartesian = screenToGeo(screenX, screenY);
		GeoUtils.LatLon geo = GeoUtils.inverseProjectToLatLon(cartesian.easting, cartesian.northing);
		GeoUtils.Point2 mapGrid = GeoUtils.projectToUtmZone27(geo.longitude, geo.latitude);
		return new GeoUtils.Point2(mapGrid.easting, mapGrid.northing);
	}

	protected boolean onMenuItemsBuilt(ArrayList<Pair<Integer, String>> map) {
		return false;
	}


	/**
	 * Uses the same rotation as screenToGeo, so a drag moves the map in screen directions at any
	 * bearing. The new centre is clamped before it is applied.
	 */
	void panByPixels(double dx, double dy) {
		double angle = Math.toRadians(mapPosition.rotation);
		float dx2 = (float)((Math.cos(angle) * dx - Math.sin(angle) * dy ) * getScaleValue());
		float dy2 = (float)((dx * Math.sin(angle) + dy * Math.cos(angle)) * getScaleValue());
		double centerX = GeoUtils.clampDistance(mapPosition.centerX + dx2);
		double centerY = GeoUtils.clampArea(mapPosition.centerY - dy2);
		this.setMapCenter(centerX, centerY,  mapPosition.zoom, mapPosition.rotation);
	}

	public void setMapCenter(double x, double y, double r, double rotation) {
		applyMapState(x,y,r,rotation);
		this.requestMapRedraw();
	}

	/**
	 * Mutates mapPosition in place and hands that same object to the GL view. The scale is clamped
	 * first, so the scale bar shows the clamped value.
	 */
	protected void applyMapState(double centerX, double centerY, double scale, double rotation) {
		final double clampedScale = GeoUtils.clampScale(scale);
		MapGLView.MapState state = this.mapPosition;
		state.centerX = centerX;
		state.centerY = centerY;
		state.zoom = clampedScale;
		state.rotation = (float) rotation;
		glView.setMapState(state);
		// View updates are posted so they run on the UI thread whatever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gpsLocator.refresh();
				infoView.setMapScale(clampedScale);
			}
		});
	}

	@Override
	public void onMapChanged(double centerX, double centerY, final double zoom, float rotation) {
		// altitude follows the zoom only while tracking is off, so the last free-view zoom is kept
		// while a tracking mode is active.
		glView.updateMapState(mapPosition);

		if (InfoView.TrackingMode.Off == this.trackingMode) {
			this.altitude = mapPosition.zoom;
		}

		runOnUiThread(new Runnable() {
			@Override public void run() {
				// This callback may arrive before the info view exists.
				if (null != infoView) {
					infoView.setMapScale(zoom);
					gpsLocator.refresh();
				}
			}
		});
	}

	protected void onLocationUpdate2(LocationHolder fix) {
		if (fix == null) {
			return;
		}

		if (this.gpsState == DialogHost.GpsButtonState.Tracking) {

			// The centre stays at ORIGIN unless the icon is found too far off-centre below.
			double centerX = Navigation.ORIGIN.easting;
			double centerY = Navigation.ORIGIN.northing;
			Rect r = new Rect();
			this.glView.getLocalVisibleRect(r);
			// Only applies when tracking mode is off and the map is not dirty; the map is also
			// turned back to north-up.
			if (InfoView.TrackingMode.Off == this.trackingMode && !this.dirty) {
				this.mapPosition.rotation = 0;
				double iconDisplacementFromCenterX = Math.abs(this.mapPosition.centerX - Navigation.ORIGIN.easting) / this.mapPosition.zoom;
				double iconDisplacementFromCenterY = Math.abs(this.mapPosition.centerY - Navigation.ORIGIN.northing) / this.mapPosition.zoom;
				// The allowed icon offset is a tenth of the visible rect in whole pixels, e.g. 108
				// px for a 1080 px wide view. The offsets above are map units divided by zoom,
				// which gives pixels.
				float maxX = r.width() / 10;
				float maxY = r.height() / 10;
				if (iconDisplacementFromCenterX > maxX || iconDisplacementFromCenterY > maxX) {
					double displacementX = Navigation.ORIGIN.easting - this.mapPosition.centerX;
					double displacementY = Navigation.ORIGIN.northing - this.mapPosition.centerY;
					if (Math.abs(displacementX) / this.mapPosition.zoom > maxX) {
						displacementX *= maxX / Math.abs(displacementX / this.mapPosition.zoom);
						displacementY *= maxX / Math.abs(displacementX / this.mapPosition.zoom);
					}
					if (Math.abs(displacementY) / this.mapPosition.zoom > maxY) {
						displacementY *= maxY / Math.abs(displacementY / this.mapPosition.zoom);
						displacementX *= maxY / Math.abs(displacementY / this.mapPosition.zoom);
					}
					centerX = GeoUtils.clampDistance(Navigation.ORIGIN.easting + displacementX / 2.0);
					centerY = GeoUtils.clampArea(Navigation.ORIGIN.northing + displacementY / 2.0);
				}

				MapGLView.MapState state = this.mapPosition;
				applyMapState(centerX + 0.0, centerY + 0.0,
						state.zoom, state.rotation);
			}
			else {
				int posYOnScreen = r.height() / 4;
				getScaleValue();
				double angle = Math.toRadians(this.mapPosition.rotation);
				Math.sin(angle);
				Math.cos(angle);
			}
		}
		applyLocationToMap(fix);
		this.requestMapRedraw();
	}

	protected void handleIntent(Intent i) {
		String intentAction = i.getAction();
		if (Intent.ACTION_VIEW.equals(intentAction)) {
			Uri geoUri = i.getData();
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
						// Coordinates that do not parse as numbers fall back to looking for a q=
						// query in the scheme-specific part.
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
				// Reached for any scheme other than geo, and also for http(s) links whose host is
				// not maps.google.com.
				if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
					if ("content".equals(scheme)) {
						getContext().checkCallingOrSelfUriPermission(geoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						InputStream stream = null;
						try {
							stream = getContext().getContentResolver().openInputStream(geoUri);
							if (null != stream) {
								GpxImportTask task = new GpxImportTask(this, GeoUtils.fileTimestamp());
								// Ownership of the stream passes to the task here; the null
								// assignment below keeps the finally block from closing a stream
								// the task still reads.
								task.execute(stream);
								// The import task reads the stream from now on
								stream = null;
							}
						} catch (Exception e) {
							Log.d("GPX", "open failed");
							Toast.makeText(this, getString(StringResIds.OPEN_FAILED), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} finally {
							// The stream is still set only when it was opened but no import task
							// took it over, so it is closed here.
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
						String name = GeoUtils.getFileBaseName(file.getName());
						FileInputStream inputStream = null;
						try {
							inputStream = new FileInputStream(geoUri.getPath());
							GpxImportTask task = new GpxImportTask(this, name);
							// As with content URIs, nulling the reference afterwards hands the
							// open file to the task and stops the finally block from closing it.
							task.execute(inputStream);
							// The import task reads the stream from now on
							inputStream = null;
						} catch (FileNotFoundException e) {
							Toast.makeText(this, getString(StringResIds.OPEN_FAILED), Toast.LENGTH_SHORT).show();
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
					List<String> segments = geoUri.getPathSegments();
					String name = segments.size() > 0 ? segments.get(segments.size() - 1) : null;
					// Other http(s) URLs are imported by the task from the URL itself, with an
					// empty stream array; the name is the last path segment, or null when the path
					// has none.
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
	 * Every flag is set or cleared explicitly, so repeated calls always match the current fields.
	 * FLAG_HIDDEN is always cleared.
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
		if (this.autoCenter2) {
			AddressIndex.addFlag(AddressIndex.FLAG_AUTO_CENTER);
		} else {
			AddressIndex.removeFlag(AddressIndex.FLAG_AUTO_CENTER);
		}
		if (this.showScale) {
			AddressIndex.addFlag(AddressIndex.FLAG_SCALE );
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_SCALE);
		}
		if (this.showSnowmobileRoutes) {
			AddressIndex.addFlag(AddressIndex.FLAG_SNOWMOBILE_ROUTES );
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_SNOWMOBILE_ROUTES);
		}
		if (this.nightMode) {
			AddressIndex.addFlag(AddressIndex.FLAG_NIGHT );
		}
		else {
			AddressIndex.removeFlag(AddressIndex.FLAG_NIGHT);
		}
		if (this.loading) {
			AddressIndex.addFlag(AddressIndex.FLAG_LOADING );
		} else {
			AddressIndex.removeFlag(AddressIndex.FLAG_LOADING);
		}
		AddressIndex.removeFlag(AddressIndex.FLAG_HIDDEN);
	}

	protected void setDownloadMenuLabels() {
		// Resets lastTraceTime to its initial value of -1.
		lastTraceTime = -1;
		infoView.showOrthoProgress(DialogHost.DownloadChoice.Download, this.getString(StringResIds.DOWNLOAD), getString(StringResIds.DOWNLOAD_HINT));
		infoView.showOrthoProgress(DialogHost.DownloadChoice.Update, this.getString(StringResIds.UPDATE), getString(StringResIds.DOWNLOAD_HINT));
		infoView.showOrthoProgress(DialogHost.DownloadChoice.Delete, this.getString(StringResIds.DELETE), getString(StringResIds.DOWNLOAD_HINT));
	}

	@Override
	public void showOptionsMenu() {
		this.openOptionsMenu();
	}

	@Override
	public Activity asActivity() {
		return this;
	}
}
