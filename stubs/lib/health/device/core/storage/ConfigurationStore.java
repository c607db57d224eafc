/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package health.device.core.storage;

import health.device.core.DeviceConfig;

import ieee_11073.part_20601.asn1.ConfigObject;

import java.util.Collection;

/** Keeps agents' configurations between associations, by system id and configuration id. */
public interface ConfigurationStore {
    Collection<ConfigObject> load(byte[] systemId, DeviceConfig configId) throws ConfigLoadException;

    void delete(byte[] systemId, DeviceConfig configId);

    void save(byte[] systemId, DeviceConfig configId, ConfigObject object) throws ConfigSaveException;
}
