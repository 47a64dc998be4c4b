// Stands in for ST's NFC library: the records of one NDEF message, parsed from or built into its bytes.
package com.cyvaren.nfc.configurator.stproprietary;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

public class stnfcndefhandler {

    private static final int FLAG_ME = 0x40;
    private static final int FLAG_SR = 0x10;
    private static final int FLAG_IL = 0x08;

    private static class Record {
        int header;
        byte[] type;
        byte[] id;
        byte[] payload;
        int size;
    }

    private final List<Record> records = new ArrayList<>();
    private byte[] message = new byte[0];

    public stnfcndefhandler() {
    }

    public stnfcndefhandler(byte[] message) {
        parse(message);
    }

    /**
     * A record past the end of the bytes throws ArrayIndexOutOfBoundsException.
     */
    private void parse(byte[] message) {
        this.message = message;
        records.clear();
        int i = 0;
        while (i < message.length) {
            Record record = new Record();
            int start = i;
            record.header = message[i++] & 0xFF;
            int typeLength = message[i++] & 0xFF;
            int payloadLength;
            if ((record.header & FLAG_SR) != 0) {
                payloadLength = message[i++] & 0xFF;
            } else {
                payloadLength = ((message[i] & 0xFF) << 24) | ((message[i + 1] & 0xFF) << 16) | ((message[i + 2] & 0xFF) << 8) | (message[i + 3] & 0xFF);
                i += 4;
            }
            int idLength = ((record.header & FLAG_IL) != 0) ? message[i++] & 0xFF : 0;
            record.type = copy(message, i, typeLength);
            i += typeLength;
            record.id = copy(message, i, idLength);
            i += idLength;
            record.payload = copy(message, i, payloadLength);
            i += payloadLength;
            record.size = i - start;
            records.add(record);
            if ((record.header & FLAG_ME) != 0) {
                break;
            }
        }
    }

    private static byte[] copy(byte[] source, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(source, offset, bytes, 0, length);
        return bytes;
    }

    /**
     * The message as bytes, as parsed or as built by setNdefLovato.
     */
    byte[] getMessage() {
        return message;
    }

    /**
     * Only one message is held, so the message index is not used.
     */
    public int getRecordNb(int message) {
        return records.size();
    }

    public tnf gettnf(int record) {
        return tnf.values()[records.get(record).header & 0x07];
    }

    public byte[] gettype(int record) {
        return records.get(record).type;
    }

    public byte[] getpayload(int record) {
        return records.get(record).payload;
    }

    public boolean isashortrecord(int record) {
        return (records.get(record).header & FLAG_SR) != 0;
    }

    public boolean isIDpresent(int record) {
        return (records.get(record).header & FLAG_IL) != 0;
    }

    public int gettypelength(int record) {
        return records.get(record).type.length;
    }

    public int getIDlength(int record) {
        return records.get(record).id.length;
    }

    /**
     * The whole record in bytes: header, lengths, type, id and payload.
     */
    public int getRecordSize(int record) {
        return records.get(record).size;
    }

    /**
     * Builds the message the app writes: an external-type record with the text, then the
     * application record of the package.
     */
    public void setNdefLovato(String text, String packageName) {
        NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "cyvaren.com:m24srconfigurator".getBytes(), "data_id".getBytes(), text.getBytes());
        NdefRecord applicationRecord = NdefRecord.createApplicationRecord(packageName);
        parse(new NdefMessage(new NdefRecord[]{textRecord, applicationRecord}).toByteArray());
    }
}
