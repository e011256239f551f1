package com.ralrovex.common;

import android.location.Location;

/**
 * One GPS or network fix with its position on the map grid. Sequence 0 marks a network fix.
 */
public class LocationHolder {
    /** Added to every projected position. */
    public static double offsetEasting, offsetNorthing;

    public final Location location;
    public final GeoUtils.Point2 coordinate;
    public float speed;
    /** A GPS fix is held; cleared when the fix is lost. */
    public boolean hasFix;
    /** The holder has a usable position. */
    public boolean valid = true;
    public float bearing;
    private boolean hasBearing;

    private LocationHolder(Location location, long sequence) {
        this.location = location;
        coordinate = GeoUtils.projectToUtm(location.getLatitude(), location.getLongitude());
        coordinate.easting += offsetEasting;
        coordinate.northing += offsetNorthing;
        speed = location.getSpeed();
        hasFix = sequence != 0;
        hasBearing = location.hasBearing();
        bearing = location.getBearing();
    }

    /** Null for a null location. */
    public static LocationHolder create(Location location, long sequence) {
        return location == null ? null : new LocationHolder(location, sequence);
    }

    public float getHeading() {
        return bearing;
    }

    /** Sets the heading from another source, e.g. the compass, when the fix has none. */
    public void setHeading(float heading) {
        bearing = heading;
        hasBearing = true;
    }

    public boolean hasHeading() {
        return hasBearing;
    }

    public float getSpeed() {
        return speed;
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public long getTime() {
        return location.getTime();
    }
}
