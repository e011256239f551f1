/*
 * Adds the emergency-report feature to the Navigation activity. The user's own phone number is
 * loaded from preferences, edited and checked in the settings dialog, and saved back. The GPS menu
 * gains close-GPS and send-emergency items. Sending builds a LocationReport from cachedLocation,
 * shows a dialog registered as EmergencySending, then asks gpsService to send the report.
 * onPositionReportStatus updates that dialog and, on success, opens the dialer. The recording
 * hooks report recording as unsupported.
 */
package com.ralrovex.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public abstract class RalrovexActivityBase extends Navigation {

    /**
     * An empty string means no number is set; isEmergencyAllowed then returns false.
     */
    protected String ownEmergencyPhone ="";
    /**
     * Set through setGpsService. buildGpsMenu reads it through getGpsService, while
     * showEmergencyDialog and its Cancel button use the field directly.
     */
    protected RalrovexGPSService gpsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected RalrovexGPSService getGpsService() { return gpsService; }
    @Override
    protected void setGpsService(RalrovexGPSService service) { gpsService = service; }

    @Override
    protected void onLoadPreferences(SharedPreferences preferences)
    {
        ownEmergencyPhone = preferences.getString("ownEmergencyPhone", "");
    }

    /**
     * Both items are added only while a GPS service is set. The emergency item also needs a valid
     * number and a valid cached location at the moment the menu is built. super adds its own items
     * and decides the return value.
     */
    @Override
    protected boolean buildGpsMenu(ArrayList<Pair<Integer, String>> menuList) {
        if (getGpsService() != null) {
            menuList.add(new Pair<>(Navigation.MapMenuItem.MENU_CLOSE_GPS.code, getString(StringResIds.CLOSE_GPS)));

            if(isEmergencyAllowed())
                menuList.add(new Pair<>(MapMenuItem.MENU_SEND_EMERGENCY.code, getString(StringResIds.EMERGENCY)));
        }
        return super.buildGpsMenu(menuList);
    }

    @Override
    protected void onGpsMenuItemSelected(int code)
    {
        Navigation.MapMenuItem menuItem = Navigation.MapMenuItem.fromCode(code);
        if(menuItem != null) {
            switch (menuItem) {
                case MENU_CLOSE_GPS: {
                    // Closing GPS is refused while recording is On; the user sees a toast and the
                    // GPS state is unchanged.
                    if (getRecordingState() == MapControls.RecordingState.On) {
                        Toast.makeText(this,
                                getString(StringResIds.GPS_ON_WARNING),
                                Toast.LENGTH_SHORT).show();
                    } else
                        setGpsState(DialogHost.GpsButtonState.NoGPS);

                    break;
                }
                case MENU_SEND_EMERGENCY: {
                    sendEmergencyFromLocation(cachedLocation);

                    break;
                }
                default:
                    super.onGpsMenuItemSelected(code);
            }
        }
        else
            super.onGpsMenuItemSelected(code);
    }


    /**
     * Focus loss only checks the typed number and shows INVALID_PHONE if it fails. The number is
     * stored in onSettingsDialogClick, and only when valid, so an invalid entry keeps the previous
     * number.
     */
    @Override
    protected void populateSettings(View view) {
        super.populateSettings(view);
        EditText phoneInput = (EditText)view.findViewById(R.id.PHONE_INPUT);
        if(!ownEmergencyPhone.isEmpty()) {
            phoneInput.setText(ownEmergencyPhone);
        }
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    EditText et = (EditText) v;
                    String phone = et.getText().toString();
                    GeoUtils.validatePhoneNumber(RalrovexActivityBase.this, phone, getString(StringResIds.INVALID_PHONE));
                }
            }
        });

    }

    @Override
    protected void onSettingsDialogClick(DialogInterface dialog, int which) {
        super.onSettingsDialogClick(dialog, which);
        String phone = ((EditText) ((Dialog) dialog).findViewById(R.id.PHONE_INPUT)).getText().toString();
        if (GeoUtils.validatePhoneNumber(this, phone, getString(StringResIds.INVALID_PHONE))) {
            ownEmergencyPhone = phone;
        }
    }

    @Override
    public void onAppVersionChanged(int savedVersion, int currentVersion) {

    }

    @Override
    public void onPositionReportStatus(GeoUtils.LocationReport report) {

        if(report.status == GeoUtils.LocationReport.SubmitStatus.Succes) {
            Log.d("RalrovexActivityBase", "Emergency send success:" + report.status);
            Log.d("RalrovexActivityBase", "Emergency send reply:" + report.note);
            // The dialer opens only while the emergency dialog is still showing. A reply that
            // arrives after the user pressed Cancel does not dial.
            if(dialogManager.getState() == ActivityStates.ActivityState.EmergencySending) {
                callEmergencyNumber();
            }
        }
        else {
            Log.d("RalrovexActivityBase", "Emergency send failed:" + report.status);
            Log.d("RalrovexActivityBase", "Emergency send reply:" + report.note);
        }

        if(dialogManager.getState() == ActivityStates.ActivityState.EmergencySending) {
            Dialog dlg = dialogManager.getDialog();

            TextView statusText = (TextView) dlg.findViewById(R.id.STATUS_TEXT);
            // The status text has three outcomes: success shows "OK!", TryingAgain shows a retry
            // message, and every other status shows the failure message.
            if (report.status == GeoUtils.LocationReport.SubmitStatus.Succes) {
                statusText.setBackgroundResource(R.drawable.SUCCESS_BG);
                statusText.setText("OK!");
            } else {
                statusText.setBackgroundResource(R.drawable.FAILURE_BG);
                if (report.status == GeoUtils.LocationReport.SubmitStatus.TryingAgain)
                    statusText.setText(getString(StringResIds.TRYING_AGAIN));
                else
                    statusText.setText(getString(StringResIds.SEND_FAILED));
            }
        }



    }


    /**
     * The key matches the one read in onLoadPreferences, so the number survives a restart.
     */
    @Override
    protected void saveSettings(SharedPreferences.Editor editor) {
        editor.putString("ownEmergencyPhone", ownEmergencyPhone);
    }

    @Override
    protected void onRecordingTick(long elapsed) {

    }

    /**
     * -1 together with isRecordingSupported returning false marks recording as unavailable in this
     * activity.
     */
    @Override
    protected long getRecordingStartTime() {
        return -1L;
    }

    @Override
    protected boolean isRecordingSupported() {
        return false;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     * Both the Call button and a successful report come here, and the state check cancels the
     * dialog only if it is still up.
     */
    private void callEmergencyNumber() {

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:112"));
        startActivity(callIntent);

        if(dialogManager.getState() == ActivityStates.ActivityState.EmergencySending) {
            Dialog dlg = dialogManager.getDialog();
            dlg.cancel();
        }
    }

    /**
     * Any exception while checking counts as "not allowed", so the menu omits the item instead of
     * failing.
     */
    boolean isEmergencyAllowed()
    {
        try {
            if (GeoUtils.isValidPhoneNumber(ownEmergencyPhone, false) && cachedLocation.valid)
                return true;
        } catch (Exception ignored) {
        }

        return false;

    }

    /**
     * The accuracy is truncated to whole metres; for example, 12.8 becomes 12. The fix time, in
     * epoch milliseconds, is formatted as ISO UTC. headingDegrees is set only when the fix has a
     * bearing and stays unset otherwise.
     */
    protected void sendEmergencyFromLocation(LocationHolder holder) {
        GeoUtils.LocationReport locationReport = new GeoUtils.LocationReport();
        locationReport.location = new GeoUtils.LatLon(holder.location.getLatitude(), holder.location.getLongitude());
        locationReport.accuracy = (int)holder.location.getAccuracy();
        locationReport.timestamp = GeoUtils.formatIsoUtc(new Date(holder.location.getTime()));
        if(holder.location.hasBearing())
            locationReport.headingDegrees = (double) holder.location.getBearing();
        sendEmergencyReport(locationReport);
    }

    private void sendEmergencyReport(GeoUtils.LocationReport report) {
        // Latitude is passed first here.
        copyCoordinates(report.location.latitude, report.location.longitude);
        report.phoneNumber = ownEmergencyPhone.substring(1); // sent without the leading "+"
        showEmergencyDialog(report);


    }

    private void showEmergencyDialog(final GeoUtils.LocationReport report)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.EMERGENCY_DIALOG, null);
        builder.setView(dialogView);
        builder.setTitle(StringResIds.EMERGENCY);
        // The dialog cannot be dismissed with Back, so it closes only through its buttons or
        // callEmergencyNumber.
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringResIds.CALL_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, final int id) {
                callEmergencyNumber();
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringResIds.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, final int id) {
                // Also stops the position report started below.
                gpsService.cancelPositionReport();
                dialog.dismiss();
            }
        });

        // Both rows are hidden, so only the title, the status text and the buttons show.
        View firstRow = dialogView.findViewById(R.id.EMERGENCY_ROW_1);
        firstRow.setVisibility(View.GONE);
        View secondRow = dialogView.findViewById(R.id.EMERGENCY_ROW_2);
        secondRow.setVisibility(View.GONE);

        // Registered before sendPositionReport, so any reply handled by onPositionReportStatus sees state
        // EmergencySending.
        dialogManager.showDialog(dlg, ActivityStates.ActivityState.EmergencySending);

        gpsService.sendPositionReport(report);
    }

}
