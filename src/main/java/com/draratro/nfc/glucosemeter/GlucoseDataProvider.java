package com.draratro.nfc.glucosemeter;

/**
 * Supplies glucose records.
 */
public interface GlucoseDataProvider {
    /**
     * Implementations hand out the glucose records they hold.
     */
    public abstract GlucoseData[] getRecords();
}
