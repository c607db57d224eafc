package standin.nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Stands in for a FeliCa step counter of the FS-720 kind (IDm 00 10 01 10 01 11 ...) held to the
 * phone, behind the NFC service's tag binder (INfcTag) that android.nfc.tech.NfcF talks to: it
 * answers Write Without Encryption of a 16-byte command block and Read Without Encryption of its
 * 12-block reply. The read-steps command (0xA0) fills the reply with the device's id, its clock
 * and one daily step count per day, today first, in BCD, with a byte-sum checksum at the end.
 */
public class FelicaPedometer implements INfcTag {

    public static final byte[] IDM = {0x00, 0x10, 0x01, 0x10, 0x01, 0x11, 0x22, 0x33};

    private static final int NFC_F = 4;

    private final int[] dailySteps;
    private final byte[] reply = new byte[192];

    /** @param dailySteps the step counts of today, yesterday, ... (up to 15 days) */
    public FelicaPedometer(int... dailySteps) {
        this.dailySteps = dailySteps;
    }

    /** The tag the NFC service hands in when this device is held to the phone. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByteArray("systemcode", new byte[] {(byte) 0x88, (byte) 0xB4});
        extras.putByteArray("pmm", new byte[8]);
        Tag tag = new Tag(IDM, new int[] {NFC_F}, new Bundle[] {extras}, 1, 1L, this);
        // Robolectric's connect() only sets a flag and never reaches the service, which would
        // mark the tag connected to NfcF as transceive() expects
        tag.setConnectedTechnology(NFC_F);
        return tag;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
        // length, code, IDm (8), services, service code (2), block count, block list, data
        int code = frame[1];
        int blocks = frame[13] & 0xff;
        byte[] answer;
        if (code == 0x08) {
            byte[] command = Arrays.copyOfRange(frame, 14 + 2 * blocks, frame.length);
            answer = header(0x09, 12, command.length == 16 && checksumOk(command) && execute(command) ? 0 : 1);
        } else if (code == 0x06) {
            answer = Arrays.copyOf(header(0x07, 13 + 16 * blocks, 0), 13 + 16 * blocks);
            answer[12] = (byte) blocks;
            System.arraycopy(reply, 0, answer, 13, Math.min(16 * blocks, reply.length));
        } else {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    private boolean execute(byte[] command) {
        if ((command[0] & 0xff) != 0xA0) {
            return false;
        }
        Arrays.fill(reply, (byte) 0);
        for (int i = 0; i < 5; i++) {
            reply[i] = IDM[7 - i];
        }
        reply[5] = bcd(700 % 100); // 70.0 kg in 100 g
        reply[6] = bcd(700 / 100);
        reply[7] = bcd(1750 % 100); // 175.0 cm in mm / 10
        reply[8] = bcd(1750 / 100);
        Calendar now = Calendar.getInstance();
        reply[9] = bcd(now.get(Calendar.MINUTE));
        reply[10] = bcd(now.get(Calendar.HOUR_OF_DAY));
        reply[11] = bcd(now.get(Calendar.DAY_OF_MONTH));
        reply[12] = bcd(now.get(Calendar.MONTH) + 1);
        reply[13] = bcd(now.get(Calendar.YEAR) % 100);
        for (int day = 0; day < dailySteps.length && day < 15; day++) {
            int offset = 16 + 11 * day;
            reply[offset] = bcd(dailySteps[day] % 100);
            reply[offset + 1] = bcd(dailySteps[day] / 100 % 100);
            reply[offset + 2] = bcd(dailySteps[day] / 10000 % 100);
        }
        reply[188] = bcd(1);
        byte sum = 0;
        for (int i = 0; i < reply.length - 1; i++) {
            sum += reply[i];
        }
        reply[191] = sum;
        return true;
    }

    private static boolean checksumOk(byte[] block) {
        byte sum = 0;
        for (int i = 0; i < block.length - 1; i++) {
            sum += block[i];
        }
        return sum == block[block.length - 1];
    }

    private static byte[] header(int code, int length, int status) {
        byte[] answer = new byte[length];
        answer[0] = (byte) length;
        answer[1] = (byte) code;
        System.arraycopy(IDM, 0, answer, 2, 8);
        answer[10] = (byte) status;
        return answer;
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    @Override public int connect(int handle, int tech) { return 0; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return new int[] {NFC_F}; }
    @Override public boolean isNdef(int handle) { return false; }
    @Override public boolean isPresent(int handle) { return true; }
    @Override public NdefMessage ndefRead(int handle) { return null; }
    @Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
    @Override public int ndefMakeReadOnly(int handle) { return -1; }
    @Override public boolean ndefIsWritable(int handle) { return false; }
    @Override public int formatNdef(int handle, byte[] key) { return -1; }
    @Override public Tag rediscover(int handle) { return tag(); }
    @Override public int setTimeout(int technology, int timeout) { return 0; }
    @Override public int getTimeout(int technology) { return 1000; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 255; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}
