/*
 * Vendor-specific units, stored and labelled the same way as Dimension: each constant keeps a
 * string resource id that getLabel resolves through the app-wide context on each call.
 */
package app.nomenclature;

import app.resources.StringIds;
import app.bradatec.config.AppContext;

public enum VendorDimension {
	MDC_DIM_VND_AIT_IU				(StringIds.MDC_DIM_VND_AIT_IU),
	MDC_DIM_VND_AIT_BU				(StringIds.MDC_DIM_VND_AIT_BU),
	MDC_DIM_VND_AIT_RFC3339			(StringIds.MDC_DIM_VND_AIT_RFC3339),
	MDC_DIM_VND_AIT_CBOR_TS_FIX		(StringIds.MDC_DIM_VND_AIT_CBOR_TS_FIX),
	MDC_DIM_VND_AIT_CBOR_TS_FLEX	(StringIds.MDC_DIM_VND_AIT_CBOR_TS_FLEX),
	MDC_DIM_VND_AIT_CMP				(StringIds.MDC_DIM_VND_AIT_CMP),
	;

	public final int stringResId;

	VendorDimension(int resId) {
		this.stringResId = resId;
	}

	public String getLabel() {
		return AppContext.getContext().getString(stringResId);
	}
}
