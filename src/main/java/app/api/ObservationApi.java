/*
 * Declares a path format string taking one argument, and a three-value status enum.
 */
package app.api;

import app.nomenclature.VendorAttribute;

public interface ObservationApi {

    String observationPath = "api/v2/observations/%s/" + VendorAttribute.MDC_VND_AIT_ATTACHMENT + "/";

    enum Status {
        P, C, F
    }

}
