/*
 * Wraps an Android Context so it can be supplied wherever a Platform is expected.
 */
package es.dalvitor.openhealth.android;

import android.content.Context;

import health.device.core.platform.Platform;

public class ContextHolder implements Platform {
    Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
