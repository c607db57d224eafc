/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

import java.util.LinkedHashMap;
import java.util.Map;

/** One object of an agent's configuration: its class, handle and attributes (id to MDER bytes). */
public class ConfigObject {
    private final OID_Type obj_class;
    private final HANDLE obj_handle;
    private final Map<Integer, byte[]> attributes;

    public ConfigObject(OID_Type obj_class, HANDLE obj_handle, Map<Integer, byte[]> attributes) {
        this.obj_class = obj_class;
        this.obj_handle = obj_handle;
        this.attributes = attributes != null ? attributes : new LinkedHashMap<Integer, byte[]>();
    }

    public OID_Type getObj_class() {
        return obj_class;
    }

    public HANDLE getObj_handle() {
        return obj_handle;
    }

    public Map<Integer, byte[]> getAttributes() {
        return attributes;
    }
}
