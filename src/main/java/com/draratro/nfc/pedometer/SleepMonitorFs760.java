package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.InvalidArgumentException;
import com.draratro.nfc.exception.InvalidResponseException;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

import java.util.Calendar;

/**
 * Class to read data from an FS760 sleep monitor.
 * See {@link NfcDynamicTag} for the general usage.
 */
public class SleepMonitorFs760 extends NfcDynamicTag
        implements StepDataProvider, NfcDevice, Parcelable {
    private final static String TAG = "SleepMonitorFs760";
    /**
     * IDm identifying this device
     */
    protected final static byte[] IDM_MATCH = new byte[] {
            (byte) 0x00, (byte) 0x10, (byte) 0x01, (byte) 0x10, (byte) 0x01, (byte) 0x21
    };
    /**
     * Each read method replaces these fields with what the device returned. The profile fields
     * stay -1 until read. readStepData sets weight and height but leaves sex and age unchanged.
     */
    private SleepMonitorFs760Data[] mStepData;
    private byte[] mSleepMonitorId;
    private int mWeight = -1;
    private int mHeight = -1;
    private int mSex = -1;
    private int mAge = -1;
    private Calendar mClock;

    /**
     * Writes the current time (minute, hour, day, month, year) in BCD.
     *
     * @param cmd
     *            the byte array into which the time is written
     * @param off
     *            the position in the array at which writing starts
     */
    private static void fillCurrentCalendarDateAsBcd(byte[] cmd, int off) {
        Calendar now = Calendar.getInstance();
        // The bytes run from minute first to the two-digit year last, so 14:05 is written as 0x05,
        // 0x14.
        cmd[off + 0] = getBcd(now.get(Calendar.MINUTE));
        cmd[off + 1] = getBcd(now.get(Calendar.HOUR_OF_DAY));
        cmd[off + 2] = getBcd(now.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0, so one is added to send 1 to 12.
        cmd[off + 3] = getBcd(now.get(Calendar.MONTH) + 1);
        // Only the last two digits of the year fit in one BCD byte.
        cmd[off + 4] = getBcd(now.get(Calendar.YEAR) % 100);
    }

    /**
     * Writes the date (day, month, year) of the given calendar in BCD.
     *
     * @param now
     *            the calendar whose date is written
     * @param cmd
     *            the byte array into which the date is written
     * @param off
     *            the position in the array at which writing starts
     */
    private static void fillCurrentCalendarDateYMDAsBcd(Calendar now, byte[] cmd, int off) {
        // The byte order is the same as in fillCurrentCalendarDateAsBcd, without minute and hour:
        // day, month, two-digit year.
        cmd[off + 0] = getBcd(now.get(Calendar.DAY_OF_MONTH));
        cmd[off + 1] = getBcd(now.get(Calendar.MONTH) + 1);
        cmd[off + 2] = getBcd(now.get(Calendar.YEAR) % 100);
    }

    /**
     * Converts int to BCD (0-99 -> 0x00-0x99)
     *
     * @param v the int value
     * @return the BCD
     */
    private static byte getBcd(int v) {
        // This is valid only for 0 to 99; 42 becomes 0x42. A value of 100 or more gives a high
        // nibble above 9.
        return (byte) ((v / 10) * 0x10 + (v % 10));
    }

    /**
     * Converts BCD to int (0-99 <- 0x00-0x99)
     *
     * @param b the BCD
     * @return the int value
     */
    private static int parseBcd(byte b) {
        // Masking before dividing avoids sign extension for bytes 0x80 and above, so 0x95 gives
        // 95. Nibbles above 9 are not rejected.
        return ((b & 0xF0) / 0x10) * 10 + (b & 0x0F);
    }

    /**
     * Reads five BCD bytes in the order minute, hour, day, month, two-digit year, the layout
     * fillCurrentCalendarDateAsBcd writes.
     */
    private static Calendar parseCalendarDateBcd(byte[] data, int off) {
        final Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, which set() leaves untouched.
        cal.clear();
        // Years are taken as 2000 to 2099, and the month is turned back into Calendar's zero-based
        // form.
        cal.set(
                parseBcd(data[off + 4]) + 2000,
                parseBcd(data[off + 3]) - 1,
                parseBcd(data[off + 2]),
                parseBcd(data[off + 1]),
                parseBcd(data[off + 0]));
        return cal;
    }

    private static Calendar parseCalendarDateBin(byte[] data, int off) {
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        final int year = (data[off + 0] & 0xFF) * 100;
        cal.set(
                year + (data[off + 1] & 0xFF),
                (data[off + 2] & 0xFF) - 1,
                data[off + 3] & 0xFF,
                data[off + 4] & 0xFF,
                data[off + 5] & 0xFF,
                data[off + 6] & 0xFF);
        return cal;
    }

    protected SleepMonitorFs760(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * Reads a response of 12 blocks from the tag.
     *
     * @return the byte array containing the response
     * @exception NfcTagException
     *                if reading fails
     */
    private byte[] receiveResponse() throws NfcTagException {
        // The callers copy 192 bytes from the result, which is 12 blocks of 16 bytes.
        return super.read(0x0C);
    }

    /**
     * Sends a command padded to whole 16-byte blocks, with a checksum in the last byte.
     *
     * @param cmd
     *            the data to be sent
     * @exception NfcTagException
     *                if writing fails
     */
    private void sendCommand(byte[] cmd) throws NfcTagException {
        // Rounds up so that at least one byte is left for the checksum: 15 bytes become 16, and 16
        // become 32.
        final byte[] senddata = new byte[(cmd.length + 16) / 16 * 16];
        System.arraycopy(cmd, 0, senddata, 0, cmd.length);
        // The checksum is the low eight bits of the sum of all bytes before the last. For 0xBA and
        // 0x71 the sum is 0x12B, giving 0x2B.
        byte checkSum = 0;
        for (int i = 0; i < senddata.length - 1; i++) {
            checkSum += cmd[i] & 0xFF;
        }
        senddata[senddata.length - 1] = checkSum;
        super.write(senddata);
    }

    /**
     * Verifies the checksum of the response.
     *
     * @param data
     *            the response buffer
     * @return the result indicating whether the checksum matches or not
     */
    private static boolean verifyCheckSum(byte[] data) {
        // Byte addition wraps, so this is the sum modulo 256, matching the checksum built in
        // sendCommand.
        byte checkSum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            checkSum += data[i];
        }
        return checkSum == data[data.length - 1];
    }

    /**
     * Clears the memory of the device.
     *
     * @exception NfcTagException
     *                if the device responds with invalid data or the transfer fails
     */
    public void clearMemory() throws NfcTagException {
        NfcUtil.log(TAG, "clearMemory");
        // Commands are 15 bytes, so together with the checksum they fill exactly one 16-byte
        // block.
        final byte[] command = new byte[15];
        command[0] = (byte) 0xBA;
        command[1] = (byte) 0x71;
        sendCommand(command);

        final byte[] response = receiveResponse();
        final byte[] data = new byte[16];
        System.arraycopy(response, 0, data, 0, data.length);
        // A non-zero status in the first byte is treated as an invalid response.
        if (data[0] != 0x00) {
            throw new InvalidResponseException();
        }
        if (!verifyCheckSum(data)) {
            throw new InvalidResponseException();
        }
    }

    public int getAge() {
        return mAge;
    }

    public Calendar getClock() {
        return mClock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceId() {
        if (mSleepMonitorId != null) {
            return NfcUtil.toHexString(mSleepMonitorId);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceName() {
        return null;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getSex() {
        return mSex;
    }

    public byte[] getSleepMonitorId() {
        return mSleepMonitorId;
    }

    @Override
    public PedometerData[] getStepData() {
        return mStepData;
    }

    public int getWeight() {
        return mWeight;
    }

    /**
     * Reads daily data for the given number of days.
     *
     * @param credit
     *            the number of days, between 10 and 91
     * @return SleepMonitorFs760Data[]
     * @exception NfcTagException
     *                if the argument is out of range, the device responds with
     *                invalid data or the transfer fails
     */
    public SleepMonitorFs760Data[] readLongDailyData(int credit) throws NfcTagException {
        NfcUtil.log(TAG, "readLongDailyData");
        // This range keeps the number of 192-byte reads between 2 and 8.
        if (credit < 10 || credit > 91) {
            throw new InvalidArgumentException();
        }

        // Rounds up to whole reads covering two header blocks, one block per day and one more. For
        // 10 days, (2+10+1+11)/12 = 2 reads; for 91 days, 8 reads.
        final int repeat = (2 + credit + 1 + 11) / 12;
        final byte[] command = new byte[15];
        command[0] = (byte) 0xB0;
        // The device takes the day count minus one, in BCD, so 91 days are sent as 0x90.
        command[1] = getBcd(credit - 1);
        NfcUtil.log(TAG, NfcUtil.toHexString(command));

        final byte[] allData = new byte[repeat * 192];
        // The same command is sent for each read, and the responses are joined in order.
        for (int i = 0; i < repeat; i++) {
            sendCommand(command);
            final byte[] response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            System.arraycopy(response, 0, allData, i * 192, 192);
        }

        final byte[] data = allData;
        if (!verifyCheckSum(data)) {
            throw new InvalidResponseException();
        }

        // The five ID bytes are stored in reverse, so getDeviceId shows data[4] first.
        mSleepMonitorId = new byte[5];
        mSleepMonitorId[0] = data[4];
        mSleepMonitorId[1] = data[3];
        mSleepMonitorId[2] = data[2];
        mSleepMonitorId[3] = data[1];
        mSleepMonitorId[4] = data[0];
        NfcUtil.log(TAG, "ID:" + NfcUtil.toHexString(mSleepMonitorId));

        mSex = data[0x10] & 0xFF;
        // These are two BCD bytes, low byte first: 0x25, 0x00 gives 25.
        mAge = parseBcd(data[0x11]) + parseBcd(data[0x12]) * 100;
        // Weight is scaled by 100 and height by 10, so 0x65, 0x00 gives a weight of 6500.
        mWeight = (parseBcd(data[0x13]) + parseBcd(data[0x14]) * 100) * 100;
        mHeight = (parseBcd(data[0x15]) + parseBcd(data[0x16]) * 100) * 10;
        // The device clock sits at 0x17 in the five-byte BCD layout, and every day's date is
        // derived from it.
        final Calendar clock = parseCalendarDateBcd(data, 0x17);
        // A copy is kept so that the per-day calendars below never share it.
        mClock = (Calendar) clock.clone();
        mStepData = new SleepMonitorFs760Data[credit];

        for (int i = 0; i < mStepData.length; i++) {
            // Day records are 16 bytes each, starting at 0x20 after two header blocks. Day 90 ends
            // at 0x5D0, inside the 0x600 bytes of 8 reads.
            final int start = i * 16 + 0x20;
            // This is the number of days before the device clock, as four BCD digits; 0x03, 0x00
            // means three days earlier.
            final int dateDiff = parseBcd(data[start + 0]) + parseBcd(data[start + 1]) * 100;
            // A three-byte BCD count reaches at most 999999. Even after the later multiplication
            // by 100 it stays within int range.
            final int cumulativeMoveCount = parseBcd(data[start + 2])
                    + parseBcd(data[start + 3]) * 100 + parseBcd(data[start + 4]) * 10000;
            final int longTermMoveCount = parseBcd(data[start + 5])
                    + parseBcd(data[start + 6]) * 100 + parseBcd(data[start + 7]) * 10000;
            final int cumulativeCalorie = (parseBcd(data[start + 8])
                    + parseBcd(data[start + 9]) * 100 + parseBcd(data[start + 10]) * 10000) * 100;
            final int deepSleepTime = (parseBcd(data[start + 11])
                    + parseBcd(data[start + 12]) * 100 + parseBcd(data[start + 13]) * 10000) * 100;
            final int lightSleepTime =
                    (parseBcd(data[start + 14]) + parseBcd(data[start + 15]) * 100) * 100;

            final Calendar c = (Calendar) clock.clone();
            // Each record gets its own clone because add() changes the calendar in place.
            c.add(Calendar.DAY_OF_MONTH, -dateDiff);
            mStepData[i] = new SleepMonitorFs760Data(c,
                    cumulativeMoveCount, longTermMoveCount,
                    deepSleepTime, lightSleepTime, cumulativeCalorie, -1, -1);
        }
        return mStepData;
    }

    /**
     * Reads the step data of the last 15 days.
     *
     * @return PedometerData[]
     * @exception NfcTagException
     *                if the device responds with invalid data or the transfer fails
     */
    public PedometerData[] readStepData() throws NfcTagException {
        NfcUtil.log(TAG, "readStepData");
        final byte[] command = new byte[15];
        command[0] = (byte) 0xA0;
        command[3] = 0x01;
        command[4] = 0x30;
        command[5] = 0x00;
        command[6] = 0x60;
        command[7] = 0x00;
        command[8] = 0x70;
        command[9] = 0x01;
        fillCurrentCalendarDateAsBcd(command, 10);

        sendCommand(command);
        final byte[] response = receiveResponse();
        // The last byte of the first block must be zero.
        if (response[15] != 0x00) {
            throw new InvalidResponseException();
        }
        // The checksum covers the whole 192-byte response.
        if (!verifyCheckSum(response)) {
            throw new InvalidResponseException();
        }

        mSleepMonitorId = new byte[5];
        mSleepMonitorId[0] = response[4];
        mSleepMonitorId[1] = response[3];
        mSleepMonitorId[2] = response[2];
        mSleepMonitorId[3] = response[1];
        mSleepMonitorId[4] = response[0];
        // The scaling is the same as in readLongDailyData, but weight and height sit at offsets 5
        // to 8 and the clock at 9.
        mWeight = (parseBcd(response[5]) + parseBcd(response[6]) * 100) * 100;
        mHeight = (parseBcd(response[7]) + parseBcd(response[8]) * 100) * 10;
        final Calendar now = parseCalendarDateBcd(response, 9);
        mClock = (Calendar) now.clone();
        // Fifteen records of 11 bytes, starting at offset 16, end at 181, inside the 192-byte
        // response.
        mStepData = new SleepMonitorFs760Data[15];

        for (int i = 0; i < mStepData.length; i++) {
            final int start = i * 11 + 16;
            final int cumulativeMoveCount = parseBcd(response[start + 0])
                    + parseBcd(response[start + 1]) * 100 + parseBcd(response[start + 2]) * 10000;
            final int longTermMoveCount = parseBcd(response[start + 3])
                    + parseBcd(response[start + 4]) * 100 + parseBcd(response[start + 5]) * 10000;
            final int cumulativeCalorie = (parseBcd(response[start + 6])
                    + parseBcd(response[start + 7]) * 100 + parseBcd(response[start + 8]) * 10000) * 100;
            final int deepSleepTime = (parseBcd(response[start + 9])
                    + parseBcd(response[start + 10]) * 100) * 100;
            // Records run backwards from the device's day, one day each. The clone is taken before
            // now is moved.
            final Calendar c = (Calendar) now.clone();
            mStepData[i] = new SleepMonitorFs760Data(c,
                    cumulativeMoveCount, longTermMoveCount,
                    cumulativeCalorie, deepSleepTime, -1, -1, -1);
            now.add(Calendar.DAY_OF_MONTH, -1);
        }
        return mStepData;
    }

    /**
     * Reads the two-minute data (720 entries) of the day of the given calendar.
     *
     * @param clock
     *            the day to read, from midnight on
     * @return SleepMonitorFs760Data[]
     * @exception NfcTagException
     *                if the device responds with invalid data or the transfer fails
     */
    public SleepMonitorFs760Data[] readTwoMinutesData(Calendar clock)
            throws NfcTagException {
        NfcUtil.log(TAG, "readTwoMinutesData");
        // Four reads give 768 bytes, and the entries run from 0x20 to 0x20 + 719 = 751.
        final int repeat = 4;
        final byte[] command = new byte[15];
        // Cloned so that the caller's calendar is not changed. Only its day, month and year are
        // sent.
        final Calendar startTime = (Calendar) clock.clone();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        command[0] = (byte) 0xB3;
        fillCurrentCalendarDateYMDAsBcd(startTime, command, 1);
        NfcUtil.log(TAG, NfcUtil.toHexString(command));

        final byte[] allData = new byte[repeat * 192];
        for (int i = 0; i < repeat; i++) {
            sendCommand(command);
            final byte[] response = receiveResponse();
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            System.arraycopy(response, 0, allData, i * 192, 192);
        }

        final byte[] data = allData;
        if (!verifyCheckSum(data)) {
            throw new InvalidResponseException();
        }

        mSleepMonitorId = new byte[5];
        mSleepMonitorId[0] = data[4];
        mSleepMonitorId[1] = data[3];
        mSleepMonitorId[2] = data[2];
        mSleepMonitorId[3] = data[1];
        mSleepMonitorId[4] = data[0];
        NfcUtil.log(TAG, "ID:" + NfcUtil.toHexString(mSleepMonitorId));

        mSex = data[0x10] & 0xFF;
        mAge = parseBcd(data[0x11]) + parseBcd(data[0x12]) * 100;
        mWeight = (parseBcd(data[0x13]) + parseBcd(data[0x14]) * 100) * 100;
        mHeight = (parseBcd(data[0x15]) + parseBcd(data[0x16]) * 100) * 10;
        final Calendar sysdate = parseCalendarDateBcd(data, 0x17);
        mClock = (Calendar) sysdate.clone();
        // 720 entries of two minutes each cover 1440 minutes, one full day from midnight.
        mStepData = new SleepMonitorFs760Data[720];

        for (int i = 0; i < mStepData.length; i++) {
            final int start = i + 0x20;
            // The top three bits hold attitude and the low five bits momentum. The masks drop the
            // sign extension, so 0xA5 gives attitude 5 and momentum 5.
            final int attitude = (data[start] >> 5) & 0x07;
            final int momentum = (data[start] >> 0) & 0x1F;

            final Calendar c = (Calendar) startTime.clone();
            c.add(Calendar.MINUTE, i * 2);
            mStepData[i] = new SleepMonitorFs760Data(c, -1, -1, -1, -1, -1, attitude, momentum);
        }
        return mStepData;
    }

    /**
     * Sets the mode of the device.
     *
     *  @param on
     *      whether the mode is switched on
     *  @param quantity
     *      0, or a threshold between 10 and 200
     *  @exception NfcTagException
     *                if the argument is out of range or the transfer fails
     */
    public void setMode(boolean on, int quantity) throws NfcTagException {
        NfcUtil.log(TAG, "setMode");
        // Only 0 or 10 to 200 is accepted. && binds before ||, so negatives and 1 to 9 fail the
        // first part and values above 200 fail the second.
        if (quantity != 0 && quantity < 10 || quantity > 200) {
            throw new InvalidArgumentException();
        }

        final byte[] command = new byte[15];
        command[0] = (byte) 0xCD;
        if (!on) {
            command[2] = (byte) 0x00;
        } else {
            command[2] = (byte) 0x01;
        }
        // Values up to 200 fit one unsigned byte; 200 is sent as 0xC8.
        command[3] = (byte) quantity;
        command[4] = (byte) 0x00;
        sendCommand(command);
        // The response is read to complete the exchange, and its content is not checked.
        receiveResponse();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The write order must match the Parcel constructor exactly.
        out.writeTypedArray(mStepData, flags);
        out.writeByteArray(mSleepMonitorId);
        out.writeInt(mWeight);
        out.writeInt(mHeight);
        out.writeInt(mSex);
        out.writeInt(mAge);
        // A flag int marks whether the clock follows, so a null clock comes back as null.
        if (mClock != null) {
            out.writeInt(1);
            // Only fields down to seconds are written; milliseconds and the time zone are not
            // kept.
            out.writeInt(mClock.get(Calendar.YEAR));
            out.writeInt(mClock.get(Calendar.MONTH));
            out.writeInt(mClock.get(Calendar.DAY_OF_MONTH));
            out.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mClock.get(Calendar.MINUTE));
            out.writeInt(mClock.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
    }

    public static final Creator<SleepMonitorFs760> CREATOR = new SleepMonitorFs760Creator();

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected SleepMonitorFs760(Parcel in) {
        super(in);
        mStepData = in.createTypedArray(SleepMonitorFs760Data.CREATOR);
        mSleepMonitorId = in.createByteArray();
        mWeight = in.readInt();
        mHeight = in.readInt();
        mSex = in.readInt();
        mAge = in.readInt();
        if (in.readInt() != 0) {
            final int year = in.readInt();
            final int month = in.readInt();
            final int day = in.readInt();
            final int hour = in.readInt();
            final int min = in.readInt();
            final int sec = in.readInt();
            mClock = Calendar.getInstance();
            // After clear() the milliseconds stay 0, and the calendar is rebuilt in the default
            // time zone.
            mClock.clear();
            mClock.set(year, month, day, hour, min, sec);
        } else {
            mClock = null;
        }
    }
}
