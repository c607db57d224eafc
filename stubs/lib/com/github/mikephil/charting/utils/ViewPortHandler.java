/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: only the
 * members the observation-log rows call, written from those callers.
 */
package com.github.mikephil.charting.utils;

/** The chart's drawing area; the stand-in's formatters never need its bounds. */
public class ViewPortHandler {
}
