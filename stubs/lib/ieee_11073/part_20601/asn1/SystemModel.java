/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

public class SystemModel {
    private final byte[] manufacturer;
    private final byte[] model_number;

    public SystemModel(byte[] manufacturer, byte[] model_number) {
        this.manufacturer = manufacturer;
        this.model_number = model_number;
    }

    public byte[] getManufacturer() {
        return manufacturer;
    }

    public byte[] getModel_number() {
        return model_number;
    }
}
