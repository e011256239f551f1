package com.ralrovex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MotionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MapActivity extends Activity
	implements GpsListener, DialogHost, RalrovexDownloadService.DownloadListener {
	private static int routeCounter = 0;
	public String deviceName;
	protected String label = "";
	protected int appVersion = 0;
	protected MapGLView glView;
	protected MapControls infoView;
	Dialog dialog;
	private float lastScale;

	protected LocationHolder lastFix;
	public FeatureStore mapDataManager;
	protected volatile double altitude = 1150;
	protected MapGLView.MapState mapPosition = new MapGLView.MapState(998848, 6980270, 1150, 0.0f);
	protected MultisampleMode multisampleMode = MultisampleMode.MultisampleOff;
	// Indicates how large fonts are used
	protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
	// Indicates the current map mode
	protected MapMode mapMode = MapMode.MapModeNormal, mapMode2 = MapMode.MapModeNormal;
	// Offsets, scaled by ten when passed to sea routing
	protected float offsetX = 0.0f, offsetY = 0.0f;
	protected boolean showSnowmobileRoutes = false;
	protected boolean loading = false;
	protected boolean dirty2 = false;
	protected boolean showPropertyData = false;
	protected boolean nightMode = false;
	protected boolean showSmallGameData = false;
	protected int zoomLevel = 0;
	boolean followEnabled = false;
	boolean busy = false;
	long lastTime = 0;
	protected ActivityStates dialogManager = new ActivityStates();
	protected ProgressHandler progressHandler = new ProgressHandler();
	int headingIndex = 0;
	boolean busy2 = false;
	private int counter = 0;

	public static class ResultListener extends MapDownloads.MapDownloadTask {
		@Override
		public void deliverResult(List<DataFiles.DataFile> maps) {
			// A null list is ignored. Otherwise every map is inserted into the database.
			if (null != maps) {
				MapDatabaseHelper helper = DatabaseProvider.getDataManager();
				for (DataFiles.DataFile map : maps) {
					helper.insertMap(map);
				}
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

		MapMode(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Codes outside -1 to 4 return null.
		 */
		public static MapMode fromCode(int value) {
			switch (value) {
				case -1:
					return MapMode.MapModeNotDefined;
				case 0:
					return MapMode.MapModeNotDefined;
				case 1:
					return MapMode.MapModeNight;
				case 2:
					return MapMode.MapModeCity;
				case 3:
					return MapMode.MapModeSea;
				case 4:
					return MapMode.MapModeTerrain;
			}
			return null;
		}
	}


	public enum MapFontSize {
		MapFontSizeNotDefined(-1),
		MapFontSizeNormal(0),
		MapFontSizeLarge(1),
		MapFontSizeHuge(2);
		private final int value;

		MapFontSize(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Codes outside -1 to 2 return null.
		 */
		public static MapFontSize fromCode(int value) {
			switch (value) {
				case -1:
					return MapFontSize.MapFontSizeNotDefined;
				case 0:
					return MapFontSize.MapFontSizeNotDefined;
				case 1:
					return MapFontSize.MapFontSizeLarge;
				case 2:
					return MapFontSize.MapFontSizeHuge;
			}
			return null;
		}
	}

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

	protected void setFontScale(int menuId) {
		MenuItem2.fromCode(menuId);
	}

	@Override
	public Context asContext() {
		return this;
	}

	protected abstract void initMapView();

	public class RouteController implements Overlay.OverlayListener {
		final float arrowSize = 10.0f;
		float[] arrowShape =
			new float[]{-arrowSize / 2, arrowSize / 2, arrowSize / 2, arrowSize / 2,
				-arrowSize / 2, -arrowSize / 2, -arrowSize / 2, -arrowSize / 2,
				+arrowSize / 2, +arrowSize / 2, +arrowSize / 2, -arrowSize / 2,
				-arrowSize / 3, 11.0f, -arrowSize, 4 * arrowSize, +arrowSize,
				4 * arrowSize, -arrowSize / 3, 11.0f, +arrowSize,
				4 * arrowSize, +arrowSize / 3, 11.0f};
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

			public RouteSnapshot(GeoUtils.Point2 pt, double maxDistance) {
				// 100000000 marks "no segment found yet". If there is no state at all,
				// offRouteDistance keeps this value, and the 50 m check in update also treats it
				// as off the route.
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
							// The segment length is added before the comparison, so
							// distanceTraveledToPoint is measured to the end of the nearest
							// segment, not to the projected point.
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
							// This converts the distance along the route into travel time, one
							// marker after another, at each marker's km/h speed. For example,
							// markers of 1000 m at 36 km/h and 500 m at 18 km/h, with the point at
							// 1200 m, give 100 s + 200 m / 5 m/s = 140 s. A point past the last
							// marker gets the time of all markers.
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
						// A drawn route is the straight line from startPoint to endPoint. When it
						// is in range, index stays 0.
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
		 * This returns a copy of the state's draw points, or an empty array when there is no
		 * state.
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

			public boolean update(LocationHolder settings) {
				boolean restart = false;
				if (RouteType.Drawn == mode) {
					// Drawn routes start at the current position
					startPoint = settings.point;
					restart = true;
				} else {
					// Distance moved since the last fix that was checked
					int distance = null != fix ?
						(int)settings.location.distanceTo(fix.location) :
						51;
					// The snapshot is recomputed on every update, even when the recheck below is
					// skipped, so refreshDisplay always sees the latest projection.
					snapshot = new RouteSnapshot(settings.point, 50.0);
					// A recheck happens only once the distance moved plus counter exceeds 50 m.
					// Counter starts at 51, so the first update always rechecks. After an on-route
					// check it holds the off-route distance: at 30 m off the route, moving 21 m or
					// more triggers the next recheck.
					if (distance + counter > 50) {
						fix = settings;
						// Off the route: start a new route from the current position
						if (snapshot.offRouteDistance < 0.0 ||
							snapshot.offRouteDistance > 50.0) {
							counter = 0;
							startPoint = settings.point;
							// When the fix has no bearing, -600 is passed, the same value
							// startRoute always uses.
							double deg = settings.hasBearing() ?
								settings.getBearing() :
								-600.0f;
							if (RouteType.Fastest == activeRoute.mode) {
								startFastestRoute((float)deg);
							} else if (RouteType.Shortest == activeRoute.mode) {
								startShortestRoute((float)deg);
							} else if (RouteType.Sea == activeRoute.mode) {
								startSeaRoute((int)(offsetX * 10), (int)(offsetY * 10));
							} else if (RouteType.Snowmobile == activeRoute.mode) {
								startSnowmobileRoute((float)deg);
							} else {
								startFastestRoute((float)deg);
							}
							restart = true;
						} else {
							counter = (int)snapshot.offRouteDistance;
						}
					}
				}
				return restart;
			}
		}

		RouteState state;
		GeoUtils.Point2 startPoint;
		GeoUtils.Point2 endPoint;
		public RouteTracker activeRoute = null;
		private final long requestId;

		RouteController(long requestId, GeoUtils.Point2 ptFrom, GeoUtils.Point2 ptTo) {
			this.requestId = requestId;
			startPoint = ptFrom;
			endPoint = ptTo;
			state = new RouteState(requestId);
		}

		public void clearRoute() {
			// Only the state is dropped. The GL side is emptied by sending zero-length coordinate
			// and arrow arrays under the same requestId.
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

		public void startRoute(GeoUtils.Point2 source, GeoUtils.Point2 target, float bearing,
			RouteType type) {
			// A new tracker starts with the default snapshot (segment -1), so the first display
			// runs from the source point.
			activeRoute = new RouteTracker(target, type);
			state.reset();
			startPoint = source;
			endPoint = target;

			if (RouteType.Fastest == type) {
				startFastestRoute(-600.0f);
			} else if (RouteType.Shortest == type) {
				startShortestRoute(-600.0f);
			} else if (RouteType.Sea == type) {
				startSeaRoute((int)(offsetX * 10), (int)(offsetY * 10));
			} else if (RouteType.Snowmobile == type) {
				startSnowmobileRoute(-600.0f);
			} else {
				this.refreshDisplay();
			}
		}

		/**
		 * This needs activeRoute, which only startRoute sets. It returns true when a drawn route
		 * or a new route request was started from the current position.
		 */
		public boolean advanceAlongRoute(LocationHolder loc) {
			boolean recreateFromPoint = activeRoute.update(loc);
			refreshDisplay();
			return recreateFromPoint;
		}

		public void refreshDisplay() {
			double[] points = new double[]{startPoint.easting, startPoint.northing};
			int startIndex = 0;
			double distance = GeoUtils.distance(startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing), time = -1;
			// The route is redrawn from the projection point only when the nearest segment index
			// is above 0. Otherwise it starts from startPoint.
			if (activeRoute.snapshot.segmentIndex > 0) {
				points = activeRoute.snapshot.points;
				startIndex = activeRoute.snapshot.segmentIndex + 1;
			}
			GeoUtils.packArgb(0xe4, 0x00, 0x00, 200);
			int[] destinationStart = new int[1];
			// Remaining distance, time and points from the nearest segment on
			int routePointsArrayLength = 0;
			if (RouteType.Drawn != state.type) {
				// originX and originY hold the total distance and time from the last route result.
				// Subtracting the snapshot's progress gives what remains.
				distance = state.originX - activeRoute.snapshot.distanceAlong;
				time = state.originY - activeRoute.snapshot.time;
				// Sizing example: 5 route points (10 floats) with segmentIndex 1 give startIndex
				// 2. Six floats are copied, and the array holds 2 + 6 + 2 = 10 floats: the start
				// or projection, the remaining points, then endPoint.
				routePointsArrayLength += state.coords.length - startIndex * 2;
				destinationStart[0] += state.coords.length / 2 - startIndex;
			}

			final int markerStart = destinationStart[0],
				markerLength = routePointsArrayLength + 4;
			destinationStart[0] += 2;

			final int color1 = state.color;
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
				// The GL calls run on the renderer thread through queueEvent. The arrays they use
				// are built fresh for each call and are not changed afterwards.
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
				// The plural form is chosen by the number of points, which is half the number of
				// floats.
				wayPoints = getResources()
					.getQuantityString(SingleResIds.pointCount, directions.length / 2,
						(int)(directions.length / 2));
			}
			boolean hasValues = directions.length > 0;
			// Time stays -1 only for a drawn route, which has no travel time, so only the distance
			// is shown.
			if (-1 == time) {
				infoView.setLockInfo(
					GeoUtils.formatMetricDistance(distance) + " " + wayPoints,
					hasValues);
			} else {
				infoView.setLockInfo(
					GeoUtils.formatMetricDistance(distance) + " " +
					GeoUtils.formatHoursMinutes((long)time) + " " + wayPoints,
					hasValues);
			}
		}

		public void startFastestRoute(float heading) {
			// Any pending routing task is cancelled before it is replaced, so only the newest
			// request can still deliver.
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			// Gray marks a pending route. The result replaces it with the color for the route type
			// in RouteState.update.
			state.color = GeoUtils.packArgb(0x8c, 0x8c, 0x8c, 200);
			state.task = new WeakReference<>(
				new Overlay(AddressIndex.ROUTER_ROAD, state.index, RouteType.Fastest, this, 0, 0,
					heading));
			state.task.get().execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		public void startShortestRoute(float heading) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			state.color = GeoUtils.packArgb(0x8c, 0x8c, 0x8c, 200);
			state.task = new WeakReference<>(
				new Overlay(AddressIndex.ROUTER_ROAD, state.index, RouteType.Shortest, this, 0, 0,
					heading));
			state.task.get().execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		public void startSnowmobileRoute(float heading) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			// Color for route
			state.color = GeoUtils.packArgb(0xff, 20, 147, 220);
			// Launch route task
			state.task = new WeakReference<>(
				new Overlay(AddressIndex.ROUTER_SNOWMOBILE, state.index, RouteType.Snowmobile, this,
					0, 0, heading));
			state.task.get().execute(new Double[]{startPoint.easting, startPoint.northing,
				endPoint.easting, endPoint.northing});
			this.refreshDisplay();
		}

		public void startSeaRoute(int offsetx, int offsety) {
			AsyncTask task = state.task.get();
			if (null != task) {
				task.cancel(true);
			}
			// Color for route
			state.color = GeoUtils.packArgb(0xff, 20, 147, 220);
			// Launch route task
			state.task = new WeakReference<>(
				new Overlay(AddressIndex.ROUTER_SEA, state.index, RouteType.Sea, this, offsetx,
					offsety, -600.0f));
			state.task.get().execute(new Double[]{startPoint.easting, startPoint.northing,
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
				infoView.setLockInfo(getString(StringResIds.routeFailed), true);
			}
		}

		@Override
		public void onRouteResult(final RouteType type, final int taskIndex,
			final float[] path, final int[] directions, final double distance,
			final double time, final ArrayList<GeoUtils.Vector2f> points,
			final ArrayList<Overlay.OverlayMarker> segments) {
			// Results from older requests are dropped. Only the task started with this state's
			// index can update it.
			if (null != state && state.index == taskIndex) {
				state.update(type, path, directions, distance, time, segments, points);
				this.refreshDisplay();
			}
		}

		class RouteState {
			public float[] coords;
			public int[] indices;
			public float[] drawPoints = new float[0];
			public int index;
			public int color;
			public RouteType type = RouteType.Drawn;
			public double originX = 0, originY = 0;
			public WeakReference<Overlay> task = new WeakReference<>(null);
			public ArrayList<Overlay.OverlayMarker> segments;
			private final long ownerId;

			/**
			 * The points are stored flat as x, y pairs, so n points take 2n floats.
			 */
			private void setPoints(ArrayList<GeoUtils.Vector2f> source) {
				drawPoints = new float[source.size() * 2];
				for (int i = 0; i < source.size(); ++i) {
					drawPoints[i * 2] = source.get(i).componentX;
					drawPoints[i * 2 + 1] = source.get(i).componentY;
				}
			}

			RouteState(long requestId) {
				this.ownerId = requestId;
				// Each RouteState takes the next value of the static counter. That value is passed
				// to the routing task and used to match its callbacks.
				index = routeCounter++;
				color = GeoUtils.packArgb(0, 0, 0xe4, 220);
			}

			public void reset() {
				segments = null;
				drawPoints = new float[0];
				coords = null;
				indices = null;
				type = RouteType.Drawn;
				originX = 0;
				originY = 0;
				color = GeoUtils.packArgb(0, 0, 0xe4, 220);
				// A reset also cancels any routing still in progress, so a late result cannot
				// refill the cleared state.
				AsyncTask task = this.task.get();
				if (null != task) {
					task.cancel(true);
					this.task.clear();
				}
			}

			public void update(final RouteType type, final float[] path, final int[] directions,
				final double distance, final double time, final ArrayList<Overlay.OverlayMarker> segments,
				final ArrayList<GeoUtils.Vector2f> points) {
				coords = path;
				indices = directions;
				originX = distance;
				originY = time;
				this.type = type;
				setPoints(points);
				this.segments = segments;

				// Snowmobile falls to the default branch and keeps the color set in
				// startSnowmobileRoute.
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

				// The finished task is no longer tracked, so a later reset does not cancel it.
				this.task.clear();
			}
		}
	}

	public final boolean debugMode;
	protected boolean wasRelaunched() {
		// This is true only when the launch intent carries the launched-from-history flag.
		return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==
			Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
	}

	protected abstract void initOverlays();

	protected abstract void onMapResume();

	protected abstract void onMapPause();

	protected abstract boolean isReady();

	protected abstract void saveSettings(SharedPreferences.Editor editor);

	@Override
	public double getCenterX() {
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

	protected class ProgressHandler extends StatusCallback {
		@Override
		public void onEvent(final int msg) {
			MapActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The menu action runs on the UI thread and is skipped once the activity is
					// finishing or destroyed.
					if (!MapActivity.this.isDestroyed() && !MapActivity.this.isFinishing()) {
						MapActivity.this.runMenuAction(msg);
					}
				}
			});
		}
	}

	public void startLongPressTimer() {
		progressHandler.schedule(0, 5);
	}

	void scaleKeyStep() {
		// The step grows fivefold but never beyond 5.0: 1.0 becomes 5.0, and then stays there.
		this.keyStepScale = Math.min(5.0, this.keyStepScale * 5);
	}

	@Override
	public LocationHolder getSettings() {
		return lastFix;
	}

	public void openLayers() {
		openAppSettings(this);
	}

	public void showMessage(String text) {
		copyToClipboard(this, text);
	}

	@Override
	public void onMapIdle() { }

	@Override
	public void refreshView() {
		MapActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MapActivity.this.pauseOverlays();
			}
		});
	}

	@Override
	public FeatureStore getMapLayers() {
		return mapDataManager;
	}

	public void cancelLongPress() {
		progressHandler.cancel(0);
	}

	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
		float velocityY) {
		return false;
	}

	public void onToolEvent(MotionEvent event, MapControls.Tool tool) { }

	double keyStepScale = 1.0;
	private VolumeKeyHandler compassController = new VolumeKeyHandler();

	void addRoute(final RouteEditor track) {
		showSaveTrackDialog(track, FeatureStore.FeatureType.Route);
	}

	void addPolygon(final RouteEditor track) {
		showSaveTrackDialog(track, FeatureStore.FeatureType.Polygon);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return updateMenuChecks(menu);
	}

	public MapGLView getGlView() {
		return glView;
	}

	public int getCounter() {
		return counter;
	}

	class MapTouchListener implements TouchHandler.TouchCallback {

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


	abstract protected RalrovexGPSService getGpsService();

	@Override
	public void requestRedraw() {
		// The clear and the render both run on the GL thread.
		glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				AddressIndex.clear(-1);
				glView.requestRender();
			}
		});
	}

	protected abstract void setGpsService(RalrovexGPSService gpsService);

	protected abstract String getModeName(MapMode mode);
	protected abstract long getLastFixTime();

	@Override
	public void setToolsVisible(boolean visible) {
		infoView.setToolsVisible(visible);
	}

	// Map loading

	@Override
	public void startDownload() {
		try {
			new ShapeLoadTask(this).execute();
		} catch (Exception ex) {
		}
	}
	WeakReference<MapActivity.ShapeLoadTask> activityRef =
		new WeakReference<>(null);
}
