/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.a;

import health.device.core.platform.Platform;

/** Holds the platform the stack runs on. */
public final class a_2 {
    private static Platform platform;

    private a_2() {
    }

    public static void a(Platform p) {
        platform = p;
    }

    public static Platform get() {
        return platform;
    }
}
