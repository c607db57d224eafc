package com.draratro.nfc.wscale;

/**
 * One weight reading of a scale. Unit 0 means the weight is in grams, unit 1 in pounds.
 */
public class WeighingScaleData {
    private final int mUnits;
    private final int mWeight;

    public WeighingScaleData(int units, int weight) {
        mUnits = units;
        mWeight = weight;
    }

    public int getUnits() {
        return mUnits;
    }

    public int getWeight() {
        return mWeight;
    }
}
