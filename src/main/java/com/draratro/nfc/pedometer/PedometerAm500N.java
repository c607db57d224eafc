/*
 * Reads and configures a pedometer through the dynamic NFC tag this class extends, and decodes its
 * replies into step, distance, calorie, activity and histogram records. Each device call builds a
 * 15-byte command and sends it with sendCommand, which pads it to a 16-byte block with a checksum
 * byte. It then reads one or more 192-byte replies through receiveResponse, checks them with
 * verifyCheckSum and echo checks, and decodes BCD or binary fields with the static helpers. Every
 * read replaces mStepData, and some also fill the shared profile fields (ID, weight, height, clock
 * and so on) that the getters and the Parcelable methods expose. A field that no read has set
 * keeps its -1 or null default.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.InvalidArgumentException;
import com.draratro.nfc.exception.InvalidResponseException;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The pedometer device "AM-500N", accessed as a dynamic NFC tag.
 */
public class PedometerAm500N extends NfcDynamicTag implements StepDataProvider, NfcDevice, Parcelable {
    private static final String TAG = "PedometerAm500N";

    protected static final byte[] IDM_MATCH = { 0x00, 0x10, 0x01, 0x10, 0x01, 0x05 }; // 6 bytes

    /**
     * The three SETTING_MODE values are the only ones setSettingMode accepts; it sends the chosen
     * value in byte 3 of a 0xd4/0x01 command.
     */
    public static final int SETTING_MODE_ALL = 0x00;

    public static final int SETTING_MODE_WEIGHT_AND_HEIGHT = 0x01;

    public static final int SETTING_MODE_DISABLE = 0x02;

    /**
     * The VIEW values 0 through 6 are what setDisplayOrder takes. Each may appear at most once,
     * and the order of the list becomes the order of the bytes sent to the device.
     */
    public static final int VIEW_STEP = 0x00;

    public static final int VIEW_ACTIVE_STEP_AND_MODINT_TIME = 0x01;

    public static final int VIEW_TOTAL_CALORIE = 0x02;

    public static final int VIEW_CALORIE = 0x03;

    public static final int VIEW_DISTANCE = 0x04;

    public static final int VIEW_EX = 0x05;

    public static final int VIEW_BURNING = 0x06;

    /**
     * ITEM bits build the itemFlag mask for the two specified-data reads, which accept one to five
     * of them. Values are unpacked in ascending bit order, not in the order these constants are
     * declared: total calorie is bit 5, calorie bit 6 and activity seconds bit 7.
     */
    public static final int ITEM_STEP = 1 << 0;

    public static final int ITEM_DISTANCE = 1 << 1;

    public static final int ITEM_ACTIVE_STEP = 1 << 2;

    public static final int ITEM_MODINT_SEC = 1 << 3;

    public static final int ITEM_EX = 1 << 4;

    public static final int ITEM_ACTIVITY_SEC = 1 << 7;

    public static final int ITEM_CALORIE = 1 << 6;

    public static final int ITEM_TOTAL_CALORIE = 1 << 5;

    /**
     * readDailyData stores the ASCII text of the first 16 reply bytes here, while the hourly, long
     * daily and step reads store the hex of the first five bytes in reverse order. The histogram
     * and specified-data reads leave it unchanged.
     */
    private String mDeviceId = null;

    /**
     * Only readDailyData fills this, from reply bytes 16 to 31, so it stays null after any other
     * read.
     */
    private String mDeviceName = null;

    /**
     * Holds four BCD digits multiplied by 100, for example bytes 0x50 0x00 give 5000. Set by the
     * hourly, long daily and step reads.
     */
    private int mWeight = -1;

    /**
     * Holds four BCD digits multiplied by 10, for example bytes 0x70 0x01 give (70 + 100) × 10 =
     * 1700.
     */
    private int mHeight = -1;

    /**
     * Raw header byte 16. Only the hourly and long daily reads set this and mAge.
     */
    private int mSex = -1;

    private int mAge = -1;

    /**
     * Raw byte copied without interpretation; set by the hourly, long daily and step reads.
     */
    private int mLowBatteryFlag = -1;

    /**
     * Four BCD digits with the low pair stored first, so bytes 0x05 0x01 give 5 + 1 × 100 = 105.
     */
    private int mSoftwareVersion = -1;

    /**
     * Device clock to the minute, since the BCD parser clears seconds. Stays null until an hourly,
     * long daily or step read.
     */
    private Calendar mClock;

    /**
     * Each read method overwrites this with a new array, so getStepData always returns the most
     * recent read's records.
     */
    private PedometerAm500NData[] mStepData;

    /**
     * Eight raw header bytes (5 to 12) from the hourly or long daily reads, kept undecoded and
     * written to the parcel as is.
     */
    private byte[] mModeBytes;

    /**
     * Android looks up this factory by name when it rebuilds instances from a Parcel.
     */
    public static final Parcelable.Creator<PedometerAm500N> CREATOR = new PedometerAm500NCreator();

