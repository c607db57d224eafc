/*
 * Lists the units of measure the app can show, each tied to a string resource id that getLabel
 * turns into display text through the app-wide context. The text is looked up on each call rather
 * than when the enum is built. Constants can therefore exist before that context does, and labels
 * follow whatever resources are current when asked.
 */
package app.nomenclature;

import app.resources.StringIds;
import app.bradatec.config.AppContext;

/**
 * Dimension units with UI string accessors.
 */
public enum Dimension {
	MDC_DIM_PERCENT             (StringIds.MDC_DIM_PERCENT),
	MDC_DIM_BEAT_PER_MIN        (StringIds.MDC_DIM_BEAT_PER_MIN),
	MDC_DIM_MMHG                (StringIds.MDC_DIM_MMHG),
	MDC_DIM_KILO_PASCAL         (StringIds.MDC_DIM_KILO_PASCAL),
	MDC_DIM_DEGC                (StringIds.MDC_DIM_DEGC),
	MDC_DIM_FAHR                (StringIds.MDC_DIM_FAHR),
	MDC_DIM_KILO_G              (StringIds.MDC_DIM_KILO_G),
	MDC_DIM_LB                  (StringIds.MDC_DIM_LB),
	MDC_DIM_CENTI_M             (StringIds.MDC_DIM_CENTI_M),
	MDC_DIM_INCH                (StringIds.MDC_DIM_INCH),
	MDC_DIM_KG_PER_M_SQ         (StringIds.MDC_DIM_KG_PER_M_SQ),
	MDC_DIM_MILLI_MOLE_PER_L    (StringIds.MDC_DIM_MILLI_MOLE_PER_L),
	MDC_DIM_KCAL                (StringIds.MDC_DIM_KCAL),
	MDC_DIM_MILLI_G_PER_DL      (StringIds.MDC_DIM_MILLI_G_PER_DL),
	MDC_DIM_DIMLESS             (StringIds.MDC_DIM_DIMLESS),
	MDC_DIM_MILLI_L             (StringIds.MDC_DIM_MILLI_L),
	MDC_DIM_MILLI_G             (StringIds.MDC_DIM_MILLI_G),
	MDC_DIM_INTL_UNIT           (StringIds.MDC_DIM_INTL_UNIT),
	MDC_DIM_L_PER_MIN           (StringIds.MDC_DIM_L_PER_MIN),
	MDC_DIM_L                   (StringIds.MDC_DIM_L),
	MDC_DIM_S                   (StringIds.MDC_DIM_S),
	MDC_DIM_MIN                 (StringIds.MDC_DIM_MIN),
	MDC_DIM_HR                  (StringIds.MDC_DIM_HR),
	MDC_DIM_DAY                 (StringIds.MDC_DIM_DAY),
	MDC_DIM_RESP_PER_MIN        (StringIds.MDC_DIM_RESP_PER_MIN),
	MDC_DIM_X_CAL               (StringIds.MDC_DIM_X_CAL),
	MDC_DIM_X_M				    (StringIds.MDC_DIM_X_M),
	MDC_DIM_KILO_M_PER_SEC      (StringIds.MDC_DIM_KILO_M_PER_SEC),
	MDC_DIM_X_ROTATIONS_PER_MIN (StringIds.MDC_DIM_X_ROTATIONS_PER_MIN),
	MDC_DIM_X_STEPS_PER_MIN		(StringIds.MDC_DIM_X_STEPS_PER_MIN),
	MDC_DIM_X_WATT              (StringIds.MDC_DIM_X_WATT),
	MDC_DIM_HECTO_PASCAL        (StringIds.MDC_DIM_HECTO_PASCAL),
	MDC_DIM_MILLI_SEC           (StringIds.MDC_DIM_MILLI_SEC),
	MDC_DIM_WATT                (StringIds.MDC_DIM_WATT),
	MDC_DIM_KILO_M_PER_HOUR     (StringIds.MDC_DIM_KILO_M_PER_HOUR),
	MDC_DIM_X_VOLT              (StringIds.MDC_DIM_X_VOLT),
	MDC_DIM_RPM			        (StringIds.MDC_DIM_RPM),
	/**
	 * The lone semicolon ends the constant list, so a new unit goes in as one more line above it
	 * and the previous line keeps its comma.
	 */
	;

	/**
	 * Resource id of the unit's label, kept as an int so it can be handed to any Context or view
	 * that resolves strings itself.
	 */
	public final int stringResId;

	Dimension(int resId) {
		this.stringResId = resId;
	}

	/**
	 * Needs AppContext.getContext() to return a context at the time of the call, and reads the
	 * text from that context's current resources each time.
	 */
	public String getLabel() {
		return AppContext.getContext().getString(stringResId);
	}
}
