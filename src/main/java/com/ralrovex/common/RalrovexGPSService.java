/*
 * Runs as an Android service that turns GPS and network location updates into one current fix, a
 * fix status and listener events, and records tracks through its inner recorder. Each client
 * source stores its own update interval, and requestUpdates takes the smallest non-zero one to
 * start GPS or, when all are zero, stops tracking unless a recording is on. Network updates run
 * while GPS has no fix, and their fixes replace the held one only when isBetterLocation prefers
 * them. A foreground notification follows recording or tracking. When no listener, recording or
 * pending feedback remains, an alarm a minute later stops tracking and, if no client is bound, the
 * service.
 */
package com.ralrovex.common;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralrovex.common.GpsListener.GpsEvent;
import com.ralrovex.common.GpsListener.GpsFixStatus;
import com.ralrovex.common.GeoUtils.Feedback;
import com.ralrovex.common.GeoUtils.LocationReport;
import com.ralrovex.common.GeoUtils.Vector2f;
import com.ralrovex.common.TrackSaveDatabase.TrackPoint;
import com.ralrovex.common.MapControls.RecordingState;

import java.util.AbstractList;
import java.util.LinkedList;

/**
 * Implements LocationListener for the GPS provider, and GpsStatus.Listener so the legacy status
 * listener and the GNSS callback both end in onGpsStatusChanged.
 */
