/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.b;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered agent listeners. */
public final class d_2 {
    private static final List<c_2> LISTENERS = new CopyOnWriteArrayList<>();

    private d_2() {
    }

    /** Registers a listener. */
    public static void a(c_2 listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static List<c_2> listeners() {
        return LISTENERS;
    }
}