    /**
     * Wraps an already-detected tag, so all reads and writes go through the connection the
     * superclass holds.
     */
    protected PedometerAm500N(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * Turns one packed-BCD byte into 0 to 99, for example 0x47 gives 4 × 10 + 7 = 47. A nibble
     * above 9 is not rejected and simply yields a larger number.
     */
    private static int parseBcd(byte src) {
        return ((src & 0xf0) / 16) * 10 + (src & 0x0f);
    }

    /**
     * Inverse of parseBcd for 0 to 99, for example 47 gives 4 × 16 + 7 = 0x47. The callers keep
     * their values in that range (days - 1 is at most 90).
     */
    private static byte getBcd(int src) {
        return (byte) ((src / 10) * 16 + (src % 10));
    }

    /**
     * Reads five BCD bytes in the order minute, hour, day, month, two-digit year, and adds 2000 to
     * the year. Because clear() runs first, seconds and milliseconds are zero.
     */
    private static Calendar parseCalendarDateBcd(byte[] dateTime, int offset) {
        Calendar calendar = Calendar.getInstance();
        // Without clear(), the current time's seconds and milliseconds would remain on the result.
        calendar.clear();
        int year = parseBcd(dateTime[offset + 4]) + 2000;
        // Calendar months are zero-based, so the device's month 1 becomes 0.
        int month = parseBcd(dateTime[offset + 3]) - 1;
        int day = parseBcd(dateTime[offset + 2]);
        int hour = parseBcd(dateTime[offset + 1]);
        int min = parseBcd(dateTime[offset]);
        calendar.set(year, month, day, hour, min);
        return calendar;
    }

    /**
     * Reads seven plain binary bytes: year / 100, year % 100, month (1-based), day, hour, minute
     * and second. This is the layout fillCurrentCalendarDateAsBin writes.
     */
    private static Calendar parseCalendarDateBin(byte[] dateTime, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        int year = (dateTime[offset] & 0xff) * 100 + (dateTime[offset + 1] & 0xff);
        int month = (dateTime[offset + 2] & 0xff) - 1;
        int day = dateTime[offset + 3] & 0xff;
        int hour = dateTime[offset + 4] & 0xff;
        int min = dateTime[offset + 5] & 0xff;
        int sec = dateTime[offset + 6] & 0xff;
        calendar.set(year, month, day, hour, min, sec);
        return calendar;
    }

    /**
     * Decodes two hex characters per byte, for example "0aff" gives {0x0a, 0xff}. An odd length or
     * any non-hex pair returns null rather than throwing.
     */
    private static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] result = new byte[hex.length() / 2];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps bytes from offset up to the first one below 0x20 or above 0x7f, so padding or control
     * bytes end the text early. For example, 'A' 'B' 0x00 'C' gives "AB".
     */
    private static String byteArrayToString(byte[] bytes, int offset, int length) {
        int validLength = 0;
        for (int i = 0; i < length; i++) {
            if ((bytes[offset + i] & 0xff) < 0x20) {
                break;
            } else if ((bytes[offset + i] & 0xff) > 0x7f) {
                break;
            }
            validLength++;
        }
        try {
            return new String(bytes, offset, validLength, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Sums the first length bytes as signed values, skipping the checksum byte, and compares the
     * low 8 bits with that byte. Signed and unsigned sums agree in their low 8 bits, so no masking
     * is needed.
     */
    private static boolean verifyCheckSum(byte[] packet, int length, int checksumOffset) {
        int sum = 0;
        for (int i = 0; i < length; ++i) {
            if (i == checksumOffset) {
                continue;
            }
            sum += packet[i];
        }
        byte checksum = (byte) sum;
        return checksum == packet[checksumOffset];
    }

    /**
     * Checks the whole array, with the checksum byte at the given position.
     */
    private static boolean verifyCheckSum(byte[] packet, int checksumOffset) {
        return verifyCheckSum(packet, packet.length, checksumOffset);
    }

    /**
     * Checks the whole array, with the checksum in its final byte, which is the layout of the
     * multi-packet replies.
     */
    private static boolean verifyCheckSum(byte[] packet) {
        return verifyCheckSum(packet, packet.length - 1);
    }

    /**
     * Removes trailing spaces only, not tabs or leading spaces, for example "PM  " becomes "PM".
     * null stays null, which matters because byteArrayToString can return null.
     */
    private static String trimString(String string) {
        if (string != null) {
            int count = 0;
            for (int i = string.length() - 1; i >= 0; i--) {
                if (string.charAt(i) == ' ') {
                    count++;
                } else {
                    break;
                }
            }
            return string.substring(0, string.length() - count);
        } else {
            return null;
        }
    }

    /**
     * Writes the phone's current time in the seven-byte binary layout that parseCalendarDateBin
     * reads. Example: hour 13 goes into offset + 4 as 13.
     */
    private static void fillCurrentCalendarDateAsBin(byte[] packet, int offset) {
        Calendar calendar = Calendar.getInstance();
        packet[offset + 0] = (byte) (calendar.get(Calendar.YEAR) / 100);
        packet[offset + 1] = (byte) (calendar.get(Calendar.YEAR) % 100);
        packet[offset + 2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        packet[offset + 3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        packet[offset + 4] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        packet[offset + 5] = (byte) (calendar.get(Calendar.MINUTE));
        packet[offset + 6] = (byte) (calendar.get(Calendar.SECOND));
    }

    /**
     * Writes the phone's current time as five BCD bytes, minute first and two-digit year last,
     * which matches what parseCalendarDateBcd reads.
     */
    private static void fillCurrentCalendarDateAsBcd(byte[] packet, int offset) {
        Calendar calendar = Calendar.getInstance();
        packet[offset + 0] = getBcd(calendar.get(Calendar.MINUTE));
        packet[offset + 1] = getBcd(calendar.get(Calendar.HOUR_OF_DAY));
        packet[offset + 2] = getBcd(calendar.get(Calendar.DATE));
        packet[offset + 3] = getBcd(calendar.get(Calendar.MONTH) + 1);
        packet[offset + 4] = getBcd(calendar.get(Calendar.YEAR) % 100);
    }

    /** Pads the command to whole 16-byte blocks and puts the checksum in the last byte. */
    private void sendCommand(byte[] data) throws NfcTagException {
        // Rounds up past the data length, so a 15-byte command becomes one 16-byte block whose
        // last byte is free for the checksum.
        byte[] buffer = new byte[(data.length + 16) / 16 * 16];
        System.arraycopy(data, 0, buffer, 0, data.length);
        int checksum = 0;
        // With a 15-byte command, i runs over indices 0 to 14, which is exactly the command data.
        // The checksum is their unsigned sum truncated to one byte.
        for (int i = 0; i < buffer.length - 1; i++) {
            checksum += (data[i] & 0xff);
        }
        buffer[buffer.length - 1] = (byte) checksum;
        write(buffer);
    }

    /**
     * Every caller copies or indexes up to 192 bytes of this reply (12 × 16).
     */
    private byte[] receiveResponse() throws NfcTagException {
        return read(12);
    }

    /**
     * Sends the same 0x00 command three times and joins the three 192-byte replies into one
     * 576-byte buffer. The buffer holds a 16-byte ASCII ID, a 16-byte ASCII name and 15 daily
     * records of 32 bytes starting at byte 32.
     */
    public PedometerAm500NData[] readDailyData() throws NfcTagException {
        NfcUtil.log(TAG, "readDailyData");
        byte[] response;
        byte[] command = new byte[15];
        command[0] = (byte) 0x00;
        command[2] = (byte) 0xff;
        command[3] = (byte) 0xff;
        command[4] = (byte) 0x17;
        command[5] = (byte) 0x70;
        command[6] = (byte) 0x00;
        command[7] = (byte) 0xaa;
        // Stamps the phone's current time into command bytes 8 to 14 in the binary layout.
        fillCurrentCalendarDateAsBin(command, 8);

        byte[] recvBuf = new byte[192 * 3];
        for (int i = 0; i < 3; i++) {
            NfcUtil.log(TAG, NfcUtil.toHexString(command));
            sendCommand(command);
            response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            // A first byte of 0x80 marks a failed reply and aborts before anything is stored.
            if ((response[0] & 0xff) == 0x80) {
                throw new InvalidResponseException();
            }
            System.arraycopy(response, 0, recvBuf, 192 * i, 192);
        }

        // Byte 560 must hold 0x7f, and the last of the 576 bytes is the checksum for the whole
        // buffer.
        if (!(recvBuf[560] == 0x7f)) {
            throw new InvalidResponseException();
        }
        if (!verifyCheckSum(recvBuf)) {
            throw new InvalidResponseException();
        }

        mDeviceId = trimString(byteArrayToString(recvBuf, 0, 16));
        NfcUtil.log(TAG, "ID:" + mDeviceId);
        mDeviceName = trimString(byteArrayToString(recvBuf, 16, 16));
        NfcUtil.log(TAG, "Product:" + mDeviceName);

        mStepData = new PedometerAm500NData[15];
        for (int i = 0; i < mStepData.length; i++) {
            // Each record is 32 bytes. Its timestamp starts one byte in, and all counters are
            // big-endian, for example 0x00 0x27 0x10 gives 10000 steps.
            int offset = 32 + 32 * i;
            Calendar calendar = parseCalendarDateBin(recvBuf, 1 + offset);
            int step = ((recvBuf[8 + offset] & 0xff) << 16) | ((recvBuf[9 + offset] & 0xff) << 8)
                    | (recvBuf[10 + offset] & 0xff);
            int distance = ((recvBuf[11 + offset] & 0xff) << 16) | ((recvBuf[12 + offset] & 0xff) << 8)
                    | (recvBuf[13 + offset] & 0xff);
            // Calorie is 16-bit and total calorie and active time are 24-bit; all three are scaled
            // by 100 before storage.
            int calorie = (((recvBuf[14 + offset] & 0xff) << 8) | (recvBuf[15 + offset] & 0xff)) * 100;
            int totalCalorie = (((recvBuf[19 + offset] & 0xff) << 16) | ((recvBuf[20 + offset] & 0xff) << 8)
                    | (recvBuf[21 + offset] & 0xff)) * 100;
            int activeTime = ((recvBuf[22 + offset] & 0xff) << 16) | ((recvBuf[23 + offset] & 0xff) << 8)
                    | (recvBuf[24 + offset] & 0xff);
            activeTime *= 100;
            int ex = ((recvBuf[25 + offset] & 0xff) << 8) | (recvBuf[26 + offset] & 0xff);
            PedometerAm500NData data = new PedometerAm500NData(calendar, step, distance, activeTime, calorie,
                    totalCalorie, ex, -1, -1, -1, null);
            mStepData[i] = data;
        }
        return mStepData;
    }

    /**
     * Reads days × 24 hourly records, with days limited to 1 to 8. The header carries the device
     * profile and clock, and the hour timestamps are offsets from midnight of the device's date.
     */
    public PedometerAm500NData[] readHourlyData(int days) throws NfcTagException {
        NfcUtil.log(TAG, "readHourlyData");
        byte[] response;
        if (days < 1 || days > 8) {
            throw new InvalidArgumentException();
        }

        byte[] command = new byte[15];
        command[0] = (byte) 0xb1;
        // The day count goes to the device as days - 1 in BCD, for example 8 days is sent as 0x07.
        command[1] = getBcd(days - 1);

        NfcUtil.log(TAG, NfcUtil.toHexString(command));

        // Counts 16-byte blocks: 24 per day plus two header blocks and one more, rounded up to 12
        // blocks per 192-byte reply. One day gives (24 + 14) / 12 = 3 replies, and eight days give
        // (192 + 14) / 12 = 17.
        int packets = (days * 24 + 2 + 1 + 11) / 12;
        byte[] recvBuf = new byte[packets * 192];
        for (int i = 0; i < packets; i++) {
            NfcUtil.log(TAG, NfcUtil.toHexString(command));
            sendCommand(command);
            response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            System.arraycopy(response, 0, recvBuf, 192 * i, 192);
        }

        // The checksum is the final byte of the joined buffer and covers everything before it.
        if (!verifyCheckSum(recvBuf)) {
            throw new InvalidResponseException();
        }

        // Bytes 0 to 4 are reversed before hex formatting, so reply bytes 01 02 03 04 05 become
        // "0504030201".
        byte[] idm = new byte[5];
        System.arraycopy(recvBuf, 4, idm, 0, 1);
        System.arraycopy(recvBuf, 3, idm, 1, 1);
        System.arraycopy(recvBuf, 2, idm, 2, 1);
        System.arraycopy(recvBuf, 1, idm, 3, 1);
        System.arraycopy(recvBuf, 0, idm, 4, 1);
        mDeviceId = NfcUtil.toHexString(idm);
        NfcUtil.log(TAG, "ID:" + mDeviceId);
        mModeBytes = new byte[8];
        System.arraycopy(recvBuf, 5, mModeBytes, 0, 8);
        NfcUtil.log(TAG, "Mode:" + NfcUtil.toHexString(mModeBytes));
        mSex = recvBuf[16] & 0xff;
        // Two-byte BCD values store the low digit pair first, so bytes 0x35 0x00 give age 35.
        mAge = parseBcd(recvBuf[17]) + parseBcd(recvBuf[18]) * 100;
        mWeight = (parseBcd(recvBuf[19]) + parseBcd(recvBuf[20]) * 100) * 100;
        mHeight = (parseBcd(recvBuf[21]) + parseBcd(recvBuf[22]) * 100) * 10;
        mLowBatteryFlag = recvBuf[29] & 0xff;
        mSoftwareVersion = parseBcd(recvBuf[30]) + parseBcd(recvBuf[31]) * 100;

        // The device clock sits in BCD at bytes 23 to 27. A copy is kept as mClock before the
        // working calendar is cut back to midnight.
        Calendar calendar = parseCalendarDateBcd(recvBuf, 23);
        mClock = (Calendar) calendar.clone();
        int offsetDD = calendar.get(Calendar.DATE);
        int offsetMO = calendar.get(Calendar.MONTH);
        int offsetYY = calendar.get(Calendar.YEAR);

        // Dropping the time of day makes each record's hour offset count from the device's
        // midnight.
        calendar.clear();
        calendar.set(offsetYY, offsetMO, offsetDD);

        int datapoint = days * 24;
        mStepData = new PedometerAm500NData[datapoint];

        for (int i = 0; i < mStepData.length; i++) {
            // Records are 16 bytes after the 32-byte header. Each BCD counter is three digit
            // pairs, low pair first, so 0x34 0x12 0x00 gives 1234.
            int offset = 32 + 16 * i;
            int calendarOffsetDays = parseBcd(recvBuf[0 + offset]);
            int calendarOffsetHours = parseBcd(recvBuf[1 + offset]);
            int step = parseBcd(recvBuf[2 + offset]) + parseBcd(recvBuf[3 + offset]) * 100
                    + parseBcd(recvBuf[4 + offset]) * 10000;
            int distance = parseBcd(recvBuf[5 + offset]) + parseBcd(recvBuf[6 + offset]) * 100
                    + parseBcd(recvBuf[7 + offset]) * 10000;
            int burn = parseBcd(recvBuf[8 + offset]) + parseBcd(recvBuf[9 + offset]) * 100
                    + parseBcd(recvBuf[10 + offset]) * 10000;
            burn *= 100;
            int activeTime = parseBcd(recvBuf[11 + offset]) + parseBcd(recvBuf[12 + offset]) * 100
                    + parseBcd(recvBuf[13 + offset]) * 10000;
            activeTime *= 100;
            int activity = parseBcd(recvBuf[14 + offset]) + parseBcd(recvBuf[15 + offset]) * 100;
            activity *= 100;

            // The timestamp is device midnight minus the record's day offset plus its hour offset.
            // For example, offsets 1 and 0x15 give 21:00 on the previous day.
            Calendar oneHourAgo = (Calendar) calendar.clone();
            oneHourAgo.add(Calendar.DATE, -calendarOffsetDays);
            oneHourAgo.add(Calendar.HOUR_OF_DAY, calendarOffsetHours);

            PedometerAm500NData data = new PedometerAm500NData(oneHourAgo, step, distance, activeTime, activity, burn,
                    -1, -1, -1, -1, null);
            mStepData[i] = data;
        }

        return mStepData;
    }

    /**
     * Reads one record per day for 10 to 91 days. The header layout is the same as in
     * readHourlyData, but each record carries a two-digit-pair BCD day offset and no hour.
     */
    public PedometerAm500NData[] readLongDailyData(int days) throws NfcTagException {
        NfcUtil.log(TAG, "readLongDailyData");
        byte[] response;
        if (days < 10 || days > 91) {
            throw new InvalidArgumentException();
        }

        // Same block count as the hourly read, with one block per day: 10 days need (10 + 14) / 12
        // = 2 replies, and 91 days need 105 / 12 = 8.
        int packets = (days + 2 + 1 + 11) / 12;

        byte[] command = new byte[15];
        command[0] = (byte) 0xb0;
        command[1] = getBcd(days - 1);

        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        byte[] recvBuf = new byte[packets * 192];
        for (int i = 0; i < packets; i++) {
            NfcUtil.log(TAG, NfcUtil.toHexString(command));
            sendCommand(command);
            response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            System.arraycopy(response, 0, recvBuf, 192 * i, 192);
        }

        if (!verifyCheckSum(recvBuf)) {
            throw new InvalidResponseException();
        }

        byte[] idm = new byte[5];
        System.arraycopy(recvBuf, 4, idm, 0, 1);
        System.arraycopy(recvBuf, 3, idm, 1, 1);
        System.arraycopy(recvBuf, 2, idm, 2, 1);
        System.arraycopy(recvBuf, 1, idm, 3, 1);
        System.arraycopy(recvBuf, 0, idm, 4, 1);
        mDeviceId = NfcUtil.toHexString(idm);
        NfcUtil.log(TAG, "ID:" + mDeviceId);
        mModeBytes = new byte[8];
        System.arraycopy(recvBuf, 5, mModeBytes, 0, 8);
        NfcUtil.log(TAG, "Mode:" + NfcUtil.toHexString(mModeBytes));
        mSex = recvBuf[16] & 0xff;
        mAge = parseBcd(recvBuf[17]) + parseBcd(recvBuf[18]) * 100;
        mWeight = (parseBcd(recvBuf[19]) + parseBcd(recvBuf[20]) * 100) * 100;
        mHeight = (parseBcd(recvBuf[21]) + parseBcd(recvBuf[22]) * 100) * 10;
        mLowBatteryFlag = recvBuf[29] & 0xff;
        mSoftwareVersion = parseBcd(recvBuf[30]) + parseBcd(recvBuf[31]) * 100;

        Calendar calendar = parseCalendarDateBcd(recvBuf, 23);
        mClock = (Calendar) calendar.clone();

        mStepData = new PedometerAm500NData[days];

        for (int i = 0; i < mStepData.length; i++) {
            int offset = 32 + 16 * i;
            // The day offset is four BCD digits, low pair first, which allows offsets up to 9999.
            int calendarOffsetDays = parseBcd(recvBuf[0 + offset]) + parseBcd(recvBuf[1 + offset]) * 100;
            int step = parseBcd(recvBuf[2 + offset]) + parseBcd(recvBuf[3 + offset]) * 100
                    + parseBcd(recvBuf[4 + offset]) * 10000;
            int distance = parseBcd(recvBuf[5 + offset]) + parseBcd(recvBuf[6 + offset]) * 100
                    + parseBcd(recvBuf[7 + offset]) * 10000;
            int burn = parseBcd(recvBuf[8 + offset]) + parseBcd(recvBuf[9 + offset]) * 100
                    + parseBcd(recvBuf[10 + offset]) * 10000;
            burn *= 100;
            int activeTime = parseBcd(recvBuf[11 + offset]) + parseBcd(recvBuf[12 + offset]) * 100
                    + parseBcd(recvBuf[13 + offset]) * 10000;
            activeTime *= 100;
            int activity = parseBcd(recvBuf[14 + offset]) + parseBcd(recvBuf[15 + offset]) * 100;
            activity *= 100;

            // Unlike the hourly read, the base calendar keeps the device clock's hour and minute,
            // so every daily timestamp has that time of day.
            Calendar oneDayAgo = (Calendar) calendar.clone();
            oneDayAgo.add(Calendar.DATE, -calendarOffsetDays);
            PedometerAm500NData data = new PedometerAm500NData(oneDayAgo, step, distance, activeTime, activity, burn,
                    -1, -1, -1, -1, null);
            mStepData[i] = data;
        }

        return mStepData;
    }

    /**
     * Fetches one 19-bin histogram per day for 1 to 91 days, four days per reply. Each reply is
     * checked against its own packet number and day count, and the result is dated back from the
     * phone's current date, not the device clock.
     */
    public PedometerAm500NData[] readMetsHistogram(int days) throws NfcTagException {
        // 1 day -> 19 bins * 2 = 38 bytes data
        NfcUtil.log(TAG, "readMetsHistogram");
        byte[] response;
        if (days < 1 || days > 91) {
            throw new InvalidArgumentException();
        }
        byte[] command = new byte[15];
        command[0] = (byte) 0xc3;
        // The day count is sent as a plain byte here, not as BCD, and byte 4 carries the packet
        // number on each pass.
        command[1] = (byte) days;

        // Rounds up to whole groups of four days, for example 6 days gives 2 packets holding 4
        // days and then 2.
        int packets = (days + 3) / 4;
        int[] bins = new int[days * 19];
        int index = 0;
        for (int packet = 0; packet < packets; packet++) {
            command[4] = (byte) packet;
            NfcUtil.log(TAG, NfcUtil.toHexString(command));
            sendCommand(command);
            response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            // Byte 2 is the number of days in this reply. More than four would overrun the 12 + 4
            // × 38 bytes the layout allows.
            int count = response[2] & 0xff;
            if (count > 4) {
                throw new InvalidResponseException();
            }
            // The checksum sits at byte 11 and covers only the 12-byte header plus 38 bytes per
            // returned day.
            if (!verifyCheckSum(response, 38 * count + 12, 11)) {
                throw new InvalidResponseException();
            }
            // Byte 1 must be zero and byte 5 must echo the requested packet number, which catches
            // out-of-order or stale replies.
            if (response[1] != 0x00 || !(response[5] == (byte) packet)) {
                throw new InvalidResponseException();
            }
            // Stops a reply from writing past the bins array when the device returns more days
            // than requested.
            if (index + count > days) {
                throw new InvalidResponseException();
            }
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 19; j++) {
                    // Bins are 16-bit little-endian, so bytes 0x10 0x02 give 0x0210 = 528. Bin j
                    // of day i starts at byte 12 + 2 × (19i + j).
                    int sum = (response[12 + 2 * (j + i * 19)] & 0xff)
                            + ((response[12 + 1 + 2 * (j + i * 19)] & 0xff) << 8);
                    bins[j + (index * 19)] = sum;
                }
                index++;
            }
        }
        // A short total means a reply reported fewer days than asked, so the whole read is
        // rejected.
        if (index != days) {
            throw new InvalidResponseException();
        }
        // Dates come from the phone's clock at midnight, with record i placed i days earlier.
        Calendar calendar = Calendar.getInstance();
        int offsetDD = calendar.get(Calendar.DATE);
        int offsetMO = calendar.get(Calendar.MONTH);
        int offsetYY = calendar.get(Calendar.YEAR);

        calendar.clear();
        calendar.set(offsetYY, offsetMO, offsetDD);

        mStepData = new PedometerAm500NData[days];

        for (int i = 0; i < mStepData.length; i++) {
            int[] hisBins = new int[19];
            for (int j = 0; j < hisBins.length; j++) {
                hisBins[j] = bins[i * 19 + j];
            }

            Calendar oneDayAgo = (Calendar) calendar.clone();
            oneDayAgo.add(Calendar.DATE, -i);

            PedometerAm500NData data = new PedometerAm500NData(oneDayAgo, -1, -1, -1, -1, -1, -1, -1, -1, -1, hisBins);
            mStepData[i] = data;
        }

        return mStepData;
    }

    /**
     * Reads one to five chosen values per day for 1 to 91 days. The replies are split into packets
     * sized to fit the chosen items, and each value is scaled by type.
     */
    public PedometerAm500NData[] readLongDailySpecifiedData(int days, int itemFlag) throws NfcTagException {
        NfcUtil.log(TAG, "readLongDailySpecifiedData");
        if (days < 1 || days > 91) {
            throw new InvalidArgumentException();
        }
        // Only the low eight ITEM bits are allowed; any higher bit is an error rather than being
        // ignored.
        if ((itemFlag & 0xffffff00) != 0) {
            throw new InvalidArgumentException();
        }
        itemFlag &= 0xff;
        int items = Integer.bitCount(itemFlag);
        if (items < 1 || items > 5) {
            throw new InvalidArgumentException();
        }
        byte[] response;
        byte[] command = new byte[15];
        command[0] = (byte) 0xc1;
        command[1] = (byte) days;
        command[2] = (byte) itemFlag;

        // each item takes 3 bytes per day
        int daysPerPacket = 180 / (items * 3);
        // 180 payload bytes follow the 12-byte header, so 5 items fit 180 / 15 = 12 days per
        // packet and 1 item fits 60. For example, 91 days with 5 items need (91 + 11) / 12 = 8
        // packets.
        int packets = (days + daysPerPacket - 1) / daysPerPacket;
        int[] bins = new int[days * items];
        int index = 0;
        for (int packet = 0; packet < packets; packet++) {
            command[4] = (byte) packet;
            NfcUtil.log(TAG, NfcUtil.toHexString(command));
            sendCommand(command);
            response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            int count = response[2] & 0xff;
            if (count > daysPerPacket) {
                throw new InvalidResponseException();
            }
            if (!verifyCheckSum(response, 3 * count * items + 12, 11)) {
                throw new InvalidResponseException();
            }
            if (response[1] != 0x00 || !(response[5] == (byte) packet)) {
                throw new InvalidResponseException();
            }
            if (index + count > days) {
                throw new InvalidResponseException();
            }
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < items; j++) {
                    // Values are 24-bit little-endian, stored in bit order within each day: item j
                    // of day i starts at byte 12 + 3 × (items × i + j).
                    int sum = (response[12 + 3 * (j + i * items)] & 0xff)
                            + ((response[12 + 1 + 3 * (j + i * items)] & 0xff) << 8)
                            + ((response[12 + 2 + 3 * (j + i * items)] & 0xff) << 16);
                    bins[j + (index * items)] = sum;
                }
                index++;
            }
        }
        if (index != days) {
            throw new InvalidResponseException();
        }
        Calendar calendar = Calendar.getInstance();
        int offsetDD = calendar.get(Calendar.DATE);
        int offsetMO = calendar.get(Calendar.MONTH);
        int offsetYY = calendar.get(Calendar.YEAR);

        calendar.clear();
        calendar.set(offsetYY, offsetMO, offsetDD);

        mStepData = new PedometerAm500NData[index];

        // offset walks through a day's values in ascending bit order. For example, itemFlag 0x11
        // (step and EX) puts the step count first and EX second, and every unrequested item stays
        // -1.
        for (int i = 0; i < mStepData.length; i++) {
            int offset = i * items;
            int step = -1;
            int distance = -1;
            int activeStep = -1;
            int modIntTime = -1;
            int ex = -1;
            int totalCalorie = -1;
            int calorie = -1;
            if ((itemFlag & 0x01) != 0) {
                step = bins[0 + offset];
                offset++;
            }
            if ((itemFlag & 0x02) != 0) {
                // Distance arrives in units ten times smaller than stored, so a raw 150 becomes
                // 1500.
                distance = bins[0 + offset] * 10;
                offset++;
            }
            if ((itemFlag & 0x04) != 0) {
                activeStep = bins[0 + offset];
                offset++;
            }
            if ((itemFlag & 0x08) != 0) {
                modIntTime = bins[0 + offset] * 10;
                offset++;
            }
            if ((itemFlag & 0x10) != 0) {
                ex = bins[0 + offset] * 100;
                offset++;
            }
            if ((itemFlag & 0x20) != 0) {
                totalCalorie = bins[0 + offset] * 100;
                offset++;
            }
            if ((itemFlag & 0x40) != 0) {
                calorie = bins[0 + offset] * 100;
                offset++;
            }
            int activityTime = -1;
            if ((itemFlag & 0x80) != 0) {
                activityTime = bins[0 + offset] * 10;
                offset++;
            }
            // Record i is the phone's midnight moved back i days, so index 0 is today.
            Calendar oneDayAgo = (Calendar) calendar.clone();
            oneDayAgo.add(Calendar.DATE, -i);

            PedometerAm500NData data = new PedometerAm500NData(oneDayAgo, step, activeStep, calorie, ex, totalCalorie,
                    -1, distance, activityTime, modIntTime, null);
            mStepData[i] = data;
        }
        return mStepData;
    }

    /**
     * Hourly counterpart of readLongDailySpecifiedData for 1 to 31 days, with 16-bit values and
     * days × 24 records. Some scale factors differ from the daily version.
     */
    public PedometerAm500NData[] readLongHourlySpecifiedData(int days, int itemFlag) throws NfcTagException {
        NfcUtil.log(TAG, "readLongHourlySpecifiedData");
        if (days < 1 || days > 31) {
            throw new InvalidArgumentException();
        }
        if ((itemFlag & 0xffffff00) != 0) {
            throw new InvalidArgumentException();
        }
        itemFlag &= 0xff;

        int items = Integer.bitCount(itemFlag);
        if (items < 1 || items > 5) {
            throw new InvalidArgumentException();
        }
        byte[] response;
        byte[] command = new byte[15];
        command[0] = (byte) 0xc2;
        command[1] = (byte) days;
        command[2] = (byte) itemFlag;

        // each item takes 2 bytes per hour
        int hoursPerPacket = 180 / (items * 2);
        // With 2 bytes per item, 1 item fits 90 hours per packet, so 31 days (744 hours) need (744
        // + 89) / 90 = 9 packets.
        int packets = (days * 24 + hoursPerPacket - 1) / hoursPerPacket;
        int[] bins = new int[days * items * 24];
        int index = 0;
        for (int packet = 0; packet < packets; packet++) {
            command[4] = (byte) packet;
            NfcUtil.log(TAG, NfcUtil.toHexString(command));
            sendCommand(command);
            response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            int count = response[2] & 0xff;
            if (count > hoursPerPacket) {
                throw new InvalidResponseException();
            }
            if (!verifyCheckSum(response, 2 * count * items + 12, 11)) {
                throw new InvalidResponseException();
            }
            if (response[1] != 0x00 || !(response[5] == (byte) packet)) {
                throw new InvalidResponseException();
            }
            if (index + count > days * 24) {
                throw new InvalidResponseException();
            }
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < items; j++) {
                    int sum = (response[12 + 2 * (j + i * items)] & 0xff)
                            + ((response[12 + 1 + 2 * (j + i * items)] & 0xff) << 8);
                    bins[j + (index * items)] = sum;
                }
                index++;
            }
        }
        if (index != days * 24) {
            throw new InvalidResponseException();
        }
        Calendar calendar = Calendar.getInstance();
        int offsetDD = calendar.get(Calendar.DATE);
        int offsetMO = calendar.get(Calendar.MONTH);
        int offsetYY = calendar.get(Calendar.YEAR);

