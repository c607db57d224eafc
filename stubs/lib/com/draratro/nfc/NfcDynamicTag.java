/*
 * Stand-in for the FeliCa NFC SDK core that the com.draratro.nfc pedometer classes call and that no
 * registry serves: only the members the callers use, written from those callers.
 */
package com.draratro.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Parcel;

import com.draratro.nfc.exception.InvalidArgumentException;
import com.draratro.nfc.exception.InvalidResponseException;
import com.draratro.nfc.exception.NfcTagException;
import com.draratro.nfc.util.NfcUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A FeliCa (NFC-F) tag whose 16-byte blocks are read and written without encryption, through
 * android.nfc.tech.NfcF: Read Without Encryption (0x06) on service 0x000B and Write Without
 * Encryption (0x08) on service 0x0009, blocks numbered from 0.
 */
public class NfcDynamicTag extends NfcTag {

    private static final String TAG = "NfcDynamicTag";
    private static final int BLOCK_SIZE = 16;
    private static final int SERVICE_READ = 0x000B;
    private static final int SERVICE_WRITE = 0x0009;

    public NfcDynamicTag(NfcTag tag) {
        super(tag);
    }

    protected NfcDynamicTag(Parcel in) {
        super(in);
    }

    /**
     * Reads the given number of blocks, starting at block 0.
     *
     * @return blocks * 16 bytes
     */
    public byte[] read(int blocks) throws NfcTagException {
        if (blocks <= 0 || blocks > 0xff) {
            throw new InvalidArgumentException("Cannot read " + blocks + " blocks");
        }
        byte[] response = transceive(command(0x06, SERVICE_READ, blocks, null));
        // code, IDm (8), status 1, status 2, block count, block data
        if (response.length < 13 + blocks * BLOCK_SIZE || response[1] != 0x07) {
            throw new InvalidResponseException("Unexpected read response: " + NfcUtil.toHexString(response));
        }
        checkStatus(response);
        byte[] data = new byte[blocks * BLOCK_SIZE];
        System.arraycopy(response, 13, data, 0, data.length);
        return data;
    }

    /**
     * Writes the data, a whole number of 16-byte blocks, starting at block 0.
     */
    public void write(byte[] data) throws NfcTagException {
        if (data == null || data.length == 0 || data.length % BLOCK_SIZE != 0) {
            throw new InvalidArgumentException("Data must be whole 16-byte blocks");
        }
        byte[] response = transceive(command(0x08, SERVICE_WRITE, data.length / BLOCK_SIZE, data));
        if (response.length < 12 || response[1] != 0x09) {
            throw new InvalidResponseException("Unexpected write response: " + NfcUtil.toHexString(response));
        }
        checkStatus(response);
    }

    private byte[] command(int code, int service, int blocks, byte[] data) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0); // length, filled in below
        cmd.write(code);
        byte[] idm = getId();
        cmd.write(idm, 0, idm.length);
        cmd.write(1); // one service
        cmd.write(service & 0xff);
        cmd.write((service >> 8) & 0xff);
        cmd.write(blocks);
        for (int i = 0; i < blocks; i++) {
            // two-byte block list element: service index 0, block number
            cmd.write(0x80);
            cmd.write(i);
        }
        if (data != null) {
            cmd.write(data, 0, data.length);
        }
        byte[] bytes = cmd.toByteArray();
        bytes[0] = (byte) bytes.length;
        return bytes;
    }

    private static void checkStatus(byte[] response) throws NfcTagException {
        if (response[10] != 0 || response[11] != 0) {
            throw new InvalidResponseException(String.format("FeliCa status %02X %02X", response[10], response[11]));
        }
    }

    private byte[] transceive(byte[] command) throws NfcTagException {
        Tag tag = getTag();
        NfcF nfcF = tag != null ? NfcF.get(tag) : null;
        if (nfcF == null) {
            throw new NfcTagException("Not a FeliCa tag");
        }
        NfcUtil.log(TAG, "> " + NfcUtil.toHexString(command));
        try {
            if (!nfcF.isConnected()) {
                nfcF.connect();
            }
            byte[] response = nfcF.transceive(command);
            NfcUtil.log(TAG, "< " + NfcUtil.toHexString(response));
            if (response == null) {
                throw new InvalidResponseException("No response");
            }
            return response;
        } catch (IOException e) {
            throw new NfcTagException("FeliCa transfer failed: " + e, e);
        }
    }
}
