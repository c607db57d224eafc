package com.draratro.nfc.pedometer;

/**
 * Interface for devices which contain step data from
 * step counters. 
 */
public interface StepDataProvider {
    
    /**
     * Returns an array of all step counter data objects stored
     * on the device.
     * 
     * @return an array of step counter objects
     */
    public PedometerData[] getStepData();
    
}
