// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), because no reachable registry
// serves that library. It holds only what DatalabActivity calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

/** The entries of one line, its label and how it is drawn. */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private boolean drawCubic;
    private float cubicIntensity = 0.2f;
    private int color = ColorTemplate.getHoloBlue();
    private int circleColor = ColorTemplate.getHoloBlue();
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private float valueTextSize = 10f;

    public LineDataSet(List<Entry> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
    }

    /**
     * Only appends the entry, and it is package-private here; the library's DataSet.addEntry is
     * public and also updates the set's minimum and maximum y values.
     */
    void addEntry(Entry e) {
        entries.add(e);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setDrawCubic(boolean drawCubic) {
        this.drawCubic = drawCubic;
    }

    public boolean isDrawCubicEnabled() {
        return drawCubic;
    }

    public void setCubicIntensity(float cubicIntensity) {
        this.cubicIntensity = cubicIntensity;
    }

    public float getCubicIntensity() {
        return cubicIntensity;
    }

    // The chart draws one left axis, no fill and no highlight: these settings have no effect.
    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public void setFillAlpha(int fillAlpha) {
    }

    public void setFillColor(int fillColor) {
    }

    public void setHighLightColor(int highLightColor) {
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
