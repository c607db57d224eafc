/*
 * Derives an NFC device identity from an IEEE 11073 ProductionSpec: the constructor parses its
 * entries once into a serial string, used as the device id, and a part-number string, used as the
 * device name. Parsing walks the entries last to first, keeps only serial and part-number entries,
 * joins repeated values with '@' and trims the result. The derived strings are fixed after
 * construction and exposed through the NfcDevice getters and toString.
 */
package at.ac.valvorix.commons.openhealth;

import com.draratro.nfc.NfcDevice;

import ieee_11073.part_20601.asn1.ProdSpecEntry;
import ieee_11073.part_20601.asn1.ProductionSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductionSpecDeviceInfo implements NfcDevice {
    private static final Logger log = LoggerFactory.getLogger(ProductionSpecDeviceInfo.class);

    private final char separator = '@';

    private final String deviceId;
    private final String deviceName;

    /**
     * A null spec is rejected with IllegalArgumentException; a spec with no serial or part-number
     * entries yields empty strings.
     */
    public ProductionSpecDeviceInfo(ProductionSpec spec) {
        if (spec == null) {
            throw new IllegalArgumentException("Must provide a valid 11073 ProductionSpec to create device info");
        }

        SpecStrings strings = parseSpec(spec);
        this.deviceId = strings.serial;
        this.deviceName = strings.name;
        log.debug("Created a ProductionSpec device info: " + toString());
    }

    public static NfcDevice create(ProductionSpec spec) {
        return new ProductionSpecDeviceInfo(spec);
    }

    private SpecStrings parseSpec(ProductionSpec spec) {
        // Copies the entries into a new list so that a list iterator starting at the end can walk
        // backwards.
        List<ProdSpecEntry> entries = new ArrayList<ProdSpecEntry>(spec.getValue());
        ListIterator<ProdSpecEntry> iterator = entries.listIterator(entries.size());
        StringBuilder serial = new StringBuilder();
        StringBuilder partNumbers = new StringBuilder();

        while (iterator.hasPrevious()) { //we iterate from end to start!
            ProdSpecEntry entry = iterator.previous();
            switch (entry.getSpec_type()) {
                case 1: //serial
                    String sn = new String(entry.getProd_spec());
                    log.trace("Adding serial number {} for component {}", sn, entry.getComponent_id().getValue().getValue());
                    // Because of the reverse walk, values come out in reverse spec order: serial
                    // entries A then B give "B@A".
                    serial.append(sn).append(separator);
                    break;
                case 2: //part number
                    String pn = new String(entry.getProd_spec());
                    log.trace("Adding part number {} for component {}", pn, entry.getComponent_id().getValue().getValue());
                    partNumbers.append(pn).append(separator);
                    break;
                default:
                    break;
            }
        }

        //remove trailing separator
        if (serial.length() > 0) {
            // Each appended value ends with '@', so only the last character is dropped; the length
            // check stops an empty builder from throwing.
            serial.deleteCharAt(serial.length() - 1);
        }
        if (partNumbers.length() > 0) {
            partNumbers.deleteCharAt(partNumbers.length() - 1);
        }
        // trim removes only outer whitespace, not spaces inside the joined values.
        return new SpecStrings(serial.toString().trim(), partNumbers.toString().trim());
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatting independent of the device locale; the output looks like
        // ProdSpec:{"serial":"B@A","name":"P1"}.
        return String.format(Locale.US, "ProdSpec:{\"serial\":\"%s\",\"name\":\"%s\"}", deviceId, deviceName);
    }

    /**
     * Holder that lets parseSpec return both parsed strings as one value.
     */
    private static final class SpecStrings {
        final String serial;
        final String name;

        private SpecStrings(String serial, String name) {
            this.serial = serial;
            this.name = name;
        }
    }
}