public class RalrovexGPSService extends Service implements LocationListener,
		GpsStatus.Listener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live service only between
	 * those calls.
	 */
	private static RalrovexGPSService instance = null;
	private static String channelId = "CHANNEL_ID1";
	MmlFeedbackSender feedbackSender;
	protected IBinder binder;
	Handler handler;
	TrackRecorder trackRecorder;
	PositionUploadTask positionUploadTask;

	NetworkLocationFallback networkFallback = new NetworkLocationFallback();
	/**
	 * Undefined until tracking starts; stopTracking sets it back to Undefined.
	 */
	GpsFixStatus fixStatus = GpsFixStatus.Undefined;
	/**
	 * Update interval in milliseconds asked for by each RequestSource, indexed by getIndex; 0
	 * means that source wants no updates.
	 */
	private long[] intervalsMs = { 0, 0, 0 };
	protected LocationManager locationManager;
	/**
	 * Counter for GPS fixes; it starts at 1, so the first nextSequence call returns 2, while
	 * network fixes are created with sequence 0.
	 */
	private long sequence = 1;
	protected LocationHolder lastLocation;
	/**
	 * Fixed id, so each showNotification call replaces the same notification rather than adding
	 * another.
	 */
	private int notificationId = 343223414;
	protected boolean isBound = false;
	boolean isTracking = false;
	/**
	 * Holds the GnssStatus.Callback on API 24 and above; typed as Object so the field itself needs
	 * no newer API type.
	 */
	private Object gpsCallback = null;

	protected GpsListener listener = null;

	/**
	 * Delay between scheduleShutdown and the shutdown broadcast: one minute.
	 */
	public final static long inactivityTimeoutMillis = 60000L;
	ShutdownTimer shutdownTimer;
	private boolean isCharging = false;

	PowerConnectReceiver powerConnectReceiver;
	PowerDisconnectReceiver powerDisconnectReceiver;
	ScreenOffReceiver screenOffReceiver;

	boolean gpsEnabled = false;

	private void notifyListener(GpsEvent event) {
		if (null != listener) listener.onGpsEvent(event);
	}

	/**
	 * Each source's index is its slot in intervalsMs, so the values must stay 0 to 2 and match
	 * that array's length.
	 */
	public enum RequestSource {
		UI(0),
		Recording(1), //Track recording
		EasyTracker(2);

		private final int index;

		RequestSource(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * Supplies coarse fixes from the network provider while GPS has no fix; setFixStatus starts it
	 * on NoFix and stops it on GPSFix.
	 */
	class NetworkLocationFallback implements LocationListener {
		boolean listening = false;
		LocationHolder lastLocation;

		@Override
		public void onLocationChanged(Location location) {
			// Network fixes carry sequence 0 and a speed of 0, then go through onNetworkLocation,
			// which decides whether they replace the held fix.
			lastLocation = LocationHolder.create(location, 0);
			lastLocation.speed = 0;
			onNetworkLocation(lastLocation);
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}

		public void startNetworkUpdates() {
			// The listening flag keeps repeated NoFix transitions from registering this listener
			// twice.
			if (!listening) {
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// Either fine or coarse permission is enough for the network provider; with
					// neither, nothing is registered and listening stays false.
					if (ContextCompat.checkSelfPermission(RalrovexGPSService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(RalrovexGPSService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					// Updates come at most every 1000 ms and only after 5 m of movement.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, this);
					lastLocation = LocationHolder.create(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), 0);
					listening = true;
					// The cached network fix, if there is one, is offered at once so a position
					// can appear before the first update arrives.
					if (null != lastLocation) onNetworkLocation(lastLocation);
				}
			}
		}

		public void stopNetworkUpdates() {
			if (listening) {
				listening = false;
				if (null != locationManager)
					locationManager.removeUpdates(this);
			}
		}
	}

	/**
	 * Undoes addGpsListener on the same API branch; on API 24 and above it unregisters the
	 * callback stored in gpsCallback.
	 */
	private void removeGpsListener() {
		if (android.os.Build.VERSION.SDK_INT < 24) {
			locationManager.removeGpsStatusListener(this);
		} else {
			locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gpsCallback);
			gpsCallback = null;
		}
	}

	private void setFixStatus(GpsFixStatus status) {
		// Acts only on a change, so repeated GPS fixes neither restart the fallback nor flood the
		// listener with status events.
		if (this.fixStatus != status) {
			this.fixStatus = status;
			// NoFix turns network updates on and GPSFix turns them off; NetworkFix and Undefined
			// leave the fallback as it is.
			switch (status) {
			case NoFix:
				this.networkFallback.startNetworkUpdates();
				break;
			case GPSFix:
				this.networkFallback.stopNetworkUpdates();
				break;
			default:
				break;
			}
			this.notifyListener(GpsEvent.EGPSLocationFixStatusChanged);
		}
	}

	private void addGpsListener() {
		if (android.os.Build.VERSION.SDK_INT < 24) {
			try {
				locationManager.addGpsStatusListener(this);
			} catch (Exception ignored) {
			}
		} else {
			// Only onStopped is forwarded, mapped to the legacy stop event, so both API paths
			// reach the same NoFix handling in onGpsStatusChanged.
			GnssStatus.Callback c = new GnssStatus.Callback() {
				@Override
				public void onStopped() {
					onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
				}
			};
			locationManager.registerGnssStatusCallback(c);
			gpsCallback = c;
		}
	}

	/**
	 * Called by every requestUpdates with a non-zero period; it always cancels a pending shutdown
	 * alarm first.
	 */
	private void startTracking() {
		cancelShutdownTimer();
		if (!isTracking) {
			isTracking = true;
			// The network fallback starts before GPS is requested, so a coarse position can arrive
			// while GPS is still searching.
			networkFallback.startNetworkUpdates();
			requestLocationFix();
		} else {
			// When already tracking, the current state is replayed as events, so a newly
			// registered listener sees the fix, its status and the track or trace without waiting
			// for the next update.
			if (null != lastLocation) {
				notifyListener(GpsEvent.EGPSLocationFixStatusChanged);
				notifyListener(GpsEvent.EGPSLocationChanged);
				// Pause counts as a track here, so a paused recording is still reported as a track
				// and not as the live trace.
				if (trackRecorder.getState() == RecordingState.On
						|| trackRecorder.getState() == RecordingState.Pause)
					notifyListener(GpsEvent.EGPSTrackUpdated);
				else
					notifyListener(GpsEvent.EGPSTraceUpdated);
			}
		}
		updateNotification();
	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.channelName);
			String channelDescription = getString(R.string.channelDescription);
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel(channelId,
					channelName, importance);
			channel.setDescription(channelDescription);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}


	/**
	 * Returns the smallest positive interval, or 0 when all are 0. Example: for {0, 1000, 500} the
	 * result is 0, then 1000 at the second slot, then 500.
	 */
	private long minimumInterval() {
		long result = 0;
		for (int i = 0; i < intervalsMs.length; i++) {
			if (0 != result) {
				if (intervalsMs[i] > 0 && intervalsMs[i] < result) {
					result = intervalsMs[i];
				}
			} else
				result = intervalsMs[i];
		}
		return result;
	}

	/**
	 * Resets the GPS side: the status goes to NoFix, which starts the network fallback and
	 * notifies the listener; then GPS status listening and updates are requested and the cached
	 * GPS fix is weighed. Returns the held location or null.
	 */
	private Location requestLocationFix() {
		// Setting Undefined first makes the following setFixStatus(NoFix) a change even if the
		// status was already NoFix, so its actions always run.
		fixStatus = GpsFixStatus.Undefined;
		setFixStatus(GpsFixStatus.NoFix);
		try {
			// Nothing GPS-related is registered without fine permission and an enabled GPS
			// provider.
			if (getGpsStatus() == GpsEvent.EGPSEnabled) {
				addGpsListener();
				gpsEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				requestCurrentInterval();
				// The cached GPS fix replaces the location held unless that one is better, e.g. the
				// network fix that startTracking has just delivered.
				LocationHolder cachedFix = LocationHolder.create(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),0);
				if (null != cachedFix && (null == lastLocation || !isBetterLocation(lastLocation.location, cachedFix.location)))
					this.setLastLocation(cachedFix);
				if (null != lastLocation) {
					long ts = lastLocation.location.getTime();
					// Age in whole seconds; e.g. a fix stamped 45 000 ms ago gives 45 and is
					// announced, while one 90 000 ms old is kept but not announced.
					long age = (System.currentTimeMillis() - ts) / 1000;
					if (age < 60) //we have a recent location fix, use it
						this.notifyLocationChanged(this.lastLocation);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != lastLocation)
			return lastLocation.location;
		return null;
	}

	/**
	 * Window for isBetterLocation: a time difference beyond two minutes decides on age alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 *
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		}

		if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		// The difference is truncated to whole metres, so e.g. 10.4 m against 10.0 m gives 0 and
		// counts as neither more nor less accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// More than 200 m worse rules a fix out even when it is newer and from the same provider.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider =
				sameProvider(location.getProvider(),
						currentBestLocation.getProvider());

		// Example: a fix 30 s newer and 50 m worse from the same provider passes the third test;
		// the same fix from another provider is rejected.
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Network fixes are ignored while a GPS fix is held; otherwise one replaces the held fix when
	 * there is none or isBetterLocation prefers it, and the status becomes NetworkFix.
	 */
	public void onNetworkLocation(LocationHolder networkLocation) {
		boolean setLocation = false;
		if (fixStatus != GpsFixStatus.GPSFix) {
			if (null == lastLocation)
				setLocation = true;
			else {
				if (isBetterLocation(networkLocation.location, lastLocation.location))
					setLocation = true;
			}
			if (setLocation) {
				setLastLocation(networkLocation);
				setFixStatus(GpsFixStatus.NetworkFix);
				this.notifyLocationChanged(lastLocation);
			}
		}
	}

	/**
	 * While a recording is on, GPS and the network fallback keep running and only the notification
	 * is refreshed.
	 */
	protected void stopTracking() {
		if (trackRecorder.getState() != RecordingState.On) {
			isTracking = false;
			setFixStatus(GpsFixStatus.Undefined);
			networkFallback.stopNetworkUpdates();
			if (null != locationManager) {
				locationManager.removeUpdates(this);
				removeGpsListener();
			}
		}
		updateNotification();
	}

	/**
	 * Returns whether the two provided strings are equal, allows either to be null
	 *
	 * @param string1 one string, can be null.
	 * @param string2 one string, can be null.
	 * @return whether the two strings are equal.
	 */
	private boolean sameProvider(String string1, String string2) {
		if (string1 == null) {
			return string2 == null;
		}
		return string1.equals(string2);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// A new LocalBinder is made on each bind; clients reach the service through its
		// getService.
		isBound = true;
		binder = new LocalBinder();
		return binder;
	}

	@Override
	public void onCreate() {
		// The null check makes the setup run only once per instance.
		if (null == locationManager) {
			// Registering a null receiver for the sticky battery intent just reads the latest
			// battery state; EXTRA_PLUGGED above 0 means a power source is plugged, and the -1
			// default counts as not charging.
			Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			this.isCharging = plugged > 0;
			RalrovexGPSService.instance = this;
			handler = new Handler();
			createNotificationChannel();
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The timer and the location manager must exist before restore, because restore calls
			// setState, which drives requestUpdates, startTracking and stopTracking.
			shutdownTimer = new ShutdownTimer(this);
			powerConnectReceiver = new PowerConnectReceiver(this);
			screenOffReceiver = new ScreenOffReceiver(this);
			powerDisconnectReceiver = new PowerDisconnectReceiver(this);
			trackRecorder = new TrackRecorder(this);
			trackRecorder.restore();
			// When the sender goes idle, the service checks whether it may schedule its own
			// shutdown.
			feedbackSender = new MmlFeedbackSender(this) {
				@Override
				public void onIdle() {
					stopIfIdle();
				}
			};
			feedbackSender.sendNext();
		}
	}

	@Override
	public void onDestroy() {
		stopTracking();
		// stopTracking keeps GPS while recording; a destroyed service lets go of it anyway, and
		// onCreate's restore asks again.
		networkFallback.stopNetworkUpdates();
		locationManager.removeUpdates(this);
		removeGpsListener();
		// Each receiver registered in onCreate is unregistered here; the shutdown timer's receiver
		// is released by dispose.
		this.powerConnectReceiver.unregister();
		this.powerDisconnectReceiver.unregister();
		this.screenOffReceiver.unregister();
		feedbackSender.shutdown();
		stopForegroundNotification();
		shutdownTimer.dispose();
		instance = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Setting GPSFix first stops the network fallback before the new fix is stored and
		// announced.
		setFixStatus(GpsFixStatus.GPSFix);
		this.setLastLocation(LocationHolder.create(location, nextSequence()));
		this.notifyLocationChanged(lastLocation);
		// The recorder sees every GPS fix: it appends it while recording, keeps it as trace while
		// off and ignores it while paused.
		this.trackRecorder.onLocation(lastLocation);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		if (intent == null) {
			// A null intent is the system restarting this sticky service; if nothing needs it,
			// stopSelf is posted to the handler so it runs after this call returns.
			if (!shouldKeepRunning()) {
				postToHandler(new Runnable() {
					@Override
					public void run() {
						stopSelf();
					}
				});
			}
		}
		return START_STICKY;
	}

	/**
	 * Has a side effect: it resumes sending pending feedback items.
	 */
	public boolean shouldKeepRunning() {
		// Both checks always run, so pending feedback is resumed even when recording alone would
		// keep the service alive.
		boolean result = false;
		//Do we have pending feedback items?
		if (feedbackSender.hasPending()){
			feedbackSender.sendNext();
			result = true;
		}
		//Do we have track recording on?
		if (trackRecorder.getState() == RecordingState.On)
			result = true;
		return result;
	}

	@Override
	public void onStatusChanged(String providerName, int status, Bundle
			extras) {
		// Any status report for the GPS provider whose value differs from the GPS stop event code
		// drops the status to NoFix, which starts the network fallback.
		if (providerName.equals(LocationManager.GPS_PROVIDER) && status != GpsStatus.GPS_EVENT_STOPPED) {
			setFixStatus(GpsFixStatus.NoFix);
		}
	}

	private void requestCurrentInterval() {
		// Re-applies the UI source's stored interval so requestUpdates recomputes the period, for
		// example after the charging state changes.
		requestUpdates(RequestSource.UI, intervalsMs[RequestSource.UI.getIndex()]);
	}

	private void postToHandler(Runnable r) {
		handler.post(r);
	}

	private void setLastLocation(LocationHolder location) {
		this.lastLocation = location;
	}

	private void cancelShutdownTimer() {
		shutdownTimer.cancelAlarm();
	}


	/**
	 * Sends a private broadcast through AlarmManager one minute after scheduleShutdown; the
	 * receiver registered in the constructor turns it into onShutdownTimeout, and dispose must be
	 * called to unregister it.
	 */
	public class ShutdownTimer {
		PendingIntent alarmIntent;
		Context context;
		AlarmManager alarmManager;

		public ShutdownTimer(Context context) {
			this.context = context;
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps do not reach it.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
				context.registerReceiver(receiver, new IntentFilter("gps_shutdown_timer_messsage"), Context.RECEIVER_NOT_EXPORTED);
			}else{
				context.registerReceiver(receiver, new IntentFilter("gps_shutdown_timer_messsage"));
			}
			this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}

		public void cancelAlarm() {
			if (null != alarmIntent) {
				alarmManager.cancel(alarmIntent);
				alarmIntent = null;
			}
		}

		public void dispose() {
			cancelAlarm();
			context.unregisterReceiver(receiver);
		}

		private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onShutdownTimeout();
			}
		};

		public void onShutdownTimeout() {
			stopTracking();
			// Tracking stops first; the service itself stops only while no client is bound.
			if (!isBound) {
				Log.d("MapitreGPSService", "messageReceived stopSelf");
				stopSelf();
			}
		}

		public void scheduleShutdown() {
			cancelAlarm();
			Intent alarm = new Intent("gps_shutdown_timer_messsage");
			// FLAG_CANCEL_CURRENT replaces any earlier pending broadcast, so at most one shutdown
			// is pending.
			alarmIntent = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device when due; e.g.
			// scheduled at elapsed 10 000 ms, it fires at 70 000 ms.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + inactivityTimeoutMillis,
					alarmIntent);
		}
	}

	public class PowerDisconnectReceiver extends BroadcastReceiver {
		Context context;

		public PowerDisconnectReceiver(Context context) {
			this.context = context;
			context.registerReceiver(this, new IntentFilter(
					Intent.ACTION_POWER_DISCONNECTED));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					Intent.ACTION_POWER_DISCONNECTED)) {
				// Charging has ended, so the new request drops the fixed 1000 ms period and uses
				// the smallest requested one.
				isCharging = false;
				requestCurrentInterval();
			}
		}

		public void unregister() {
			context.unregisterReceiver(this);
		}
	}

	public class PowerConnectReceiver extends BroadcastReceiver {
		Context context;

		public PowerConnectReceiver(Context context) {
			this.context = context;
			context.registerReceiver(this, new IntentFilter(
					Intent.ACTION_POWER_CONNECTED));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(intent
					.getAction())) {
				// While charging, requestUpdates uses 1000 ms whatever the sources asked for.
				isCharging = true;
				requestCurrentInterval();
			}
		}

		public void unregister() {
			context.unregisterReceiver(this);
		}
	}

	public class ScreenOffReceiver extends BroadcastReceiver {
		Context context;

		public ScreenOffReceiver(Context context) {
			this.context = context;
			context.registerReceiver(this, new IntentFilter(
					Intent.ACTION_SCREEN_OFF));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(intent.getAction())) {
				RalrovexGPSService.this.updateNotification();
			}
		}

		public void unregister() {
			context.unregisterReceiver(this);
		}
	}

	/**
	 * The offsets are static fields of LocationHolder, so all holders share them.
	 */
	public void setOffset(double eastingOffset, double northingOffset) {
		LocationHolder.offsetEasting = eastingOffset;
		LocationHolder.offsetNorthing = northingOffset;
	}


	public LocationHolder getLastLocation() {
		return lastLocation;
	}


	protected void showNotification(CharSequence title, CharSequence description) {
		// The activity is addressed by class name within this package, so it must be named
		// RalrovexActivity in the package root.
		Intent launchIntent = new Intent().setClassName(this.getPackageName(),
				this.getPackageName() + ".RalrovexActivity");
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		// Using the current time as request code gives a distinct PendingIntent for each call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System
				.currentTimeMillis(), launchIntent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder
				.setContentTitle(title)
				.setContentText(description)
				.setSmallIcon(R.drawable.notificationIcon)
				.setContentIntent(contentIntent)
				.setOngoing(true).setLights(Color.RED, 500, 500)
				.setWhen(0L).setAutoCancel(false).setSound(null);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

		// If startForeground fails, the same notification is posted plainly; if that fails too, no
		// notification is shown.
		try {
			startForeground(notificationId, notificationBuilder.build());
		} catch (Exception ignored) {
			try {
				NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build());
			} catch (Exception ignoredToo) {
			}
		}
	}

	private void stopForegroundNotification() {
		stopForeground(true);
	}

	/**
	 * Keeps the recorded track as a flat coordinate array loaded from the database plus a list of
	 * newer points, and while not recording keeps a short trace of recent fixes; every recorded
	 * point is also written to the database.
	 */
	class TrackRecorder {
		/**
		 * Flat easting/northing pairs [x0, y0, x1, y1, ...] read from the database; points holds
		 * the ones added since.
		 */
		float[] coords = new float[]{};
		LinkedList<Vector2f> points = new LinkedList<>();
		float length = 0;
		private RecordingState state = RecordingState.Off;
		TrackSaveDatabase recordStore;

		public TrackRecorder(Context context) {
			recordStore = new TrackSaveDatabase(context);
		}

		private void appendPoint(LocationHolder location) {
			this.recordStore.addPoint(location.location, System.currentTimeMillis());
			// Once more than 300 points are held in memory, the list is dropped and the whole
			// track is reloaded from the database, which bounds the list and recomputes the length
			// from scratch.
			if (points.size() > 300) {
				points = new LinkedList<>();
				length = 0;
				coords = recordStore.getPointsAsFloat();
				length = this.computeLength(coords);
			}else {
				// The length grows by the distance from the previous in-memory point; the first
				// point after a reload adds nothing.
				if (points.size() > 0) {
					Vector2f lastPoint = points.peekLast();
					length += GeoUtils.distance(lastPoint.componentX, lastPoint.componentY,
							location.coordinate.easting, location.coordinate.northing);
				}
			}
			points.addLast(new Vector2f((float) location.coordinate.easting, (float) location.coordinate.northing));
			notifyListener(GpsEvent.EGPSTrackUpdated);
		}

		/**
		 * The trace is newest first: adding at the head and removing at the tail keeps the 100
		 * most recent fixes.
		 */
		private void prependPoint(LocationHolder location) {
			points.addFirst(new Vector2f((float) location.coordinate.easting, (float) location.coordinate.northing));
			if (points.size() > 100) //limit to last 100 points
			{
				points.removeLast();
			}
			notifyListener(GpsEvent.EGPSTraceUpdated);
		}

		/**
		 * Sums GeoUtils.distance between consecutive points of a flat pair array; e.g. 6 floats
		 * are 3 points and 2 segments, and a trailing odd float is ignored.
		 */
		private float computeLength(float[] xy){
			float length = 0.0f;
			if (xy.length > 1) {
				for (int i = 1; i < xy.length / 2; i++) {
					double x0 = xy[(i - 1) * 2];
					double y0 = xy[(i - 1) * 2 + 1];
					double x1 = xy[i * 2];
					double y1 = xy[i * 2 + 1];
					length += GeoUtils.distance(x0, y0, x1, y1);
				}
			}
			return length;
		}

		public void onLocation(LocationHolder location) {

			if (this.getState() == RecordingState.Off) {
				prependPoint(location);
			} else if (this.getState() == RecordingState.On) {
				appendPoint(location);
			}
		}

		public float[] getCoordinates() {
			// Database points come first, then in-memory points. Example: coords of 4 floats and 3
			// points give 10 floats, the points filling slots 4 to 9.
			float[] result = new float[coords.length + points.size() * 2];
			System.arraycopy(coords, 0, result, 0, coords.length);
			int offset = coords.length / 2;
			for (Vector2f point : points) {
				result[offset * 2] = point.componentX;
				result[offset * 2 + 1] = point.componentY;
				offset++;
			}
			return result;
		}

		/**
		 * Rebuilds memory from the stored state; for a recording that is on or paused the stored
		 * points are loaded, and the last one is put into points so the next appended fix measures
		 * its distance from it.
		 */
		public void restore() {
			// setState also saves the state back and sets the Recording interval, so restoring a
			// recording that is on restarts GPS.
			this.setState(recordStore.getState());
			length = 0;
			coords = new float[]{};
			points = new LinkedList<>();

			if (this.getState() != RecordingState.Off) {
				coords = recordStore.getPointsAsFloat();
				if (coords.length > 0) {
					length = this.computeLength(coords);
					points.add(new Vector2f(coords[coords.length - 2], coords[coords.length - 1]));
					notifyListener(GpsEvent.EGPSTrackUpdated);
				}
			}
		}

		public void clear() {
			length = 0;
			points = new LinkedList<Vector2f>();
			coords = new float[]{};
			recordStore.reset();
			notifyListener(GpsEvent.EGPSTraceCleared);
		}

		/**
		 * Only On asks for updates, every 1000 ms; Off and Pause withdraw the Recording request,
		 * which stops GPS when no other source still holds one.
		 */
		public void setState(RecordingState newState) {
			this.state = newState;
			recordStore.saveState(newState);
			switch (this.state) {
			case Off:
				requestUpdates(RequestSource.Recording, 0);
				break;
			case Pause:
				requestUpdates(RequestSource.Recording, 0);
				break;
			case On:
				requestUpdates(RequestSource.Recording, 1000);
				break;
			}
			updateNotification();
		}

		public AbstractList<TrackPoint> getRecordedTrack() {
			return recordStore.getPoints();
		}

		public RecordingState getState() {
			return state;
		}

		public float getLength() {
			return length;
		}
	}


	/**
	 * Cancels any upload still in flight and drops the reference, so a later report starts a fresh
	 * task.
	 */
	public void cancelPositionReport() {
		if (this.positionUploadTask != null) {
			this.positionUploadTask.cancel(true);
			this.positionUploadTask = null;
		}
	}

	public void sendFeedback(Feedback feedback) {
		feedbackSender.enqueue(feedback);
	}

	public void resumeRecording() {
		trackRecorder.setState(RecordingState.On);
	}

	public GpsFixStatus getFixStatus() {
		return fixStatus;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			setFixStatus(GpsFixStatus.NoFix);
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

			break;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	public class LocalBinder extends android.os.Binder {
		public RalrovexGPSService getService() {
			return RalrovexGPSService.this;
		}
	}

	@Override
	public void onRebind(Intent intent) {
		isBound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		isBound = false;
		return true;
	}

	public AbstractList<TrackPoint> getTrackPoints() {
		return trackRecorder.getRecordedTrack();
	}

	public RecordingState getRecordingState() {
		return trackRecorder.getState();
	}

	public float[] getTrackCoordinates() {
		return trackRecorder.getCoordinates();
	}

	public float getTrackLength() {
		return trackRecorder.getLength();
	}

	protected boolean hasActiveSession() {
		// Recording or unsent feedback keeps the service from scheduling its shutdown.
		return trackRecorder.getState() == RecordingState.On
				|| feedbackSender.hasPending();
	}

	/**
	 * Recording takes precedence over plain tracking; with neither, the foreground state is
	 * dropped and the notification removed.
	 */
	protected void updateNotification() {
		if (trackRecorder.getState() == RecordingState.On) {
			showNotification(getText(R.string.notificationTitle),
					getText(R.string.recordingText));
		} else if (this.isTrackingActive()) {
			showNotification(getText(R.string.notificationTitle),
					getText(R.string.trackingText));
		} else {
			stopForegroundNotification();
		}
	}

	public void pauseRecording() {
		trackRecorder.setState(RecordingState.Pause);
	}

	/**
	 * Pre-increments, so values start at 2 and grow by one per GPS fix.
	 */
	public long nextSequence() {
		sequence++;
		return sequence;
	}

	protected void notifyLocationChanged(LocationHolder lastLocation) {
		this.notifyListener(GpsEvent.EGPSLocationChanged);
	}

	/**
	 * Asking for 1000 ms as the UI source starts tracking; returns false only when fine location
	 * permission is missing.
	 */
	public boolean registerListener(GpsListener listener) {
		this.listener = listener;
		long updateIntervalMillis = 1000;
		return -1 < this.requestUpdates(RequestSource.UI,
				updateIntervalMillis);
	}

	/**
	 * Shutdown is scheduled before the UI request is withdrawn; requestUpdates with 0 then stops
	 * tracking unless another source still needs updates or a recording is on.
	 */
	public void unregisterListener() {
		listener = null;
		stopIfIdle();
		requestUpdates(RequestSource.UI, 0);
		updateNotification();
	}

	/**
	 * Returns EGPSEnabled, or the alert to show when location updates
	 * cannot be requested.
	 */
	public GpsEvent getGpsStatus() {
		// Reset first, so a missing permission or an exception leaves gpsEnabled false.
		gpsEnabled = false;
		try {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				return GpsEvent.EGPSShowPermissionAlert;
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!gpsEnabled)
			return GpsEvent.EGPSShowSettingsAlert;
		return GpsEvent.EGPSEnabled;
	}

	/**
	 * Only one upload runs at a time, since a new report cancels the previous one; a null result
	 * reaches the listener as Canceled.
	 */
	public void sendPositionReport(LocationReport report) {
		this.cancelPositionReport();
		positionUploadTask = new PositionUploadTask(this) {
			@Override
			public void onResult(LocationReport result) {
				if (null == result) {
					result = new LocationReport();
					result.status = LocationReport.SubmitStatus.Canceled;
				}
				if (null != listener)
					listener.onPositionReportStatus(result);
			}
		};
		positionUploadTask.execute(report);
	}

	private boolean isTrackingActive() {
		return isTracking;
	}

	/**
	 * @param source
	 *            - UI/recording/easy tracker etc.
	 * @param updateIntervalMs
	 *            - set 0 for stopping service
	 * @return the interval used, or -1 if the location permission is missing
	 */
	protected long requestUpdates(RequestSource source, long updateIntervalMs) {
		// Example: UI 1000 and Recording 0 give 1000; Recording 1000 and UI 0 still give 1000; all
		// 0 gives 0 and calls stopTracking.
		int sourceIndex = source.getIndex();
		intervalsMs[sourceIndex] = updateIntervalMs;
		long minPeriod = minimumInterval();
		if (0 == minPeriod) {
			stopTracking();
		} else {
			// The interval is stored before the permission check, so a refused request still
			// counts in later minimumInterval calls.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return -1L;
			}
			// While charging the period is forced to 1000 ms, even when every source asked for a
			// longer one.
			if (isCharging())
				minPeriod = 1000L;
			// Each call registers GPS updates again for this listener; LocationManager replaces an
			// earlier request from the same listener, so the period follows the newest minimum.
			startTracking();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minPeriod, 5, this);
		}
		return minPeriod;
	}

	/**
	 * The state goes to Off before clearing, so the Recording request is withdrawn first.
	 */
	public void stopRecording() {
		trackRecorder.setState(RecordingState.Off);
		trackRecorder.clear();
	}

	/**
	 * Clearing before setting On starts the new recording from an empty track.
	 */
	public void startRecording() {
		trackRecorder.clear();
		trackRecorder.setState(RecordingState.On);
	}

	boolean isCharging() {
		return isCharging;
	}

	/**
	 * Called when the listener leaves and when the feedback sender goes idle.
	 */
	protected void stopIfIdle() {
			// start timer to disconnect GPS and then kill service
		if (null == listener && !hasActiveSession())
			shutdownTimer.scheduleShutdown();
	}

}
