/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_10101;

/**
 * Nomenclature codes (IEEE 11073-10101) that the readers look up by value, under the names the app's
 * nomenclature enums use.
 */
public final class Nomenclature {
    /**
     * Only the codes listed here are defined; IEEE 11073-10101 assigns many more, and a reference
     * to any other name will not compile against this stub.
     */
    public static final int MDC_ATTR_ID_MODEL = 2344;
    public static final int MDC_ATTR_ID_PROD_SPECN = 2349;
    public static final int MDC_ATTR_POWER_STAT = 2389;
    public static final int MDC_ATTR_SYS_ID = 2436;
    public static final int MDC_ATTR_TIME_STAMP_ABS = 2448;
    public static final int MDC_ATTR_VAL_BATT_CHARGE = 2460;
    public static final int MDC_ATTR_ENUM_OBS_VAL_SIMP_OID = 2633;
    public static final int MDC_ATTR_NU_VAL_OBS = 2636;
    public static final int MDC_ATTR_NU_VAL_OBS_SIMP = 2646;
    public static final int MDC_ATTR_SYS_TYPE_SPEC_LIST = 2650;
    public static final int MDC_ATTR_NU_CMPD_VAL_OBS = 2677;
    public static final int MDC_PULS_RATE_NON_INV = 18474;
    public static final int MDC_PRESS_BLD_NONINV = 18948;
    public static final int MDC_PRESS_BLD_NONINV_SYS = 18949;
    public static final int MDC_PRESS_BLD_NONINV_DIA = 18950;
    public static final int MDC_PRESS_BLD_NONINV_MEAN = 18951;
    public static final int MDC_MASS_BODY_ACTUAL = 57664;
    public static final int MDC_CONC_GLU_GEN = 28948;
    public static final int MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD = 29112;
    public static final int MDC_CONC_GLU_CAPILLARY_PLASMA = 29116;
    public static final int MDC_CONC_GLU_VENOUS_WHOLEBLOOD = 29120;
    public static final int MDC_CONC_GLU_VENOUS_PLASMA = 29124;
    public static final int MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD = 29128;
    public static final int MDC_CONC_GLU_ARTERIAL_PLASMA = 29132;
    public static final int MDC_CONC_GLU_UNDETERMINED_WHOLEBLOOD = 29136;
    public static final int MDC_CONC_GLU_UNDETERMINED_PLASMA = 29140;
    public static final int MDC_CTXT_GLU_MEAL = 29256;
    public static final int MDC_CTXT_GLU_MEAL_PREPRANDIAL = 29260;
    public static final int MDC_CTXT_GLU_MEAL_POSTPRANDIAL = 29264;
    public static final int MDC_CTXT_GLU_MEAL_FASTING = 29268;
    public static final int MDC_CTXT_GLU_MEAL_CASUAL = 29272;
    public static final int MDC_CTXT_GLU_SAMPLELOCATION = 29236;
    public static final int MDC_DIM_KILO_G = 1731;
    public static final int MDC_DIM_MILLI_G_PER_DL = 2130;
    public static final int MDC_DIM_BEAT_PER_MIN = 2720;
    public static final int MDC_DIM_MMHG = 3872;
    public static final int MDC_DIM_MILLI_MOLE_PER_L = 4722;

    private Nomenclature() {
    }
}
