// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), because no reachable registry
// serves that library. It holds only what DatalabActivity calls.
package com.github.mikephil.charting.components;

/** A y axis. Its top is the data's maximum unless setAxisMaxValue fixes it. */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT }

    private float axisMaxValue = Float.NaN;

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    /** NaN while the top follows the data. */
    public float getAxisMaxValue() {
        return axisMaxValue;
    }
}
