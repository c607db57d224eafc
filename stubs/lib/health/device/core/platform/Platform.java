/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package health.device.core.platform;

/** What the stack needs from the platform it runs on; on Android it holds the context. */
public interface Platform {
}
