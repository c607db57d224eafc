/*
 * Maps meal tags to glucose measurement contexts: pre-meal and post-meal carry the preprandial and
 * postprandial contexts, while MEAL_TAG_NOTAG and NULL carry null.
 */
package at.ac.valvorix.commons.thirdparty.otr;

import app.nomenclature.GlucoseContext;

public enum MealTag {

    MEAL_TAG_PRE_MEAL(GlucoseContext.MDC_CTXT_GLU_MEAL_PREPRANDIAL),
    MEAL_TAG_POST_MEAL(GlucoseContext.MDC_CTXT_GLU_MEAL_POSTPRANDIAL),
    MEAL_TAG_NOTAG(null),
    NULL(null);

    private final GlucoseContext mdcContext;

    MealTag(final GlucoseContext mdcContext) {
        this.mdcContext = mdcContext;
    }

    GlucoseContext getMdcContext() {
        return this.mdcContext;
    }
}
