/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: only the
 * members the observation-log rows call, written from those callers.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
