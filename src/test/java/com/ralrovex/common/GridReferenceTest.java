package com.ralrovex.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import v0.e_2;
import v0.i_2;

public class GridReferenceTest {
    private static void roundTrip(String text, double latitude, double longitude) {
        assertEquals(text, new i_2(longitude, latitude).toString());
        e_2 point = new i_2(text.replace(" ", "")).e();
        // The text is to the metre, about 1e-5 degrees
        assertEquals(latitude, point.c(), 2e-5);
        assertEquals(longitude, point.e(), 4e-5);
    }

    @Test
    public void helsinkiAndLaplandToGridReferenceAndBack() {
        roundTrip("35V LG 85611 72118", 60.1699, 24.9384);
        roundTrip("35W NS 22062 16247", 68.6573, 27.5432);
    }
}
