/*
 * Lists the measurement kinds handled for Polar data, each paired with the Dimension (unit) its
 * values are expressed in.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import app.nomenclature.Dimension;

public enum PolarMeasurementType {
    MDC_HF_HR(Dimension.MDC_DIM_BEAT_PER_MIN),
    MDC_HF_SPEED(Dimension.MDC_DIM_KILO_M_PER_SEC),
    MDC_HF_CAD(Dimension.MDC_DIM_X_ROTATIONS_PER_MIN),
    MDC_HF_ALT(Dimension.MDC_DIM_X_M),
    MDC_HF_POWER(Dimension.MDC_DIM_X_WATT),
    POWER_PEDALING_INDEX(Dimension.MDC_DIM_PERCENT),
    POWER_LEFT_RIGHT_BALANCE(Dimension.MDC_DIM_PERCENT),
    AIR_PRESSURE(Dimension.MDC_DIM_HECTO_PASCAL),
    MDC_HF_STRIDE(Dimension.MDC_DIM_X_STEPS_PER_MIN),
    MDC_HF_TEMPERATURE(Dimension.MDC_DIM_DEGC),
    MDC_HF_DISTANCE(Dimension.MDC_DIM_X_M),
    RR_INTERVAL(Dimension.MDC_DIM_MILLI_SEC);

    /**
     * Several constants share a unit: POWER_PEDALING_INDEX and POWER_LEFT_RIGHT_BALANCE are both
     * percent, and MDC_HF_ALT and MDC_HF_DISTANCE are both metres.
     */
    public final Dimension dimension;

    PolarMeasurementType(Dimension dimension) {
        this.dimension = dimension;
    }
}
