/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package health.device.core.storage;

public class ConfigSaveException extends Exception {
    public ConfigSaveException(String message) {
        super(message);
    }

    public ConfigSaveException(Throwable cause) {
        super(cause);
    }
}
