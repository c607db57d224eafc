/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.b;

/** An event sent to an agent's state machine (5: association abort request). */
public class a_2 {
    private final int type;

    public a_2(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Event[" + type + "]";
    }
}
