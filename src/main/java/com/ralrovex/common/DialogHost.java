/*
 * Declares what the map activity offers its dialogs, controls and background tasks: context, the
 * FeatureStore, marker placement, GPS and lock toggles, GL redraw queueing and map geometry
 * queries. The enums give the states the activity reports back, such as the GPS button state
 * returned by cycleTrackingState. DownloadChoice links the download dialog's radio indices to
 * actions, and onChoice receives the result.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.content.Context;

/**
 * What the map activity offers its dialogs, on-screen controls and background tasks.
 */
public interface DialogHost {

    enum GpsButtonState {NoGPS, Inactive, Tracking}

    enum GpsFixState {NoFix, WaitingForFix, Fix}

    enum NetState {Inactive, Connected, Disconnected}

    /** Download, Update and Delete are the radio choices 0, 1 and 2; the others have no index. */
    enum DownloadChoice {
        Download(0), Update(1), Delete(2), DownloadSDCard(-1), Close(-1), CancelDownload(-1);

        private final int index;

        DownloadChoice(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Maps a radio index back to its choice, e.g. 1 gives Update.
         */
        public static DownloadChoice fromIndex(int index) {
            for (DownloadChoice c : values()) {
                // The index >= 0 test stops -1 from matching the three choices without an index,
                // so fromIndex(-1) and any index above 2 return null.
                if (c.index == index && index >= 0) return c;
            }
            return null;
        }
    }

    Context getContext();

    Activity getActivity();

    FeatureStore getFeatureStore();

    /** Shows the loading dialog; each call is paired with one releaseDialog. */
    void onStartLoading();

    void releaseDialog();

    void setUiBlocked(boolean blocked);

    void setToolsVisible(boolean visible);

    void loadRoutingData();

    /** Puts a marker at map coordinates and moves the map there. */
    void addMarker(long id, double easting, double northing, String label, int color, boolean stored);

    /** Shows a named marker at map coordinates and guides there by the route type. */
    void showMarker(GeoUtils.Point2 position, String name, Navigation.RouteType route);

    /** The latest fix, or null. */
    LocationHolder getLastFix();

    void onChoice(DownloadChoice choice);

    GpsButtonState cycleTrackingState();

    void hideDialogs();

    void onDialogDismissed(boolean complete);

    void onToolsOpened();

    void onToolsClosed();

    void toggleOrtho();

    void setLockOn();

    void setLockOff();

    void toggleDrawing();

    void toggleLock();

    void cycleLocationState();

    void stopGuidance();

    void applyRecordingState(boolean save);

    boolean isNightModeActive();

    void startShapeLoad();

    /**
     * Takes a task to be run with the GL work, separate from redrawGl and requestMapRedraw.
     */
    void queueGlEvent(Runnable task);

    void requestMapRedraw();

    void redrawGl();

    void refreshUi();

    void showOptionsMenu();

    void onMapIdle();

    /**
     * Gets the map centre, zoom and rotation after each change.
     */
    void onMapChanged(double centerX, double centerY, double zoom, float rotation);

    /** Metres per pixel. */
    double getMetresPerPixel();

    double getCenterY();

    double getBearing();

    GeoUtils.Point2 screenToGeo(double x, double y);
}
