/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.e;

import health.device.core.storage.ConfigurationStore;

/** Holds the store for agents' configurations. */
public final class b_2 {
    private static ConfigurationStore store;

    private b_2() {
    }

    public static void a(ConfigurationStore s) {
        store = s;
    }

    public static ConfigurationStore get() {
        return store;
    }
}