        calendar.clear();
        calendar.set(offsetYY, offsetMO, offsetDD);

        mStepData = new PedometerAm500NData[index];

        for (int i = 0; i < mStepData.length; i++) {
            int offset = i * items;
            int step = -1;
            int distance = -1;
            int activeStep = -1;
            int modIntTime = -1;
            int ex = -1;
            int totalCalorie = -1;
            int calorie = -1;
            if ((itemFlag & 0x01) != 0) {
                step = bins[0 + offset];
                offset++;
            }
            if ((itemFlag & 0x02) != 0) {
                distance = bins[0 + offset] * 10;
                offset++;
            }
            if ((itemFlag & 0x04) != 0) {
                activeStep = bins[0 + offset];
                offset++;
            }
            if ((itemFlag & 0x08) != 0) {
                modIntTime = bins[0 + offset] * 10;
                offset++;
            }
            if ((itemFlag & 0x10) != 0) {
                ex = bins[0 + offset] * 100;
                offset++;
            }
            if ((itemFlag & 0x20) != 0) {
                // Total calorie is scaled by 200 here, against 100 in the daily read, and activity
                // time below is stored unscaled.
                totalCalorie = bins[0 + offset] * 100 * 2;
                offset++;
            }
            if ((itemFlag & 0x40) != 0) {
                calorie = bins[0 + offset] * 100;
                offset++;
            }
            int activityTime = -1;
            if ((itemFlag & 0x80) != 0) {
                activityTime = bins[0 + offset] * 1;
                offset++;
            }
            // Record i is moved back i / 24 days from the phone's midnight and then forward i % 24
            // hours. For example, i = 25 gives 01:00 of the previous day.
            Calendar hourAgo = (Calendar) calendar.clone();
            hourAgo.add(Calendar.DATE, -i / 24);
            hourAgo.add(Calendar.HOUR_OF_DAY, i % 24);
            PedometerAm500NData data = new PedometerAm500NData(hourAgo, step, activeStep, calorie, ex, totalCalorie,
                    -1, distance, activityTime, modIntTime, null);
            mStepData[i] = data;
        }
        return mStepData;
    }

    /**
     * Accepts 0, or 10 to 200, sent as byte 3 of a 0xcd command. Success requires the first 16
     * reply bytes to be all zero.
     */
    public void setMode(int mode) throws NfcTagException {
        NfcUtil.log(TAG, "setMode");
        byte[] response;

        if (mode != 0 && (mode < 10 || mode > 200)) {
            throw new InvalidArgumentException();
        }
        byte[] command = new byte[15];
        command[0] = (byte) 0xcd;
        command[3] = (byte) mode;

        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        sendCommand(command);
        response = receiveResponse();
        NfcUtil.log(TAG, NfcUtil.toHexString(response));

        // copyOf pads a shorter reply with zeros, so only non-zero bytes within the first 16 make
        // this fail.
        if (!Arrays.equals(Arrays.copyOf(response, 16), new byte[16])) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Sends 8 to 40 days in byte 3 of a 0xd5/0x01 command. The reply must pass its byte-15
     * checksum over 16 bytes and echo the day count in byte 3.
     */
    public void setCommunicationParameter(int days) throws NfcTagException {
        NfcUtil.log(TAG, "setCommunicationParameter");
        byte[] response;

        if (days < 8 || days > 40) {
            throw new InvalidArgumentException();
        }
        byte[] command = new byte[15];
        command[0] = (byte) 0xd5;
        command[1] = 0x01;
        command[2] = 0x00;
        command[3] = (byte) days;

        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        sendCommand(command);
        response = receiveResponse();
        NfcUtil.log(TAG, NfcUtil.toHexString(response));

        if (!verifyCheckSum(response, 16, 15)) {
            throw new InvalidResponseException();
        }
        if (!(response[3] == command[3])) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Reads 15 daily totals, newest first, from a single reply that also carries the ID, weight,
     * height, device clock, low-battery flag and software version. This reply does not carry sex,
     * age, mode bytes or name, so those fields keep their earlier values.
     */
    public PedometerData[] readStepData() throws NfcTagException {
        NfcUtil.log(TAG, "readStepData");
        byte[] response;

        byte[] command = new byte[15];
        command[0] = (byte) 0xa0;
        command[3] = 0x01;
        command[4] = 0x30;
        command[5] = 0x00;
        command[6] = 0x60;
        command[7] = 0x00;
        command[8] = 0x70;
        command[9] = 0x01;
        // Current time in BCD fills command bytes 10 to 14, the last five of the 15-byte command.
        fillCurrentCalendarDateAsBcd(command, 10); // set current date.

        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        sendCommand(command);
        response = receiveResponse();
        NfcUtil.log(TAG, NfcUtil.toHexString(response));

        // Byte 15 must be zero before the checksum in the reply's final byte is checked.
        if (!(response[15] == 0)) {
            throw new InvalidResponseException();
        }
        if (!verifyCheckSum(response)) {
            throw new InvalidResponseException();
        }

        byte[] idm = new byte[5];
        System.arraycopy(response, 4, idm, 0, 1);
        System.arraycopy(response, 3, idm, 1, 1);
        System.arraycopy(response, 2, idm, 2, 1);
        System.arraycopy(response, 1, idm, 3, 1);
        System.arraycopy(response, 0, idm, 4, 1);
        mDeviceId = NfcUtil.toHexString(idm);
        NfcUtil.log(TAG, "ID:" + mDeviceId);
        mWeight = (parseBcd(response[5]) + parseBcd(response[6]) * 100) * 100;
        mHeight = (parseBcd(response[7]) + parseBcd(response[8]) * 100) * 10;
        mLowBatteryFlag = response[181] & 0xff;
        mSoftwareVersion = parseBcd(response[182]) + parseBcd(response[183]) * 100;

        Calendar calendar = parseCalendarDateBcd(response, 9);
        mClock = (Calendar) calendar.clone();

        mStepData = new PedometerAm500NData[15];
        // Records are 11 bytes starting at byte 16, so the fifteenth ends at byte 180, just before
        // the low-battery byte 181.
        for (int i = 0; i < mStepData.length; i++) {
            int offset = 0 + 11 * i;

            int totalSteps = parseBcd(response[16 + offset]) + parseBcd(response[17 + offset]) * 100
                    + parseBcd(response[18 + offset]) * 10000;
            int totalDistance = parseBcd(response[19 + offset]) + parseBcd(response[20 + offset]) * 100
                    + parseBcd(response[21 + offset]) * 10000;
            int totalCalories = (parseBcd(response[22 + offset]) + parseBcd(response[23 + offset]) * 100
                    + parseBcd(response[24 + offset]) * 10000) * 100;
            int totalActiveTime = (parseBcd(response[25 + offset]) + parseBcd(response[26 + offset]) * 100) * 100;

            // The clone is taken before the shared calendar moves back a day, so record 0 carries
            // the device clock itself and record i is i days earlier at the same time of day.
            Calendar date = (Calendar) calendar.clone();
            PedometerAm500NData data = new PedometerAm500NData(date, totalSteps, totalDistance, totalCalories,
                    totalActiveTime, -1, -1, -1, -1, -1, null);
            mStepData[i] = data;

            calendar.add(Calendar.DATE, -1);
        }

        return mStepData;
    }

    /**
     * Sends up to seven VIEW values in the given order, padding unused slots with 0xff. For
     * example, {VIEW_STEP, VIEW_DISTANCE} becomes 00 04 ff ff ff ff ff in command bytes 4 to 10.
     */
    public void setDisplayOrder(int[] order) throws NfcTagException {
        NfcUtil.log(TAG, "setDisplayOrder");
        if (order == null) {
            throw new InvalidArgumentException();
        }
        if (order.length < 1 || order.length > 7) {
            throw new InvalidArgumentException();
        }
        byte[] cmdOrder = new byte[7];
        boolean[] present = new boolean[7];
        Arrays.fill(cmdOrder, (byte) 0xff);
        for (int i = 0; i < order.length; i++) {
            if (order[i] < 0 || order[i] > 6) {
                throw new InvalidArgumentException();
            }
            // Rejects a screen listed twice before any command is sent.
            if (present[order[i]]) {
                throw new InvalidArgumentException();
            }
            cmdOrder[i] = (byte) order[i];
            present[order[i]] = true;
        }
        byte[] response;
        byte[] command = new byte[15];
        command[0] = (byte) 0xd4;
        command[1] = 0x02;
        System.arraycopy(cmdOrder, 0, command, 4, cmdOrder.length);

        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        sendCommand(command);
        response = receiveResponse();
        NfcUtil.log(TAG, NfcUtil.toHexString(response));

        if (!verifyCheckSum(response, 16, 15)) {
            throw new InvalidResponseException();
        }
        // Only bytes 4 through 9 of the reply are compared with the command, after the byte-15
        // checksum has passed.
        if (!Arrays.equals(Arrays.copyOfRange(response, 4, 10), Arrays.copyOfRange(command, 4, 10))) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Sends one SETTING_MODE value in a 0xd4/0x01 command. Success needs a valid byte-15 checksum
     * and the mode echoed in reply byte 3.
     */
    public void setSettingMode(int mode) throws NfcTagException {
        NfcUtil.log(TAG, "setSettingMode");
        if (mode < 0 || mode > 2) {
            throw new InvalidArgumentException();
        }
        byte[] response;

        byte[] command = new byte[15];
        command[0] = (byte) 0xd4;
        command[1] = 0x01;
        command[3] = (byte) mode; // set mode

        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        sendCommand(command);
        response = receiveResponse();
        NfcUtil.log(TAG, NfcUtil.toHexString(response));

        if (!verifyCheckSum(response, 16, 15)) {
            throw new InvalidResponseException();
        }
        if (!(response[3] == command[3])) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either order without
     * the other breaks restored objects.
     */
    protected PedometerAm500N(Parcel in) {
        super(in);
        mStepData = in.createTypedArray(PedometerAm500NData.CREATOR);
        mDeviceId = in.readString();
        mDeviceName = in.readString();
        mWeight = in.readInt();
        mHeight = in.readInt();
        mSex = in.readInt();
        mAge = in.readInt();
        mLowBatteryFlag = in.readInt();
        mSoftwareVersion = in.readInt();
        mModeBytes = in.createByteArray();
        // A leading int flag marks whether six clock ints follow. The rebuilt calendar uses the
        // default time zone with milliseconds cleared.
        boolean hasClock = (in.readInt() != 0);
        if (hasClock) {
            int yy = in.readInt();
            int mo = in.readInt();
            int dd = in.readInt();
            int hh = in.readInt();
            int mm = in.readInt();
            int ss = in.readInt();

            mClock = Calendar.getInstance();
            mClock.clear();
            mClock.set(yy, mo, dd, hh, mm, ss);
        } else {
            mClock = null;
        }
    }

    /**
     * Writes the superclass state first, matching the super(in) call that the Parcel constructor
     * makes before its own reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(mStepData, flags);
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeInt(mWeight);
        dest.writeInt(mHeight);
        dest.writeInt(mSex);
        dest.writeInt(mAge);
        dest.writeInt(mLowBatteryFlag);
        dest.writeInt(mSoftwareVersion);
        dest.writeByteArray(mModeBytes);
        if (mClock != null) {
            dest.writeInt(1);
            dest.writeInt(mClock.get(Calendar.YEAR));
            dest.writeInt(mClock.get(Calendar.MONTH));
            dest.writeInt(mClock.get(Calendar.DATE));
            dest.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
            dest.writeInt(mClock.get(Calendar.MINUTE));
            dest.writeInt(mClock.get(Calendar.SECOND));
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PedometerData[] getStepData() {
        return mStepData;
    }

    /**
     * Returns the stored instance itself, so a caller that changes it changes this object's clock.
     */
    public Calendar getClock() {
        return mClock;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Weight scaled by 100 from the BCD value, or -1 if no profile-carrying read has run.
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * Height scaled by 10 from the BCD value, or -1 if none has been read.
     */
    public int getHeight() {
        return mHeight;
    }

    public int getSex() {
        return mSex;
    }

    public int getAge() {
        return mAge;
    }

    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

}
