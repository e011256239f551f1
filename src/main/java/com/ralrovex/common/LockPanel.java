package com.ralrovex.common;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Route and lock panel above the GPS button: the target on the first line, the route state (distance,
 * time, or a failure) on the second. Its background turns red while the keys lock is on.
 */
public class LockPanel extends LinearLayout
{
    private final TextView infoText;
    private final TextView statusText;

    public LockPanel(DialogHost host)
    {
        super(host.getContext());
        setOrientation(VERTICAL);
        setPadding(10, 5, 10, 5);
        infoText = new TextView(host.getContext());
        statusText = new TextView(host.getContext());
        infoText.setTextColor(Color.WHITE);
        statusText.setTextColor(Color.WHITE);
        addView(infoText);
        addView(statusText);
        setLocked(false);
    }

    // the recording flag has no look of its own
    public void showInfo(String info, String extra, boolean recording)
    {
        infoText.setText(info);
        setStatus(extra, recording);
    }

    public void setStatus(String status, boolean recording)
    {
        statusText.setText(status);
        statusText.setVisibility(status == null || status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setLocked(boolean locked)
    {
        setBackgroundColor(locked ? 0xCC990000 : 0x99000000);
    }
}
