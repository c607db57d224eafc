/*
 * Lists the context values for blood glucose observations, grouped by carbohydrate intake,
 * medication, health, sample location, meal relation and tester. The constants carry no fields, so
 * only their names and ordinals identify them. Inserting or reordering constants changes the
 * ordinal of every constant after that point, wherever ordinals are used.
 */
package app.mdc;

/**
 * Value contexts for blood glucose observations.
 */

public enum MdcGlucoseContext {


    /* Carbohydrate intake */
    MDC_CTXT_GLU_CARB_BREAKFAST,
    MDC_CTXT_GLU_CARB_LUNCH,
    MDC_CTXT_GLU_CARB_DINNER,
    MDC_CTXT_GLU_CARB_SNACK,
    MDC_CTXT_GLU_CARB_DRINK,
    MDC_CTXT_GLU_CARB_SUPPER,
    MDC_CTXT_GLU_CARB_BRUNCH,

    /* Medication taken */
    MDC_CTXT_MEDICATION_RAPIDACTING,
    MDC_CTXT_MEDICATION_SHORTACTING,
    MDC_CTXT_MEDICATION_INTERMEDIATEACTING,
    MDC_CTXT_MEDICATION_LONGACTING,
    MDC_CTXT_MEDICATION_PREMIX,

    /* Health relation */
    MDC_CTXT_GLU_HEALTH_MINOR,
    MDC_CTXT_GLU_HEALTH_MAJOR,
    MDC_CTXT_GLU_HEALTH_MENSES,
    MDC_CTXT_GLU_HEALTH_STRESS,
    MDC_CTXT_GLU_HEALTH_NONE,

    /* Measurement relation */
    MDC_CTXT_GLU_SAMPLELOCATION_FINGER,
    MDC_CTXT_GLU_SAMPLELOCATION_AST,
    MDC_CTXT_GLU_SAMPLELOCATION_EARLOBE,
    MDC_CTXT_GLU_SAMPLELOCATION_CTRLSOLUTION,
    MDC_CTXT_GLU_SAMPLELOCATION_OTHER,
    MDC_CTXT_GLU_SAMPLELOCATION_UNDETERMINED,

    /* Meal relation */
    MDC_CTXT_GLU_MEAL_PREPRANDIAL,
    MDC_CTXT_GLU_MEAL_POSTPRANDIAL,
    MDC_CTXT_GLU_MEAL_FASTING,
    MDC_CTXT_GLU_MEAL_CASUAL,
    MDC_CTXT_GLU_MEAL_BEDTIME,

    /* Measurement tester */
    MDC_CTXT_GLU_TESTER_SELF,
    MDC_CTXT_GLU_TESTER_HCP,
    MDC_CTXT_GLU_TESTER_LAB
}
