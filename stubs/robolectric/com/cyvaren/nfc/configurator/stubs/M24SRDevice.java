// Stands in for an M24SR dual-interface EEPROM: the NFC tag of a device, with its CC and NDEF files and passwords.
package com.cyvaren.nfc.configurator.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the APDUs of an NFC Forum Type 4 tag: SELECT of the NDEF application and of the CC
 * (E103) and NDEF (0001) files, READ BINARY, UPDATE BINARY and VERIFY of the read (01) and write
 * (02) passwords. A VERIFY holds until the connection is closed. Tests list ShadowM24SRIsoDep in
 * their shadows to reach it.
 */
public class M24SRDevice {

    public static final int NDEF_FILE_SIZE = 512;
    private static final byte[] NDEF_APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final int CC_FILE_ID = 0xE103;
    private static final int NDEF_FILE_ID = 0x0001;
    private static final Map<String, M24SRDevice> devices = new HashMap<>();
    private static int lastId = 0;

    /**
     * One UPDATE BINARY: the offset is counted in the NDEF message, after its 2-byte length (the
     * length itself is at -2).
     */
    public static class Write {
        public final int offset;
        public final byte[] data;

        Write(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }
    }

    private final byte[] id;
    private final Tag tag;
    private final byte[] ndefFile = new byte[NDEF_FILE_SIZE];
    private final List<Write> writes = new ArrayList<>();
    private byte[] readPassword;
    private byte[] writePassword;
    private boolean inField = true;
    private boolean applicationSelected;
    private int selectedFile;
    private boolean readGranted;
    private boolean writeGranted;

    public M24SRDevice(byte[] ndefMessage) {
        lastId++;
        id = new byte[]{0x02, (byte) 0x84, 0x00, 0x00, 0x00, (byte) (lastId >> 8), (byte) lastId};
        tag = Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, lastId);
        devices.put(Arrays.toString(id), this);
        setNdefMessage(ndefMessage);
    }

    static M24SRDevice of(Tag tag) {
        return devices.get(Arrays.toString(tag.getId()));
    }

    public Tag tag() {
        return tag;
    }

    /**
     * The intent of a tap of this tag.
     */
    public Intent tapIntent() {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        return intent;
    }

    /**
     * Locks reading of the NDEF file with this password (32 hex digits); null unlocks it.
     */
    public void setReadPassword(String password) {
        readPassword = (password == null) ? null : hexToBytes(password);
    }

    /**
     * Locks writing of the NDEF file with this password (32 hex digits); null unlocks it.
     */
    public void setWritePassword(String password) {
        writePassword = (password == null) ? null : hexToBytes(password);
    }

    public void removeFromField() {
        inField = false;
        endSession();
    }

    public void putInField() {
        inField = true;
    }

    public boolean isInField() {
        return inField;
    }

    /**
     * Replaces the NDEF message, as the device's microcontroller does; not listed in getWrites.
     */
    public void setNdefMessage(byte[] ndefMessage) {
        Arrays.fill(ndefFile, (byte) 0);
        ndefFile[0] = (byte) (ndefMessage.length >> 8);
        ndefFile[1] = (byte) ndefMessage.length;
        System.arraycopy(ndefMessage, 0, ndefFile, 2, ndefMessage.length);
    }

    public byte[] getNdefMessage() {
        int length = ((ndefFile[0] & 0xFF) << 8) | (ndefFile[1] & 0xFF);
        return Arrays.copyOfRange(ndefFile, 2, 2 + length);
    }

    /**
     * Every UPDATE BINARY of the NDEF file, in order.
     */
    public List<Write> getWrites() {
        return writes;
    }

    void connect() throws IOException {
        if (!inField) {
            throw new IOException("Tag was lost.");
        }
        endSession();
    }

    void close() {
        endSession();
    }

    private void endSession() {
        applicationSelected = false;
        selectedFile = 0;
        readGranted = false;
        writeGranted = false;
    }

    byte[] transceive(byte[] apdu) throws IOException {
        if (!inField) {
            throw new IOException("Tag was lost.");
        }
        int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return select(apdu);
            case 0xB0:
                return readBinary(p1p2, (apdu[4] == 0) ? 256 : apdu[4] & 0xFF);
            case 0xD6:
                return updateBinary(p1p2, Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
            case 0x20:
                return verify(apdu[3], Arrays.copyOfRange(apdu, 5, apdu.length));
            default:
                return status(0x6D00);
        }
    }

    private byte[] select(byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        if (apdu[2] == 0x04) {
            applicationSelected = Arrays.equals(data, NDEF_APPLICATION);
            selectedFile = 0;
            return status(applicationSelected ? 0x9000 : 0x6A82);
        }
        int fileId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (!applicationSelected || (fileId != CC_FILE_ID && fileId != NDEF_FILE_ID)) {
            return status(0x6A82);
        }
        selectedFile = fileId;
        return status(0x9000);
    }

    private byte[] ccFile() {
        return new byte[]{0x00, 0x0F, 0x20, 0x00, (byte) 0xF6, 0x00, (byte) 0xF6, 0x04, 0x06,
                (byte) (NDEF_FILE_ID >> 8), (byte) NDEF_FILE_ID, (byte) (NDEF_FILE_SIZE >> 8), (byte) NDEF_FILE_SIZE,
                (byte) ((readPassword == null) ? 0x00 : 0x80), (byte) ((writePassword == null) ? 0x00 : 0x80)};
    }

    private byte[] readBinary(int offset, int length) {
        byte[] file;
        if (selectedFile == CC_FILE_ID) {
            file = ccFile();
        } else if (selectedFile == NDEF_FILE_ID) {
            if (readPassword != null && !readGranted) {
                return status(0x6982);
            }
            file = ndefFile;
        } else {
            return status(0x6986);
        }
        if (offset + length > file.length) {
            return status(0x6A86);
        }
        byte[] reply = Arrays.copyOfRange(file, offset, offset + length + 2);
        reply[length] = (byte) 0x90;
        reply[length + 1] = 0x00;
        return reply;
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (selectedFile == CC_FILE_ID || (selectedFile == NDEF_FILE_ID && writePassword != null && !writeGranted)) {
            return status(0x6982);
        }
        if (selectedFile != NDEF_FILE_ID) {
            return status(0x6986);
        }
        if (offset + data.length > ndefFile.length) {
            return status(0x6A86);
        }
        System.arraycopy(data, 0, ndefFile, offset, data.length);
        writes.add(new Write(offset - 2, data));
        return status(0x9000);
    }

    private byte[] verify(int passwordId, byte[] password) {
        if (selectedFile != NDEF_FILE_ID) {
            return status(0x6986);
        }
        if (passwordId == 0x01) {
            readGranted = readPassword == null || Arrays.equals(password, readPassword);
            return status(readGranted ? 0x9000 : 0x63C2);
        }
        if (passwordId == 0x02) {
            writeGranted = writePassword == null || Arrays.equals(password, writePassword);
            return status(writeGranted ? 0x9000 : 0x63C2);
        }
        return status(0x6A86);
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
