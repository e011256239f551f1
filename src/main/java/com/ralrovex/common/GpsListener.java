/*
 * Callback contract for location updates: onPositionReportStatus receives each
 * GeoUtils.LocationReport, and onGpsEvent signals one of the GpsEvent kinds.
 */
package com.ralrovex.common;

public interface GpsListener {
    public enum GpsEvent {EGPSLocationChanged, EGPSLocationFixStatusChanged, EGPSShowSettingsAlert, EGPSTraceUpdated, EGPSTrackUpdated, EGPSTraceCleared, EGPSShowPermissionAlert, EGPSEnabled};
    public enum GpsFixStatus { Undefined, NoFix, NetworkFix, GPSFix };

    void onPositionReportStatus(GeoUtils.LocationReport report);
    void onGpsEvent(GpsEvent event);
}
