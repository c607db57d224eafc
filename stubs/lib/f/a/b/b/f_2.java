/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.b;

/** Stack setting the service passes at start (1); the stand-in only keeps it. */
public final class f_2 {
    private static int value;

    private f_2() {
    }

    public static void b(int v) {
        value = v;
    }

    public static int get() {
        return value;
    }
}
