/*
 * setUp grants fine location before the map screen starts. tapRecord clicks the record button, the
 * view of id 7, and idles the looper, while a long click on the same button opens the save dialog.
 * fix advances the clock two seconds and then has MapScreen.fix feed a location. The first test
 * walks the states On, Pause, On and a discard; the second records three fixes and checks the
 * saved track.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import com.ralrovex.common.MapControls.RecordingState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The record button, its save dialog, and a track from the GPS saved as a feature. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RalrovexActivity activity;

    @Before
    public void setUp() {
        // Granted before the screen starts, so it already holds the permission when recording
        // begins.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = MapScreen.start();
    }

    private void tapRecord() {
        activity.findViewById(7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lon) {
        // Under Robolectric, SystemClock.sleep advances the clock instead of blocking, so
        // consecutive fixes are 2 s apart.
        SystemClock.sleep(2000);
        MapScreen.fix(lat, lon);
    }

    private AlertDialog openSaveDialog() {
        activity.findViewById(7).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void recordButtonStartsPausesResumesAndDiscardEndsTheTrack() {
        tapRecord();
        assertEquals(RecordingState.On, activity.getRecordingState());
        // Starting a recording also puts the GPS button into Tracking.
        assertEquals(DialogHost.GpsButtonState.Tracking, activity.gpsState);
        fix(60.170, 24.94);
        tapRecord();
        assertEquals(RecordingState.Pause, activity.getRecordingState());
        fix(60.175, 24.94);
        tapRecord();
        assertEquals(RecordingState.On, activity.getRecordingState());
        // The fix at 60.175 came during Pause and was not kept, so only the first fix remains
        // after resuming.
        assertEquals(1, activity.getGpsService().getTrackPoints().size());

        AlertDialog dialog = openSaveDialog();
        assertEquals(activity.getString(R.string.TITLE_SAVE_TRACK), shadowOf(dialog).getTitle());
        // The negative button discards the recording: the state goes Off, the track points are
        // cleared and no feature is stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingState.Off, activity.getRecordingState());
        assertTrue(activity.getGpsService().getTrackPoints().isEmpty());
        assertTrue(activity.getFeatureStore().getFeatures(false).isEmpty());
    }

    @Test
    public void trackFromTheGpsIsSavedUnderItsNameAsATrackFeature() {
        tapRecord();
        fix(60.170, 24.94);
        fix(60.171, 24.94);
        fix(60.172, 24.94);
        AlertDialog dialog = openSaveDialog();
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The dialog's custom view is the name field itself.
        EditText name = (EditText) shadowOf(dialog).getView();
        name.setText("ab");
        // Two characters keep Save disabled, while the 12-character name enables it, so the
        // minimum length lies between 3 and 12.
        assertFalse(save.isEnabled());
        name.setText("Morning walk");
        assertTrue(save.isEnabled());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RecordingState.Off, activity.getRecordingState());
        List<FeatureStore.Feature> features = activity.getFeatureStore().getFeatures(false);
        assertEquals(1, features.size());
        FeatureStore.Feature track = features.get(0);
        assertEquals("Morning walk", track.name);
        assertEquals(FeatureStore.FeatureType.Track, track.type);
        // The track's first part holds all three fixes.
        assertEquals(3, activity.getFeatureStore().getParts(track.id).get(0).count);
        // Fixes 0.001° of latitude apart are about 111.2 m apart each, so the two steps give 222.4
        // m, within 0.5.
        assertEquals(222.4, track.size, 0.5);
    }
}
