/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package health.device.core;

/** An agent's configuration id. */
public class DeviceConfig {
    private final int id;

    public DeviceConfig(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
