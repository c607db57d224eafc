package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.exception.InvalidArgumentException;
import com.draratro.nfc.exception.InvalidResponseException;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.exception.NoDataException;
import com.draratro.nfc.util.NfcUtil;

import java.util.Arrays;
import java.util.Calendar;

/**
 * This class is for Pedometer-FS720. This class is derived from NfcDynamicTag.
 * This class has data parser for Pedometer-FS720.
 *
 */
public class PedometerFs720
        extends NfcDynamicTag
        implements StepDataProvider, NfcDevice, Parcelable {
    /**
     * Fields hold the result of the last read that passed its checksum. mStepData, mPedometerId,
     * mModeBytes and mClock stay null until such a read, and each read replaces mStepData with a
     * new array.
     */
    private static final String TAG = "PedometerFs720";
    protected static final byte[] IDM_MATCH = new byte[] {
            0x00, 0x10, 0x01, 0x10, 0x01, 0x11
    };
    private PedometerFs720Data[] mStepData;
    private byte[] mPedometerId;
    private int mWeight;
    private int mHeight;
    private int mSex;
    private int mAge;
    private int mLowBatteryFlag;
    private int mSoftwareVersion;
    private byte[] mModeBytes;
    private Calendar mClock;

    /**
     * Numeric profile fields start at -1, the value the getters document as invalid, until a read
     * fills them.
     */
    protected PedometerFs720(NfcDynamicTag tag) {
        super(tag);

        mWeight = -1;
        mHeight = -1;
        mSex = -1;
        mAge = -1;
        mLowBatteryFlag = -1;
        mSoftwareVersion = -1;
    }

    public void clearMemory()
            throws NfcTagException {
        NfcUtil.log(TAG, "clearMemory");

        // Commands are 15 bytes; sendCommand pads them to 16 and puts the checksum in the last
        // byte.
        byte[] command = new byte[15];

        command[0] = (byte) 186;
        command[1] = (byte) 113;

        sendCommand(command);

        byte[] response = receiveResponse();

        // Success requires a zero first byte and a valid checksum over the first 16 reply bytes;
        // later bytes are not checked.
        if (response[0] != 0) {
            throw new InvalidResponseException();
        }
        if (!verifyCheckSum(Arrays.copyOf(response, 16))) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Get age.
     * Age is acquired by responses of read commands.
     * 
     * @return Age.
     *         Default value is -1. -1 represents invalid Age.
     * 
     */
    public int getAge() {
        return mAge;
    }

    /**
     * Get clock.
     * Clock is Pedometer's real time clock.
     * 
     * @return Pedometer's real time clock. Clock doesn't have default value.
     *         This method can return null if this pedometer didn't send
     *         information about its clock.
     * 
     */
    public Calendar getClock() {
        return mClock;
    }

    @Override
    public String getDeviceId() {
        // Null until a read has set mPedometerId.
        String str = null;

        if (mPedometerId != null) {
            str = NfcUtil.toHexString(mPedometerId);
        }
        return str;
    }

    /**
     * Get height.
     * Height is acquired by responses of read commands.
     * Height unit is mm.
     * 
     * @return Height.
     *         Default value is -1. -1 represents invalid Height.
     * 
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get low battery flag.
     * 
     * Low battery flag is acquired by responses of read commands.
     * 
     * @return Low battery flag.
     *         Default value is -1. -1 represents invalid low battery flag.
     * 
     */
    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    /**
     * Get sex information (gender).
     * Sex is acquired by responses of read commands.
     * 
     * @return Sex.
     *         Default value is -1. -1 represents invalid sex.
     * 
     */
    public int getSex() {
        return mSex;
    }

    /**
     * Get software version.
     * Software version is acquired by responses of read commands.
     * 
     * @return Software version.
     *         Acquired value can be from 0 to 9999
     *         Default value is -1. -1 represents invalid software version.
     * 
     */
    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * Get step data.
     * 
     * @return Array of step data.
     * 
     */
    @Override
    public PedometerData[] getStepData() {
        return mStepData;
    }

    /**
     * Get weight.
     * Weight is acquired by responses of read commands.
     * Weight unit is g. Weight accuracy is 100g.
     * 
     * @return Weight.
     *         Default value is -1. -1 represents invalid weight.
     * 
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * Read plural days data.
     * Number of data days you want to read is limited in 10 to 91 days.
     * You can read latest N days data if you want.
     * 
     * @param day : This specifies number of data days you want to read.
     *            You can specify from 10 to 91.
     * @return Read back data array.
     *         Array length will be number of specified days.
     * @throws NfcTagException : When read is failed.
     * @throws InvalidArgumentException : When day is out of allowed number.
     * @throws InvalidResponseException : When read data about checksum is wrong.
     * 
     */
    public PedometerFs720Data[] readLongDailyData(int day)
            throws NfcTagException {
        NfcUtil.log(TAG, "readLongDailyData");
        
        PedometerFs720Data[] result;

        // The day count is sent as BCD of day - 1, so this range also keeps it within two BCD
        // digits: 91 is sent as 0x90.
        if (day < 10 || day > 91) {
            throw new InvalidArgumentException();
        }

        byte[] command;
        command = new byte[15];
        command[0] = (byte) 0xB0;
        command[1] = getBcd(day - 1);
        
        NfcUtil.log(TAG, NfcUtil.toHexString(command));

        // The reply is counted in 16-byte slots, packed 12 per 192-byte block. The 32-byte header
        // takes two slots, each day takes one, and one more slot keeps the closing checksum byte
        // out of the records. Rounding (day + 3) up to a multiple of 12, day 10 gives 2 blocks
        // (384 bytes), day 21 still fits in 2, day 22 needs 3 and day 91 needs 8 (1536 bytes).
        int loop_num = (day + 2 + 1 + 11) / 12; // number of 192-byte blocks to read
        byte[] whole_response = new byte[loop_num * 192];

        // The same command is sent once per block and the replies are appended in arrival order.
        // The checksum below covers the whole concatenation, with its final byte as the sum, so
        // one bad block fails the entire read.
        for (int loop_index = 0; loop_index < loop_num; loop_index++) {
            sendCommand(command);
            byte[] response = receiveResponse();
            
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            
            // Takes exactly 192 bytes from each reply; a shorter reply makes arraycopy throw
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(response, 0, whole_response, 192 * loop_index, 192);
        }
        
        // verify check sum
        if (!verifyCheckSum(whole_response)) {
            throw new InvalidResponseException();
        }
        
        // The ID is stored in reverse byte order, so getDeviceId prints reply byte 4 first.
        mPedometerId = new byte[5];
        mPedometerId[0] = whole_response[4];
        mPedometerId[1] = whole_response[3];
        mPedometerId[2] = whole_response[2];
        mPedometerId[3] = whole_response[1];
        mPedometerId[4] = whole_response[0];
        NfcUtil.log(TAG, "ID:" + NfcUtil.toHexString(mPedometerId));

        // Long reads keep 8 mode bytes (5..12); readTwoMinutesData keeps 11 (5..15).
        mModeBytes = new byte[8];
        System.arraycopy(whole_response, 5, mModeBytes, 0, 8);
        
        // Sex and the low battery flag are raw unsigned bytes, not BCD.
        mSex = (int) whole_response[16] & 0xFF;
        // Multi-byte numbers are BCD with the least significant pair first: 0x35 0x00 reads as 35.
        mAge = parseBcd(whole_response[17]) + parseBcd(whole_response[18]) * 100;
        // Stored in units of 100 g: bytes 0x50 0x06 give 650, so 65000 g.
        mWeight = (parseBcd(whole_response[19])
                + parseBcd(whole_response[20]) * 100) * 100; // g
        // Stored in units of 10 mm: bytes 0x70 0x01 give 170, so 1700 mm.
        mHeight = (parseBcd(whole_response[21])
                + parseBcd(whole_response[22]) * 100) * 10; // mm
        mLowBatteryFlag = (int) whole_response[29] & 0xFF;
        mSoftwareVersion = parseBcd(whole_response[30])
                + parseBcd(whole_response[31]) * 100;

        // Record dates are counted back from the device clock in the header, not from the phone's
        // time.
        Calendar now = parseCalendarDateBcd(whole_response, 23);
        mClock = (Calendar) now.clone();

        mStepData = new PedometerFs720Data[day];

        for (int index = 0; index < mStepData.length; index++) {
            // Records follow the 32-byte header at 16 bytes each: record 1 starts at byte 48.
            int offset = 32 + 16 * index;
            // Number of days before the device clock that the record belongs to. Record dates keep
            // the clock's hour and minute.
            int count_down_day = parseBcd(whole_response[offset + 0]) + 100
                    * parseBcd(whole_response[offset + 1]);
            int step = parseBcd(whole_response[offset + 2])
                    + 100 * parseBcd(whole_response[offset + 3])
                    + 10000 * parseBcd(whole_response[offset + 4]);
            int dist = parseBcd(whole_response[offset + 5])
                    + 100 * parseBcd(whole_response[offset + 6])
                    + 10000 * parseBcd(whole_response[offset + 7]);
            // Both calorie fields and the active time are scaled by 100 here; readLongDailyData2
            // scales the last field by 10 instead.
            int total_cal = (parseBcd(whole_response[offset + 8])
                    + 100 * parseBcd(whole_response[offset + 9])
                    + 10000 * parseBcd(whole_response[offset + 10])) * 100;
            int active_cal = (parseBcd(whole_response[offset + 11])
                    + 100 * parseBcd(whole_response[offset + 12])
                    + 10000 * parseBcd(whole_response[offset + 13])) * 100;
            int active_time = (parseBcd(whole_response[offset + 14])
                    + 100 * parseBcd(whole_response[offset + 15])) * 100;

            Calendar datetime = (Calendar) now.clone();
            // Calendar add() normalises, so subtracting from DAY_OF_MONTH rolls back across month
            // and year boundaries.
            datetime.add(Calendar.DAY_OF_MONTH, -count_down_day);

            PedometerFs720Data data = new PedometerFs720Data(datetime,
                    step,
                    dist,
                    active_cal,
                    active_time,
                    total_cal,
                    -1,
                    -1,
                    -1);
            mStepData[index] = data;
        }

        result = mStepData;
        return result;
    }

    /**
     * Read plural days data.
     * Number of data days you want to read is limited in 10 to 91 days.
     * You can read latest N days data if you want.
     * 
     * Variant of readLongDailyData(). The last value of each day is scaled by 10
     * and stored as modint sec; active time is not set.
     * 
     * @param day : This specifies number of data days you want to read.
     *            You can specify from 10 to 91.
     * @return Read back data array.
     *         Array length will be number of specified days.
     * @throws NfcTagException : When read is failed.
     * @throws InvalidArgumentException : When day is out of allowed number.
     * @throws InvalidResponseException : When read data about checksum is wrong.
     * 
     */
    public PedometerFs720Data[] readLongDailyData2(int day)
            throws NfcTagException {
        NfcUtil.log(TAG, "readLongDailyData2");
        
        PedometerFs720Data[] result;

        if (day < 10 || day > 91) {
            throw new InvalidArgumentException();
        }

        byte[] command;
        command = new byte[15];
        // Differs from readLongDailyData only in this command byte, the scale of the last field
        // and which constructor argument receives it.
        command[0] = (byte) 0xC0;
        command[1] = getBcd(day - 1);

        NfcUtil.log(TAG, NfcUtil.toHexString(command));

        int loop_num = (day + 2 + 1 + 11) / 12; // number of 192-byte blocks to read
        byte[] whole_response = new byte[loop_num * 192];

        for (int loop_index = 0; loop_index < loop_num; loop_index++) {
            sendCommand(command);
            byte[] response = receiveResponse();

            NfcUtil.log(TAG, NfcUtil.toHexString(response));

            System.arraycopy(response, 0, whole_response, 192 * loop_index, 192);
        }

        // verify check sum
        if (!verifyCheckSum(whole_response)) {
            throw new InvalidResponseException();
        }
        
        mPedometerId = new byte[5];
        mPedometerId[0] = whole_response[4];
        mPedometerId[1] = whole_response[3];
        mPedometerId[2] = whole_response[2];
        mPedometerId[3] = whole_response[1];
        mPedometerId[4] = whole_response[0];
        NfcUtil.log(TAG, "ID:" + NfcUtil.toHexString(mPedometerId));

        mModeBytes = new byte[8];
        System.arraycopy(whole_response, 5, mModeBytes, 0, 8);
        
        mSex = (int) whole_response[16] & 0xFF;
        mAge = parseBcd(whole_response[17]) + parseBcd(whole_response[18]) * 100;
        mWeight = (parseBcd(whole_response[19])
                + parseBcd(whole_response[20]) * 100) * 100; // g
        mHeight = (parseBcd(whole_response[21])
                + parseBcd(whole_response[22]) * 100) * 10; // mm
        mLowBatteryFlag = (int) whole_response[29] & 0xFF;
        mSoftwareVersion = parseBcd(whole_response[30])
                + parseBcd(whole_response[31]) * 100;
        
        Calendar now = parseCalendarDateBcd(whole_response, 23);
        mClock = (Calendar) now.clone();

        mStepData = new PedometerFs720Data[day];

        for (int index = 0; index < mStepData.length; index++) {
            int offset = 32 + 16 * index;
            int count_down_day = parseBcd(whole_response[offset + 0]) + 100
                    * parseBcd(whole_response[offset + 1]);
            int step = parseBcd(whole_response[offset + 2])
                    + 100 * parseBcd(whole_response[offset + 3])
                    + 10000 * parseBcd(whole_response[offset + 4]);
            int dist = parseBcd(whole_response[offset + 5])
                    + 100 * parseBcd(whole_response[offset + 6])
                    + 10000 * parseBcd(whole_response[offset + 7]);
            int total_cal = (parseBcd(whole_response[offset + 8])
                    + 100 * parseBcd(whole_response[offset + 9])
                    + 10000 * parseBcd(whole_response[offset + 10])) * 100;
            int active_cal = (parseBcd(whole_response[offset + 11])
                    + 100 * parseBcd(whole_response[offset + 12])
                    + 10000 * parseBcd(whole_response[offset + 13])) * 100;
            // Scaled by 10, not 100. It is passed as the last constructor argument while active
            // time stays -1.
            int active_time = (parseBcd(whole_response[offset + 14])
                    + 100 * parseBcd(whole_response[offset + 15])) * 10;
            
            Calendar datetime = (Calendar) now.clone();
            datetime.add(Calendar.DAY_OF_MONTH, -count_down_day);

            PedometerFs720Data data = new PedometerFs720Data(datetime,
                    step,
                    dist,
                    active_cal,
                    -1,
                    total_cal,
                    -1,
                    -1,
                    active_time);
            mStepData[index] = data;
        }

        result = mStepData;
        return result;
    }

    /**
     * Read latest 15 days data with detail.
     * 
     * @return Read back data array.
     *         Array length will be 15 days.
     * @throws NfcTagException : When read is failed.
     * @throws InvalidResponseException : When read data about checksum is wrong.
     * 
     */
    public PedometerData[] readStepData()
            throws NfcTagException {
        NfcUtil.log(TAG, "readStepData");
        
        PedometerData[] result;

        byte[] command;
        command = new byte[15];
        // A single 192-byte reply with its own layout: weight and height at 5..8, clock at 9..13,
        // 15 records of 11 bytes from byte 16, version and battery flag at 188..190.
        command[0] = (byte) 0xA0;
        command[3] = 0x01;
        command[4] = 0x30;
        command[5] = 0x00;
        command[6] = 0x60;
        command[7] = 0x00;
        command[8] = 0x70;
        command[9] = 0x01;

        // Bytes 10..14 carry the phone's current minute, hour, day, month and two-digit year; byte
        // 15 becomes the checksum.
        fillCurrentCalendarDateAsBcd(command, 10);

        sendCommand(command);

        byte[] response = receiveResponse();

        // Besides the checksum matching, byte 15 of the reply must be zero.
        if (response[15] != 0) {
            throw new InvalidResponseException();
        }

        // verify check sum
        if (!verifyCheckSum(response)) {
            throw new InvalidResponseException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = response[4];
        mPedometerId[1] = response[3];
        mPedometerId[2] = response[2];
        mPedometerId[3] = response[1];
        mPedometerId[4] = response[0];

        mWeight = (parseBcd(response[5]) + parseBcd(response[6]) * 100) * 100; // g
        mHeight = (parseBcd(response[7]) + parseBcd(response[8]) * 100) * 10; // mm
        mSoftwareVersion = parseBcd(response[188])
                + parseBcd(response[189]) * 100;
        mLowBatteryFlag = (int) response[190] & 0xFF;

        Calendar datetime = parseCalendarDateBcd(response, 9);
        mClock = (Calendar) datetime.clone();

        mStepData = new PedometerFs720Data[15];
        for (int index = 0; index < mStepData.length; index++) {
            // Record 14 ends at byte 16 + 11 * 14 + 10 = 180, before the trailer at 188.
            int offset = 16 + 11 * index;
            int step = parseBcd(response[offset + 0])
                    + 100 * parseBcd(response[offset + 1])
                    + 10000 * parseBcd(response[offset + 2]);
            int dist = parseBcd(response[offset + 3])
                    + 100 * parseBcd(response[offset + 4])
                    + 10000 * parseBcd(response[offset + 5]);
            int active_cal = (parseBcd(response[offset + 6])
                    + 100 * parseBcd(response[offset + 7])
                    + 10000 * parseBcd(response[offset + 8])) * 100;
            int active_time = (parseBcd(response[offset + 9])
                    + 100 * parseBcd(response[offset + 10])) * 100;

            // Record 0 is dated on the clock's day and each later record one day earlier. The
            // clone keeps the following add() from changing dates already stored.
            Calendar temp = (Calendar) datetime.clone();
            PedometerFs720Data item = new PedometerFs720Data(temp,
                    step,
                    dist,
                    active_cal,
                    active_time,
                    -1,
                    -1,
                    -1,
                    -1);
            mStepData[index] = item;
            datetime.add(Calendar.DAY_OF_MONTH, -1);
        }

        result = mStepData;
        return result;
    }

    /**
     * Read briefly two minutes data.
     * You can specify day in "unit of day".
     * You'll get data of each two minutes at next 24 hours,
     * which start at specified day and time is "00:00:00".
     * 
     * For instance, if you specify 15:30:45 of some day as this method's argument,
     * you will get data of each two minutes from
     * 00:00:00 to 23:59:59 of that day.
     * 
     * @param calendar : This specifies a date you want to read as 2 minutes data
     * @return Read back data array.
     *         Array length will be 720. This length is fixed value.
     * @throws NfcTagException : When read is failed.
     * @throws NoDataException : When there is no data of the specified day.
     * @throws InvalidResponseException : When read data about checksum is wrong.
     * 
     */
    public PedometerFs720Data[] readTwoMinutesData(Calendar calendar)
            throws NfcTagException {
        NfcUtil.log(TAG, "readTwoMinutesData");
        
        PedometerFs720Data[] result;
        
        byte[] command;
        command = new byte[15];
        // Cloned so the caller's Calendar is left unchanged. Only hour, minute and second are
        // cleared, so milliseconds carry over into every slot time.
        Calendar target_date = (Calendar) calendar.clone();
        target_date.set(Calendar.HOUR_OF_DAY, 0);
        target_date.set(Calendar.MINUTE, 0);
        target_date.set(Calendar.SECOND, 0);
        command[0] = (byte) 0xB3;
        // Only day, month and two-digit year are sent, so the time of day in the argument does not
        // change the request.
        fillCalendarDateYMDAsBcd(target_date, command, 1);
        
        NfcUtil.log(TAG, NfcUtil.toHexString(command));
        
        // Eight blocks (1536 bytes) hold the 32-byte header plus 720 two-byte slots ending at byte
        // 1471; 720 slots of 2 minutes cover 24 hours.
        int loop_num = 8;
        byte[] whole_response = new byte[loop_num * 192];

        for (int loop_index = 0; loop_index < loop_num; loop_index++) {
            sendCommand(command);
            byte[] response = receiveResponse();
            
            NfcUtil.log(TAG, NfcUtil.toHexString(response));
            
            System.arraycopy(response, 0, whole_response, 192 * loop_index, 192);
        }
        
        // Detect NoData
        byte[] partial_response = Arrays.copyOf(whole_response, 16);
        byte[] expected_no_data = new byte[] {
                (byte) 0xB3,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xFF
        };

        // Compared before the checksum, so a day without data raises NoDataException rather than
        // InvalidResponseException. Only the first 16 bytes are compared.
        if (Arrays.equals(partial_response, expected_no_data)) {
            throw new NoDataException();
        }
        // verify check sum
        if (!verifyCheckSum(whole_response)) {
            throw new InvalidResponseException();
        }
        
        mPedometerId = new byte[5];
        mPedometerId[0] = whole_response[4];
        mPedometerId[1] = whole_response[3];
        mPedometerId[2] = whole_response[2];
        mPedometerId[3] = whole_response[1];
        mPedometerId[4] = whole_response[0];
        NfcUtil.log(TAG, "ID:" + NfcUtil.toHexString(mPedometerId));

        mModeBytes = new byte[11];
        System.arraycopy(whole_response, 5, mModeBytes, 0, 11);
        
        mSex = (int) whole_response[16] & 0xFF;
        mAge = parseBcd(whole_response[17]) + parseBcd(whole_response[18]) * 100;
        mWeight = (parseBcd(whole_response[19])
                + parseBcd(whole_response[20]) * 100) * 100; // g
        mHeight = (parseBcd(whole_response[21])
                + parseBcd(whole_response[22]) * 100) * 10; // mm
        mLowBatteryFlag = (int) whole_response[29] & 0xFF;
        mSoftwareVersion = parseBcd(whole_response[30])
                + parseBcd(whole_response[31]) * 100;

        Calendar datetime = parseCalendarDateBcd(whole_response, 23);
        mClock = (Calendar) datetime.clone();

        mStepData = new PedometerFs720Data[720];

        for (int index = 0; index < mStepData.length; index++) {
            int offset = 32 + 2 * index;
            int activity = (int) whole_response[offset + 0] & 0xFF;
            int activity_high = (int) whole_response[offset + 1] & 0xFF;
            // Each slot is a little-endian 16-bit word split into its top 7 bits and low 9 bits.
            // Bytes 0x2C 0x05 give 0x052C = 1324, which splits into 2 and 300.
            int activity_amount = (activity_high << 8) + activity;
            int frequency = activity_amount >> 9;
            int modint_sec = activity_amount & 0x01FF;

            Calendar datetime_2mins = (Calendar) target_date.clone();
            // Slot i starts 2 * i minutes after midnight of the target day, so slot 719 starts at
            // 23:58.
            datetime_2mins.add(Calendar.MINUTE, 2 * index);

            PedometerFs720Data item = new PedometerFs720Data(datetime_2mins,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    frequency,
                    modint_sec,
                    -1);
            mStepData[index] = item;
        }
        
        result = mStepData;
        return result;
    }

    /**
     * This method is for setting pedometer's mode.
     * 
     * @param mode : This specifies a mode you want to apply as your pedometer's setting.
     *             You can specify from 10 to 200 as mode, or can specify 0.
     * @throws NfcTagException : When write is failed.
     * @throws InvalidArgumentException
     *             : When specified mode number is out of allowed range.
     * @throws InvalidResponseException : When response data is not as expected.
     * 
     */
    public void setMode(int mode)
            throws NfcTagException {
        NfcUtil.log(TAG, "setMode");
        
        // 0 is accepted even though it is outside 10..200.
        if (mode != 0) {
            if (mode < 10 || mode > 200) {
                throw new InvalidArgumentException();
            }
        }
        byte[] command;
        command = new byte[15];
        command[0] = (byte) (0xCD);
        // Sent as a raw byte, not BCD; 200 becomes 0xC8.
        command[3] = (byte) mode;
        
        sendCommand(command);

        byte[] response = receiveResponse();

        byte[] expected = new byte[16];

        // Success requires the first 16 reply bytes to be zero; no checksum is checked here.
        if (!Arrays.equals(Arrays.copyOf(response, 16), expected)) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Writes day, month (converted to 1-based) and two-digit year as BCD, starting at pos.
     */
    private static void fillCalendarDateYMDAsBcd(Calendar calendar, byte[] buf, int pos) {
        buf[pos + 0] = getBcd(calendar.get(Calendar.DAY_OF_MONTH));
        buf[pos + 1] = getBcd(calendar.get(Calendar.MONTH) + 1);
        buf[pos + 2] = getBcd(calendar.get(Calendar.YEAR) % 100);
    }

    /**
     * Uses the phone's current time in the default time zone; seconds are not sent.
     */
    private static void fillCurrentCalendarDateAsBcd(byte[] buf, int pos) {
        Calendar calendar = Calendar.getInstance();
        buf[pos + 0] = getBcd(calendar.get(Calendar.MINUTE));
        buf[pos + 1] = getBcd(calendar.get(Calendar.HOUR_OF_DAY));
        buf[pos + 2] = getBcd(calendar.get(Calendar.DAY_OF_MONTH));
        buf[pos + 3] = getBcd(calendar.get(Calendar.MONTH) + 1);
        buf[pos + 4] = getBcd(calendar.get(Calendar.YEAR) % 100);
    }

    /**
     * Packs 0..99 as two BCD digits: 45 becomes 0x45. Values outside 0..99 do not give valid BCD.
     */
    private static byte getBcd(int value) {
        return (byte) (((value / 10) << 4) + value % 10);
    }

    /**
     * Inverse of getBcd: 0x45 gives 45. Nibbles above 9 are not rejected, so 0xFF gives 165.
     */
    private static int parseBcd(byte b) {
        return (b & 0xF0) / 16 * 10 + (b & 0xF);
    }

    /**
     * Reads minute, hour, day, month and two-digit year from pos..pos+4 as BCD. Years 00..99 map
     * to 2000..2099, and seconds and milliseconds are zero after clear().
     */
    private static Calendar parseCalendarDateBcd(byte[] buf, int pos) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + PedometerFs720.parseBcd(buf[pos + 4]),
                PedometerFs720.parseBcd(buf[pos + 3]) - 1,
                PedometerFs720.parseBcd(buf[pos + 2]),
                PedometerFs720.parseBcd(buf[pos + 1]),
                PedometerFs720.parseBcd(buf[pos + 0]));
        return calendar;
    }

    @SuppressWarnings("unused")
    private static Calendar parseCalendarDateBin(byte[] buf, int pos) {

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(100 * (((int) buf[pos + 0]) & 0xFF) + (((int) buf[pos + 1]) & 0xFF),
                -1 + (((int) buf[pos + 2]) & 0xFF),
                (((int) buf[pos + 3]) & 0xFF),
                (((int) buf[pos + 4]) & 0xFF),
                (((int) buf[pos + 5]) & 0xFF),
                (((int) buf[pos + 6]) & 0xFF));

        return calendar;
    }

    /**
     * Read pedometer received response.
     * 
     * @return array of nfc data.
     * @throws NfcTagException
     *             : When read is failed.
     * 
     */
    private byte[] receiveResponse()
            throws NfcTagException {
        // Callers copy or index up to byte 191 of the result, so it must hold at least 192 bytes.
        byte[] _data;
        _data = read(12);
        return _data;
    }

    /**
     * This method is sending command to Pedometer-FS720.
     * This method execute write command.
     * 
     * @throws NfcTagException: When write is failed.
     * 
     */
    private void sendCommand(byte[] command)
            throws NfcTagException {

        // Pads to the next multiple of 16 while always leaving a spare byte for the checksum: 15
        // bytes become 16, and 16 would become 32.
        byte[] _command = new byte[(command.length + 16) / 16 * 16];
        System.arraycopy(command, 0, _command, 0, command.length);
        byte check_sum = 0;
        // Sums every byte except the last, modulo 256. The loop indexes command itself, so command
        // must be at least _command.length - 1 bytes long; the 15-byte commands here meet that.
        for (int index = 0; index < _command.length - 1; index++) {
            check_sum = (byte) (check_sum + (int) command[index] & 0xFF);
        }
        _command[_command.length - 1] = check_sum;

        write(_command);
    }

    private static boolean verifyCheckSum(byte[] buf) {
        byte c;
        byte str_check;
        boolean result;
        result = false;
        str_check = 0;

        // The byte sum of all but the last byte, wrapping modulo 256, must equal the last byte. An
        // empty array makes buf[buf.length - 1] throw.
        for (int i = 0; i < buf.length - 1; i++) {
            str_check += buf[i];
        }

        c = buf[buf.length - 1];

        if (str_check == c) {
            result = true;
        }
        else
        {
            result = false;
        }
        
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<PedometerFs720> CREATOR = new PedometerFs720Creator();

    /**
     * Implement Parcelable WriteToParcel.
     * 
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor exactly.
        super.writeToParcel(out, flags);
        // PedometerFs720Data[] mStepData;
        out.writeTypedArray(mStepData, flags);
        // byte[] mPedometerId;
        out.writeByteArray(mPedometerId);
        // int mWeight;
        out.writeInt(mWeight);
        // int mHeight;
        out.writeInt(mHeight);
        // int mSex;
        out.writeInt(mSex);
        // int mAge;
        out.writeInt(mAge);
        // int mLowBatteryFlag;
        out.writeInt(mLowBatteryFlag);
        // int mSoftwareVersion;
        out.writeInt(mSoftwareVersion);
        // byte[] mModeBytes;
        out.writeByteArray(mModeBytes);
        // Calendar mClock;
        if (mClock != null) {
            // A 1/0 marker comes before the clock so that null survives the round trip. Only year
            // through second are written, so milliseconds and time zone are lost, and the reading
            // side rebuilds the clock in its default zone.
            out.writeInt(1);
            out.writeInt(mClock.get(Calendar.YEAR));
            out.writeInt(mClock.get(Calendar.MONTH));
            out.writeInt(mClock.get(Calendar.DAY_OF_MONTH));
            out.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mClock.get(Calendar.MINUTE));
            out.writeInt(mClock.get(Calendar.SECOND));
        }
        else {
            out.writeInt(0);
        }
    }

    /**
     * Implement Parcelable.
     * 
     * @param in
     *            See Parcelable.
     */
    protected PedometerFs720(Parcel in) {
        super(in);
        // PedometerFs720Data[] mStepData;
        mStepData = in.createTypedArray(PedometerFs720Data.CREATOR);
        // byte[] mPedometerId;
        mPedometerId = in.createByteArray();
        // int mWeight;
        mWeight = in.readInt();
        // int mHeight;
        mHeight = in.readInt();
        // int mSex;
        mSex = in.readInt();
        // int mAge;
        mAge = in.readInt();
        // int mLowBatteryFlag;
        mLowBatteryFlag = in.readInt();
        // int mSoftwareVersion;
        mSoftwareVersion = in.readInt();
        // byte[] mModeBytes;
        mModeBytes = in.createByteArray();
        // Calendar mClock;
        int clockIsNull = in.readInt();
        // Any nonzero marker means six clock ints follow.
        if (clockIsNull != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int dayOfMonth = in.readInt();
            int hourOfDay = in.readInt();
            int minute = in.readInt();
            int second = in.readInt();
            mClock = Calendar.getInstance();
            mClock.clear();
            mClock.set(year, month, dayOfMonth, hourOfDay, minute, second);
        }
        else {
            mClock = null;
        }
    }

}
