/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android;

import android.content.Context;

/** Android set-up of the stack: keeps the application context. */
public final class e_2 {
    private static Context context;

    private e_2() {
    }

    public static void a(Context ctx) {
        context = ctx;
    }

    public static Context get() {
        return context;
    }
}
