/*
 * Lists measurement unit dimensions and ties each one to an integer code taken from StringIds,
 * which callers read through the public code field.
 */
package app.mdc;

import app.ids.StringIds;

public enum MdcDimension {
    MDC_DIM_PERCENT(StringIds.MDC_DIM_PERCENT),
    MDC_DIM_BEAT_PER_MIN(StringIds.MDC_DIM_BEAT_PER_MIN),
    MDC_DIM_MMHG(StringIds.MDC_DIM_MMHG),
    MDC_DIM_KILO_PASCAL(StringIds.MDC_DIM_KILO_PASCAL),
    MDC_DIM_DEGC(StringIds.MDC_DIM_DEGC),
    MDC_DIM_FAHR(StringIds.MDC_DIM_FAHR),
    MDC_DIM_KILO_G(StringIds.MDC_DIM_KILO_G),
    MDC_DIM_LB(StringIds.MDC_DIM_LB),
    MDC_DIM_CENTI_M(StringIds.MDC_DIM_CENTI_M),
    MDC_DIM_INCH(StringIds.MDC_DIM_INCH),
    MDC_DIM_KG_PER_M_SQ(StringIds.MDC_DIM_KG_PER_M_SQ),
    MDC_DIM_MILLI_MOLE_PER_L(StringIds.MDC_DIM_MILLI_MOLE_PER_L),
    MDC_DIM_KCAL(StringIds.MDC_DIM_KCAL),
    MDC_DIM_MILLI_G_PER_DL(StringIds.MDC_DIM_MILLI_G_PER_DL),
    MDC_DIM_DIMLESS(StringIds.MDC_DIM_DIMLESS),
    MDC_DIM_MILLI_L(StringIds.MDC_DIM_MILLI_L),
    MDC_DIM_MILLI_G(StringIds.MDC_DIM_MILLI_G),
    MDC_DIM_INTL_UNIT(StringIds.MDC_DIM_INTL_UNIT),
    MDC_DIM_L_PER_MIN(StringIds.MDC_DIM_L_PER_MIN),
    MDC_DIM_L(StringIds.MDC_DIM_L),
    MDC_DIM_S(StringIds.MDC_DIM_S),
    MDC_DIM_MIN(StringIds.MDC_DIM_MIN),
    MDC_DIM_HR(StringIds.MDC_DIM_HR),
    MDC_DIM_DAY(StringIds.MDC_DIM_DAY),
    MDC_DIM_RESP_PER_MIN(StringIds.MDC_DIM_RESP_PER_MIN),
    MDC_DIM_X_STEP(StringIds.MDC_DIM_X_STEP);

    /**
     * Fixed for each constant when it is constructed. The enum offers no lookup from a code back
     * to its constant, so finding one means scanning values().
     */
    public final int code;

    MdcDimension(int code) {
        this.code = code;
    }
}
