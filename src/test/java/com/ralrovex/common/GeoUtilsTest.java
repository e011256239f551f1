/*
 * Checks the GeoUtils coordinate helpers against fixed expected numbers. It covers forward and
 * inverse projections, the in-place array round trip, degree formatting with rounding carry,
 * coordinate parsing with a range, and phone-number validation.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void projectsFinlandToMapGridAndBack() {
        // Helsinki on UTM 33N (the map grid) and on the 27°E grid of the feedback form
        GeoUtils.Point2 map = GeoUtils.projectToUtm(60.17, 24.94);
        assertEquals(1050176.34, map.easting, 0.05);
        assertEquals(6711900.66, map.northing, 0.05);
        GeoUtils.Point2 tm35 = GeoUtils.projectToTm35fin(60.17, 24.94);
        assertEquals(385700.42, tm35.easting, 0.05);
        assertEquals(6672126.74, tm35.northing, 0.05);
        // the default map centre lies in central Finland
        GeoUtils.LatLon centre = GeoUtils.inverseProjectToLatLon(998848, 6980270);
        // Inverse projection is checked to 1e-6 degrees.
        assertEquals(62.612926, centre.latitude, 1e-6);
        assertEquals(24.747209, centre.longitude, 1e-6);
        // The latitude and longitude sit at index 1 and 2; the offset argument 1 leaves v[0]
        // untouched, and the round trip must return both values to 1e-9.
        double[] v = {0, 60.17, 24.94};
        GeoUtils.latLonToUtmDefault(v, 1);
        GeoUtils.inverseProjectInPlace(v, 1);
        assertEquals(60.17, v[1], 1e-9);
        assertEquals(24.94, v[2], 1e-9);
    }

    @Test
    public void formatsAndParsesDegrees() {
        assertEquals("64.12345°", GeoUtils.formatDecimalDegrees(64.12345));
        // 0.12345° × 60 = 7.407 minutes; its 0.407 × 60 = 24.42 seconds gives the 24.4 in the DMS
        // form.
        assertEquals("64° 07.407'", GeoUtils.formatDegreesMinutes(64.12345));
        assertEquals("64° 07' 24.4\"", GeoUtils.formatDms(64.12345));
        // rounding carries into the minutes and degrees
        assertEquals("60° 00' 00.0\"", GeoUtils.formatDms(59.99999));
        // Surrounding spaces are tolerated and a comma is read as the decimal point, with 54 and
        // 71 as the accepted bounds.
        assertEquals(62.5, GeoUtils.parseCoordinate(" 62,5", 54.0, 71.0), 0);
        try {
            // 72 is above the upper bound of 71 and must throw NumberFormatException.
            GeoUtils.parseCoordinate("72", 54.0, 71.0);
            throw new AssertionError("out of range accepted");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void phoneNumbersNeedPlusAndDigits() {
        assertTrue(GeoUtils.isValidPhoneNumber("+358401234567", false));
        assertFalse(GeoUtils.isValidPhoneNumber("0401234567", false));
        // Spaces are rejected, not stripped.
        assertFalse(GeoUtils.isValidPhoneNumber("+358 40 123", false));
        assertFalse(GeoUtils.isValidPhoneNumber("", false));
        // The second argument allows an empty number, while the same empty string is rejected
        // without it.
        assertTrue(GeoUtils.isValidPhoneNumber("", true));
    }
}
