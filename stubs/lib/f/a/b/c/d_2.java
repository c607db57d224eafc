/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.c;

/** Holds the stack's log sink; null means none. */
public final class d_2 {
    private static a_2 sink;

    private d_2() {
    }

    public static void a(a_2 s) {
        sink = s;
    }

    public static a_2 get() {
        return sink;
    }
}
