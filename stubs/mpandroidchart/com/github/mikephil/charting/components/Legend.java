// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), because no reachable registry
// serves that library. It holds only what DatalabActivity calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** The legend: one line sample and the label of each data set. */
public class Legend {

    public enum LegendForm { LINE }

    private LegendForm form = LegendForm.LINE;
    private int textColor = Color.BLACK;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
