package com.ralrovex.common;

import android.os.Bundle;

/**
 * The launcher: the map screen with its emergency features. It starts the subscription check
 * with the screen and hands the layer settings to the map engine; the hooks for other map products
 * stay empty.
 */
public class RalrovexActivity extends RalrovexActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new RalrovexBillingManager(this).connect();
    }

    @Override
    protected void onGlSurfaceReady() {
    }

    @Override
    protected void initMapView() {
    }

    @Override
    protected void initOverlays() {
        applyLayerSettings();
    }

    @Override
    protected void onMapResume() {
    }

    @Override
    protected void onMapPause() {
    }

    @Override
    protected String getModeName(MapMode mode) {
        return mode.name();
    }
}
