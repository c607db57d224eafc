/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: only the
 * members the observation-log rows call, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * A plain chart view: it holds the data it is given and draws each entry as one horizontal bar,
 * stacked values side by side in their data set's colours, scaled to the largest bar.
 */
public class HorizontalBarChart extends View {

    private final Paint paint = new Paint();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private BarData data;
    private boolean drawGridBackground = true;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public Description getDescription() {
        return description;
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

    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Draws at once: the stand-in does not animate. */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    /**
     * Empty body, as are the setters down to setMaxVisibleValueCount: the flag is dropped, while
     * MPAndroidChart keeps each one and its shadows, value labels, zoom and highlighting follow
     * it.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setFitBars(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    /**
     * Draws bars only, one row per entry in data-set order, ignoring each entry's x and giving
     * negative values zero width; MPAndroidChart places bars by x, draws negatives leftward and
     * adds axes, labels, legend and description.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawGridBackground) {
            canvas.drawColor(0xFFF0F0F0);
        }
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        float max = Math.max(data.getYMax(), 1f);
        int rows = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            rows += data.getDataSetByIndex(s).getEntryCount();
        }
        float rowHeight = (float) getHeight() / Math.max(rows, 1);
        float width = getWidth();
        int row = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int e = 0; e < set.getEntryCount(); e++, row++) {
                BarEntry entry = set.getEntryForIndex(e);
                float[] vals = entry.getYVals() != null ? entry.getYVals() : new float[]{entry.getY()};
                float left = 0;
                for (int v = 0; v < vals.length; v++) {
                    float right = left + Math.max(vals[v], 0) / max * width;
                    paint.setColor(set.getColor(v));
                    canvas.drawRect(left, row * rowHeight + 1, right, (row + 1) * rowHeight - 1, paint);
                    left = right;
                }
            }
        }
    }
}
