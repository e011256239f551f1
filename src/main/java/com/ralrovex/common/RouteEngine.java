/*
 * A blank overlay view that repaints on refresh, reset and night-mode changes and consumes no
 * touch; handleDrag, handleTap and destroy do nothing.
 */
package com.ralrovex.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * The transparent layer between the GL map and the controls (the activity's layerView). It
 * shows nothing of its own: it redraws when the map moves and never consumes a touch, so every
 * touch, including the DOWN the view tree hands it, goes on to the activity's gesture handling.
 */
public class RouteEngine extends View {

	public RouteEngine(DialogHost host) {
		super(host.getContext());
	}

	public void refresh() {
		invalidate();
	}

	public void reset() {
		invalidate();
	}

	public void handleDrag(float x, float y) {
	}

	public void handleTap(float x, float y) {
	}

	public void setNightMode(boolean night) {
		invalidate();
	}

	public void destroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false, even for DOWN, means this view never becomes the touch target, so none
		// of the gesture's later events are sent here.
		return false;
	}
}
