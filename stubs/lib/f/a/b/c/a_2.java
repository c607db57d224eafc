/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.c;

/** A log sink of the stack. */
public interface a_2 {
    void log(String message);
}
