/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package health.device.core.storage;

public class ConfigLoadException extends Exception {
    public ConfigLoadException(String message) {
        super(message);
    }

    public ConfigLoadException(Throwable cause) {
        super(cause);
    }
}
