/*
 * Draws, from the bottom edge upward, a centred scale bar sized from metresPerPixel and, while
 * tracking, a boxed text with the length and an optional area. The setters only store values and
 * invalidate, and all layout happens in onDraw. stopTracking hides the text box but keeps the bar.
 */
package com.ralrovex.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Transparent layer over the whole map: a scale bar at the bottom and, while drawing or recording,
 * the running length and area above it. It takes no touches, so taps reach the buttons under it.
 */
public class TrackOverlay extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint background = new Paint();
    private double metresPerPixel;
    private boolean tracking;
    private double distance;
    /**
     * Negative means no area is shown; every showLength call overwrites it.
     */
    private double area = -1;

    public TrackOverlay(DialogHost host)
    {
        super(host.getContext());
        paint.setColor(Color.WHITE);
        paint.setTextSize(GeoUtils.dpToPx(host.getContext(), 14f));
        paint.setStrokeWidth(GeoUtils.dpToPx(host.getContext(), 3f));
        paint.setTextAlign(Paint.Align.CENTER);
        background.setColor(0x99000000);
    }

    public void setMapScale(double metresPerPixel)
    {
        this.metresPerPixel = metresPerPixel;
        invalidate();
    }

    /** Shows the length drawn or recorded so far, and the area when it is not negative. */
    public void showLength(double distance, double area)
    {
        this.distance = distance;
        this.area = area;
        tracking = true;
        invalidate();
    }

    public void stopTracking()
    {
        tracking = false;
        invalidate();
    }

    public void destroy()
    {
        // it holds nothing outside its own fields
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // line is the row height, 1.4 times the text size, and the bar sits one row above the
        // bottom edge.
        float line = paint.getTextSize() * 1.4f;
        float centre = getWidth() / 2f;
        float y = getHeight() - line;
        // A scale that was never set, or a zero width, skips the bar, and the tracking box then
        // takes the bar's row.
        if (metresPerPixel > 0 && getWidth() > 0)
        {
            // a length of 1, 2 or 5 times a power of ten that fits a quarter of the width
            double fit = getWidth() / 4.0 * metresPerPixel;
            // For a width of 1000 px at 2 m/px, fit is 500 m and step is 100; 5 × step = 500 still
            // fits, so the bar shows 500 m and spans 250 px.
            double step = Math.pow(10, Math.floor(Math.log10(fit)));
            double metres = fit >= 5 * step ? 5 * step : fit >= 2 * step ? 2 * step : step;
            float half = (float) (metres / metresPerPixel / 2);
            canvas.drawRect(centre - half, y - line, centre + half, y + line / 2, background);
            canvas.drawLine(centre - half, y, centre + half, y, paint);
            canvas.drawText(GeoUtils.formatLength(metres), centre, y - line / 4, paint);
            // Moves the tracking text two rows up so it clears the bar.
            y -= 2 * line;
        }
        if (tracking)
        {
            String text = GeoUtils.formatLength(distance) + (area >= 0 ? "  " + GeoUtils.formatArea(area) : "");
            // The box is the measured text width plus 10 px of margin on each side.
            float half = paint.measureText(text) / 2 + 10;
            canvas.drawRect(centre - half, y - line, centre + half, y + line / 4, background);
            canvas.drawText(text, centre, y - line / 4, paint);
        }
    }
}
