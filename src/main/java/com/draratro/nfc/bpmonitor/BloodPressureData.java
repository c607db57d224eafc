package com.draratro.nfc.bpmonitor;

import java.util.Calendar;

/**
 * One blood pressure reading of a monitor: pressures in mmHg, pulse in beats per minute, and the
 * time the reading was taken.
 */
public class BloodPressureData {
    private final Calendar mDate;
    private final int mSystolicPressure;
    private final int mDiastolicPressure;
    private final int mPulseRate;
    private final int mMeanArterialPressure;

    public BloodPressureData(Calendar date, int systolicPressure, int diastolicPressure, int pulseRate,
            int meanArterialPressure) {
        mDate = date;
        mSystolicPressure = systolicPressure;
        mDiastolicPressure = diastolicPressure;
        mPulseRate = pulseRate;
        mMeanArterialPressure = meanArterialPressure;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getSystolicPressure() {
        return mSystolicPressure;
    }

    public int getDiastolicPressure() {
        return mDiastolicPressure;
    }

    public int getPulseRate() {
        return mPulseRate;
    }

    public int getMeanArterialPressure() {
        return mMeanArterialPressure;
    }
}
