/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: only the
 * members the observation-log rows call, written from those callers.
 */
package com.github.mikephil.charting.components;

/** Settings both axes share. */
public abstract class AxisBase extends ComponentBase {

    protected boolean drawAxisLine = true;
    protected boolean drawGridLines = true;
    protected boolean drawLabels = true;
    protected boolean centerAxisLabels;
    protected float granularity = 1f;
    protected float spaceMin;
    protected float spaceMax;
    protected float axisMinimum = Float.NaN;

    /**
     * These setters only store their values and nothing reads the fields; in MPAndroidChart the
     * axis renderers draw by them.
     */
    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setSpaceMin(float space) {
        this.spaceMin = space;
    }

    public void setSpaceMax(float space) {
        this.spaceMax = space;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }
}
