package com.ralrovex.common;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * One routing request: execute(x1, y1, x2, y2) routes between the two map points with one of the
 * engine's routers in the background, then hands the route to the listener with its length,
 * travel time, a bounding box per path piece, a direction arrow per piece and the speed markers,
 * or reports the failure. The serial lets a listener drop answers to older requests; a cancelled
 * request answers nothing.
 */
public class Overlay extends AsyncTask<Double, Void, float[]> {

	public interface OverlayListener {
		void onRouteResult(Navigation.RouteType type, int serial, float[] coords, int[] indices,
				double distance, double durationSec, ArrayList<GeoUtils.Vector2f> arrowPoints,
				ArrayList<OverlayMarker> markers);

		void onRouteFailed(int serial);
	}

	/** A stretch of the route and the speed it is travelled at, in km/h. */
	public static class OverlayMarker {
		public double distance;
		public double speed;
	}

	private final int router;
	private final int serial;
	private final Navigation.RouteType type;
	private final OverlayListener listener;
	private final int offsetX10;
	private final int offsetY10;
	private final float maxSpeedKmh;

	/** Offsets are in tenths of a metre; a maximum speed of 0 or below leaves the router's own. */
	public Overlay(int router, int serial, Navigation.RouteType type, OverlayListener listener,
			int offsetX10, int offsetY10, float maxSpeedKmh) {
		this.router = router;
		this.serial = serial;
		this.type = type;
		this.listener = listener;
		this.offsetX10 = offsetX10;
		this.offsetY10 = offsetY10;
		this.maxSpeedKmh = maxSpeedKmh;
	}

	@Override
	protected float[] doInBackground(Double... xy) {
		return AddressIndex.route(router, xy[0], xy[1], xy[2], xy[3], offsetX10, offsetY10, maxSpeedKmh);
	}

	@Override
	protected void onPostExecute(float[] coords) {
		if (coords == null || coords.length < 4) {
			listener.onRouteFailed(serial);
			return;
		}
		double speed = AddressIndex.routeSpeedKmh(router, maxSpeedKmh);
		int pieces = coords.length / 2 - 1;
		int[] boxes = new int[pieces * 4];
		ArrayList<GeoUtils.Vector2f> arrows = new ArrayList<GeoUtils.Vector2f>();
		ArrayList<OverlayMarker> markers = new ArrayList<OverlayMarker>();
		double distance = 0, duration = 0;
		for (int i = 0; i < pieces; i++) {
			float x1 = coords[i * 2], y1 = coords[i * 2 + 1], x2 = coords[i * 2 + 2], y2 = coords[i * 2 + 3];
			boxes[i * 4] = (int) Math.floor(Math.min(x1, x2));
			boxes[i * 4 + 1] = (int) Math.floor(Math.min(y1, y2));
			boxes[i * 4 + 2] = (int) Math.ceil(Math.max(x1, x2));
			boxes[i * 4 + 3] = (int) Math.ceil(Math.max(y1, y2));
			OverlayMarker marker = new OverlayMarker();
			marker.distance = GeoUtils.distance(x1, y1, x2, y2);
			marker.speed = speed;
			markers.add(marker);
			distance += marker.distance;
			duration += marker.distance / GeoUtils.kmhToMs(speed);
			arrows.add(new GeoUtils.Vector2f((x1 + x2) / 2, (y1 + y2) / 2));
		}
		listener.onRouteResult(type, serial, coords, boxes, distance, duration, arrows, markers);
	}
}
