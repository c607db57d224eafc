/*
 * Builds the two-byte local time information value from a calendar's time zone: the standard UTC
 * offset and the current DST offset, each counted in 15-minute steps.
 */
package at.ac.valvorix.blereader.ble.gatt;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C_00002a0f_0000_1000_8000_00805f9b34fb {

    public static final java.util.UUID UUID = java.util.UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Local Time Information";
    private final static Logger LOG = LoggerFactory.getLogger(C_00002a0f_0000_1000_8000_00805f9b34fb.class);

    public static byte[] encode(final GregorianCalendar time) {
        ByteBuffer buffer = ByteBuffer.allocate(2);

        // The raw offset ignores daylight saving; UTC+1 gives 3600000 ms, 60 minutes and 60 / 15 =
        // 4. Integer division truncates toward zero, and byteValue keeps negative steps as signed
        // bytes.
        long utcOffsetMins = time.getTimeZone().getRawOffset() / (1000 * 60);
        long utcOffset15mins = utcOffsetMins / 15;
        LOG.debug("Local Time Information 15 min offset: " + utcOffset15mins);
        buffer.put(Long.valueOf(utcOffset15mins).byteValue());

        long dstHours = time.getTimeZone().getDSTSavings() / (1000 * 60 * 60);
        LOG.debug("Local Time Information DST offset: " + dstHours);
        // DST offset byte is the current DST offset in 15 minute steps, e.g. +1h is written as 4
        buffer.put(Integer.valueOf(time.get(java.util.Calendar.DST_OFFSET) / (1000 * 60 * 15)).byteValue());
        LOG.debug("Local Time Information: " + app.codec.HexUtil.toHex(buffer.array()));
        return buffer.array();
    }

}
