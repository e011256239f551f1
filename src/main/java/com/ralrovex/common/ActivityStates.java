/*
 * Keeps a single current dialog together with the ActivityState it was shown for, so the map
 * screen can ask what the open dialog is doing. Each showDialog call first dismisses any other
 * dialog that is still showing. It then takes over both fields and attaches a dismiss listener.
 * That listener resets the fields to null and None only while its dialog is still the current one.
 */
package com.ralrovex.common;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Keeps the one dialog the map screen shows at a time, and what it is shown for. Showing a new
 * dialog closes the previous one; closing a dialog returns the state to None.
 */
public class ActivityStates {

    public enum ActivityState {
        None,
        EmergencySending
    }

    private Dialog dialog;
    private ActivityState state = ActivityState.None;

    public void showDialog(Dialog dialog) {
        showDialog(dialog, ActivityState.None);
    }

    public void showDialog(final Dialog dialog, ActivityState state) {
        // A call with the dialog that is already current skips the dismiss, so the dialog stays up
        // and only its state and listener are replaced.
        if (this.dialog != null && this.dialog != dialog && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = dialog;
        this.state = state;
        // Any dismiss listener the caller set on the dialog is replaced, because a Dialog holds
        // only one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface closed) {
                // A dialog replaced by a newer one no longer owns the state.
                if (ActivityStates.this.dialog == dialog) {
                    ActivityStates.this.dialog = null;
                    ActivityStates.this.state = ActivityState.None;
                }
            }
        });
        dialog.show();
    }

    public ActivityState getState() {
        return state;
    }

    public Dialog getDialog() {
        return dialog;
    }
}
