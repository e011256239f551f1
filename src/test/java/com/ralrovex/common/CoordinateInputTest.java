/*
 * Drives the coordinate dialogs through the options menu of a started map screen, typing into the
 * dialog's fields and pressing OK. Markers are changed on the GL thread, so each check polls
 * AddressIndex.markers for key -1 instead of reading it at once. Expected positions come from
 * GeoUtils.projectToUtm for the same latitude and longitude, within one or two metres.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu's coordinate entries: typed coordinates become the entered-point marker (id -1). */
@RunWith(RobolectricTestRunner.class)
public class CoordinateInputTest {

    /** The map screen with its GL surface up, as the GL thread reports it on a device. */
    private static RalrovexActivity mapScreen() {
        RalrovexActivity activity = MapScreen.start();
        activity.glView.onSurfaceCreated(null, null);
        return activity;
    }

    /** Picks the menu entry, types the texts into the dialog's fields and presses OK. */
    private static void enter(RalrovexActivity activity, int menuId, int[] fields, String... texts) {
        shadowOf(activity).clickMenuItem(menuId);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // fields and texts are paired by index, so texts needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine is handed markers on the GL thread. */
    private static void awaitGl(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 20 ms sleeps, about two seconds, then fails if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void latitudeAndLongitudePlaceMarkerAtProjectedPoint() throws Exception {
        RalrovexActivity activity = mapScreen();
        // The comma in 60,17 is accepted as a decimal point: 0.17° × 60 = 10.2', and 0.94° × 60 =
        // 56.4', matching the expected name.
        enter(activity, R.id.Q, new int[]{R.id.E, R.id.H}, "60,17", "24.94");
        GeoUtils.Point2 expected = GeoUtils.projectToUtm(60.17, 24.94);
        // The name is part of the condition, so the wait ends only once the marker shows these
        // coordinates.
        awaitGl(() -> AddressIndex.markers.containsKey(-1L) && AddressIndex.markers.get(-1L).name.startsWith("N 60° 10.200'"));
        AddressIndex.Item marker = AddressIndex.markers.get(-1L);
        assertEquals(expected.easting, marker.x, 1);
        assertEquals(expected.northing, marker.y, 1);
        assertEquals("N 60° 10.200'  E 24° 56.400'", marker.name);
        // The map also centres on the entered point's northing.
        assertEquals(expected.northing, activity.mapPosition.centerY, 1);
    }

    @Test
    public void latitudeOutOfRangeRefusedWithMessageAndMarkerRemoved() throws Exception {
        RalrovexActivity activity = mapScreen();
        enter(activity, R.id.Q, new int[]{R.id.E, R.id.H}, "60.17", "24.94");
        awaitGl(() -> AddressIndex.markers.containsKey(-1L));
        // A latitude of 75 is refused with the R.string.Z toast, and the marker from the first
        // entry is taken away.
        enter(activity, R.id.Q, new int[]{R.id.E, R.id.H}, "75.0", "24.94");
        assertEquals(activity.getString(R.string.Z), ShadowToast.getTextOfLatestToast());
        awaitGl(() -> !AddressIndex.markers.containsKey(-1L));
    }

    @Test
    public void gridReferenceTextPlacesMarkerAtItsCorner() throws Exception {
        RalrovexActivity activity = mapScreen();
        // The lower-case grid text is expected back upper-case and split with spaces in the marker
        // name, with its corner within 2 m of the point for 60.17, 24.94.
        enter(activity, R.id.P, new int[]{R.id.X}, "35vlg8570072126");
        awaitGl(() -> AddressIndex.markers.containsKey(-1L) && AddressIndex.markers.get(-1L).name.startsWith("35V"));
        AddressIndex.Item marker = AddressIndex.markers.get(-1L);
        assertEquals("35V LG 85700 72126", marker.name);
        GeoUtils.Point2 expected = GeoUtils.projectToUtm(60.17, 24.94);
        assertEquals(expected.easting, marker.x, 2);
        assertEquals(expected.northing, marker.y, 2);
    }
}
