// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), because no reachable registry
// serves that library. It holds only what DatalabActivity calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What the x and y axes share: label colour, grid lines, the axis line, on/off. */
public class AxisBase {

    private int textColor = Color.BLACK;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean enabled = true;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
