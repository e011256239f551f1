/*
 * Builds one equal-width swatch child per entry of COLORS. A tap on a swatch calls setColor, which
 * stores the colour and rebuilds every swatch background, adding a grey frame to the one that
 * matches.
 */
package com.ralrovex.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches; a tap picks one, and the picked one is framed.
 */
public class ColorPickerView extends LinearLayout {
    /**
     * A swatch's child index equals its colour's index here; setColor depends on this when it
     * pairs getChildAt(i) with COLORS[i].
     */
    static final int[] COLORS = {0xff0000ff, 0xffff0000, 0xff00a000, 0xffffd000, 0xffff00ff, 0xff00c0c0, 0xffff8000, 0xff000000};

    private int color = COLORS[0];

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // 36 dp converted to pixels, e.g. 108 at density 3; each margin is an eighth of that, 13
        // pixels after integer division.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        for (final int c : COLORS) {
            View swatch = new View(context);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor(c);
                }
            });
            // Width 0 with weight 1 splits the row's width evenly among the eight swatches.
            LayoutParams lp = new LayoutParams(0, size, 1);
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            addView(swatch, lp);
        }
        // Frames the first swatch before any tap.
        setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        for (int i = 0; i < COLORS.length; i++) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(COLORS[i]);
            // A colour that is not in COLORS is still stored and returned by getColor, but no
            // swatch gets a frame.
            if (COLORS[i] == color) d.setStroke((int) (4 * getResources().getDisplayMetrics().density), 0xff808080);
            getChildAt(i).setBackground(d);
        }
    }

    public int getColor() {
        return color;
    }
}
