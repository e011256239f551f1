/*
 * A TextView that keeps the last heading and speed and rebuilds its text from them. Both setMode
 * and updateSpeed end in render, so the shown text always matches the latest call of either.
 */
package com.ralrovex.common;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Speed and heading readout next to the lock button. MapControls cycles its mode on a tap.
 */
public class SpeedHeadingView extends TextView
{
    public enum SpeedMode
    {None, All, SpeedKMH, SpeedKNOT, Heading}

    /**
     * None keeps the view empty, because render's default branch sets an empty text, until a mode
     * is set.
     */
    SpeedMode mode = SpeedMode.None;
    private float headingDegrees;
    private float speedKph;

    public SpeedHeadingView(DialogHost host)
    {
        super(host.getContext());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setPadding(10, 5, 10, 5);
    }

    public void setMode(SpeedMode mode)
    {
        this.mode = mode;
        render();
    }

    public void updateSpeed(float headingDegrees, float speedKph)
    {
        this.headingDegrees = headingDegrees;
        this.speedKph = speedKph;
        render();
    }

    private void render()
    {
        String kmh = getContext().getString(R.string.speedKmh, speedKph);
        // Knots are km/h divided by 1.852, the kilometres in a nautical mile; for example, 18.52
        // km/h gives 10 knots.
        String knots = getContext().getString(R.string.speedKnots, speedKph / 1.852f);
        String heading = getContext().getString(R.string.headingDegrees, headingDegrees);
        // All shows km/h together with the heading, so knots appear only in SpeedKNOT mode.
        switch (mode)
        {
            case All:
                setText(kmh + "  " + heading);
                break;
            case SpeedKMH:
                setText(kmh);
                break;
            case SpeedKNOT:
                setText(knots);
                break;
            case Heading:
                setText(heading);
                break;
            default:
                setText("");
        }
    }
}
