// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), because no reachable registry
// serves that library. It holds only what DatalabActivity calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * A line chart drawn on its own canvas: the left y axis with labels and grid lines, the x axis at
 * the bottom with the x labels, each data set as a line through its entries with a circle and the
 * value at each point, the legend and the description. A visible x range shows that many x steps
 * from the position moveViewToX sets; a horizontal drag moves that window when touch and drag are
 * enabled. Zooming is not part of this stand-in.
 */
public class LineChart extends View {

    private static final int LABEL_COUNT = 6;

    private LineData data;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean drawGridBackground = true;
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private String noDataTextDescription;

    // y bounds, worked out by setData and notifyDataSetChanged
    private float yMin, yMax;
    // the visible x window: its left x index and its width in x steps (0 = all)
    private float viewX;
    private float visibleXRange;
    private float lastTouchX;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    // Zooming is not part of this stand-in: the three zoom settings are taken and have no effect.
    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getLineData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Works out the y bounds again from the data's entries. */
    public void notifyDataSetChanged() {
        yMin = 0;
        yMax = 0;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    yMin = Math.min(yMin, e.getVal());
                    yMax = Math.max(yMax, e.getVal());
                }
            }
        }
        if (!Float.isNaN(axisLeft.getAxisMaxValue())) yMax = axisLeft.getAxisMaxValue();
        if (yMax <= yMin) yMax = yMin + 1;
    }

    public void setVisibleXRange(float xRange) {
        visibleXRange = xRange;
    }

    public void moveViewToX(float xIndex) {
        viewX = xIndex;
        invalidate();
    }

    private boolean hasEntries() {
        if (data == null) return false;
        for (LineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        if (dragEnabled && visibleXRange > 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float step = (getWidth() - 4 * textSize) / visibleXRange;
                viewX -= (event.getX() - lastTouchX) / step;
                invalidate();
            }
            lastTouchX = event.getX();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        if (!hasEntries()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null)
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + textSize * 1.5f, paint);
            return;
        }

        // room for the y labels on the left, and the x labels and the legend at the bottom
        RectF content = new RectF(3 * textSize, textSize, getWidth() - textSize, getHeight() - 3.5f * textSize);
        int xCount = Math.max(data.getXValCount(), 1);
        float range = visibleXRange > 0 ? visibleXRange : Math.max(xCount - 1, 1);
        float xStart = Math.max(0, Math.min(viewX, xCount - 1 - range));
        float xStep = content.width() / range;

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        // y axis: labels and grid lines at even steps
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (LABEL_COUNT - 1);
            float y = content.bottom - content.height() * i / (LABEL_COUNT - 1);
            if (axisLeft.isEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(String.valueOf(Math.round(value)), content.left - textSize / 3, y + textSize / 3, paint);
            }
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        paint.setColor(Color.GRAY);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled())
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);

        // x axis: the labels of the visible x indexes
        if (xAxis.isEnabled()) {
            if (xAxis.isDrawAxisLineEnabled())
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            List<String> xVals = data.getXVals();
            for (int i = (int) Math.ceil(xStart); i < xVals.size() && i <= xStart + range; i++) {
                float x = content.left + (i - xStart) * xStep;
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                }
                paint.setColor(xAxis.getTextColor());
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = paint.measureText(xVals.get(i)) / 2;
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                canvas.drawText(xVals.get(i), x, content.bottom + textSize * 1.2f, paint);
            }
        }

        // the lines, clipped to the content area (values above a fixed maximum fall off the top)
        canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            float prevX = 0, prevY = 0;
            for (int i = 0; i < entries.size(); i++) {
                float x = content.left + (entries.get(i).getXIndex() - xStart) * xStep;
                float y = content.bottom - (entries.get(i).getVal() - yMin) / (yMax - yMin) * content.height();
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.isDrawCubicEnabled()) {
                    float dx = (x - prevX) * set.getCubicIntensity();
                    path.cubicTo(prevX + dx, prevY, x - dx, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().scaledDensity);
            for (Entry e : entries) {
                float x = content.left + (e.getXIndex() - xStart) * xStep;
                float y = content.bottom - (e.getVal() - yMin) / (yMax - yMin) * content.height();
                paint.setColor(set.getCircleColor());
                float radius = set.getCircleSize() * getResources().getDisplayMetrics().density;
                canvas.drawCircle(x, y, radius, paint);
                paint.setColor(data.getValueTextColor());
                canvas.drawText(String.valueOf(e.getVal()), x, y - radius - 4, paint);
            }
            paint.setTextSize(textSize);
        }
        canvas.restore();

        // legend at the bottom left: a line sample and the label of each set
        float lx = content.left;
        float ly = getHeight() - textSize;
        paint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(3);
            canvas.drawLine(lx, ly - textSize / 3, lx + textSize, ly - textSize / 3, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), lx + textSize * 1.5f, ly, paint);
            lx += textSize * 2.5f + paint.measureText(set.getLabel());
        }

        // description at the bottom right
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - textSize, ly, paint);
    }
}
