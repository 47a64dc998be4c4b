// Stands in for ST's NFC library: an NFC Forum Type 4 tag (an M24SR) read and written over IsoDep.
package com.cyvaren.nfc.configurator.stproprietary;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;

public class NFCTag {

    private static final byte[] SELECT_NDEF_APPLICATION = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00};
    private static final int CC_FILE_ID = 0xE103;
    private static final int CC_FILE_LENGTH = 15;
    private static final int READ_PASSWORD = 0x01;
    private static final int WRITE_PASSWORD = 0x02;
    private static final int SW_OK = 0x9000;
    private static final int SW_SECURITY_NOT_SATISFIED = 0x6982;

    /**
     * The CC file: the reply limits and the NDEF File Control TLV.
     */
    public static class CCFile {
        private final int maxLe;
        private final int maxLc;
        private final int ndefFileId;
        private final int readAccess;

        private CCFile(byte[] cc) {
            maxLe = ((cc[3] & 0xFF) << 8) | (cc[4] & 0xFF);
            maxLc = ((cc[5] & 0xFF) << 8) | (cc[6] & 0xFF);
            ndefFileId = ((cc[9] & 0xFF) << 8) | (cc[10] & 0xFF);
            readAccess = cc[13] & 0xFF;
        }

        /**
         * The tag has one NDEF file, so the block id is not used.
         */
        public boolean isNDEFLOCKRead(int blockId) {
            return readAccess != 0x00;
        }
    }

    public static class TagError {
        private boolean passwordError;

        public boolean isPasswordError() {
            return passwordError;
        }
    }

    public static class TagHandler {
        private final TagError error = new TagError();

        public TagError getError() {
            return error;
        }
    }

    /**
     * A reply other than 9000.
     */
    private static class StatusException extends IOException {
        private final int status;

        StatusException(int status) {
            super(String.format("Tag status %04X", status));
            this.status = status;
        }
    }

    private final Tag tag;
    private final TagHandler tagHandler = new TagHandler();
    private IsoDep isoDep;
    private CCFile ccFile;
    private stnfcndefhandler ndefHandler;
    private NDEFSimplifiedMessageHandler ndefSimplifiedHandler;

    public NFCTag(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }

    public int getCurrentValideTLVBlokID() {
        return 0;
    }

    public stnfcndefhandler getNDEFHandler(int blockId) {
        return ndefHandler;
    }

    public NDEFSimplifiedMessageHandler getNDEFSimplifiedHandler(int blockId) {
        return ndefSimplifiedHandler;
    }

    public CCFile getCCHandler() {
        return ccFile;
    }

    public TagHandler getSTTagHandler() {
        return tagHandler;
    }

    /**
     * Reads the CC file and, unless it is read-locked, the NDEF message. False when canceled or
     * when the tag does not answer.
     */
    public boolean readTagType4A(boolean canceled) {
        if (canceled) {
            return false;
        }
        tagHandler.error.passwordError = false;
        ndefHandler = null;
        ndefSimplifiedHandler = null;
        try {
            open();
            if (!ccFile.isNDEFLOCKRead(0)) {
                readNdefFile();
            }
            return true;
        } catch (IOException e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            return false;
        } finally {
            close();
        }
    }

    /**
     * Reads the read-locked NDEF message with the read password: 1 when read.
     */
    public int readLockedNDEFFile(String password) {
        tagHandler.error.passwordError = false;
        try {
            open();
            verify(READ_PASSWORD, password);
            readNdefFile();
            return 1;
        } catch (StatusException e) {
            tagHandler.error.passwordError = (e.status & 0xFFF0) == 0x63C0;
            Log.e("cyvaren.nfc", e.getMessage(), e);
            return 0;
        } catch (IOException e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            return 0;
        } finally {
            close();
        }
    }

    /**
     * Writes the bytes at this offset of the NDEF message, that is after its 2-byte length.
     */
    public stndefwritestatus updateNDEFMessage(byte[] bytes, int offset) {
        try {
            open();
            updateBinary(2 + offset, bytes);
            return stndefwritestatus.WRITE_STATUS_OK;
        } catch (IOException e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            return writeStatus(e);
        } finally {
            close();
        }
    }

    public stndefwritestatus writeNDEFMessage(NDEFSimplifiedMessage message) {
        return writeMessage(message, null);
    }

    public stndefwritestatus writeLockedNDEFMessage(NDEFSimplifiedMessage message, String password) {
        return writeMessage(message, password);
    }

    /**
     * Writes the whole message: its length set to 0 first, then the message, then its length.
     */
    private stndefwritestatus writeMessage(NDEFSimplifiedMessage message, String password) {
        stnfcndefhandler handler = new stnfcndefhandler();
        message.updateSTNDEFMessage(handler);
        byte[] bytes = handler.getMessage();
        try {
            open();
            if (password != null) {
                verify(WRITE_PASSWORD, password);
            }
            updateBinary(0, new byte[]{0, 0});
            updateBinary(2, bytes);
            updateBinary(0, new byte[]{(byte) (bytes.length >> 8), (byte) bytes.length});
            return stndefwritestatus.WRITE_STATUS_OK;
        } catch (IOException e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            return writeStatus(e);
        } finally {
            close();
        }
    }

    private static stndefwritestatus writeStatus(IOException e) {
        if (!(e instanceof StatusException)) {
            return stndefwritestatus.WRITE_STATUS_ERR_TAG_LOST;
        }
        int status = ((StatusException) e).status;
        if (status == SW_SECURITY_NOT_SATISFIED || (status & 0xFFF0) == 0x63C0) {
            return stndefwritestatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED;
        }
        return stndefwritestatus.WRITE_STATUS_ERR_IO;
    }

    /**
     * Connects, selects the NDEF application, reads the CC file and selects the NDEF file.
     */
    private void open() throws IOException {
        ccFile = null;
        isoDep = IsoDep.get(tag);
        isoDep.connect();
        send(SELECT_NDEF_APPLICATION);
        selectFile(CC_FILE_ID);
        ccFile = new CCFile(readBinary(0, CC_FILE_LENGTH));
        selectFile(ccFile.ndefFileId);
    }

    private void close() {
        try {
            if (isoDep != null) {
                isoDep.close();
            }
        } catch (IOException e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }
        isoDep = null;
    }

    private void readNdefFile() throws IOException {
        byte[] length = readBinary(0, 2);
        byte[] message = readBinary(2, ((length[0] & 0xFF) << 8) | (length[1] & 0xFF));
        ndefHandler = new stnfcndefhandler(message);
        ndefSimplifiedHandler = new NDEFSimplifiedMessageHandler(ndefHandler);
    }

    private void selectFile(int fileId) throws IOException {
        send(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) (fileId >> 8), (byte) fileId});
    }

    /**
     * Reads in chunks of at most the CC's MLe (the CC file itself in one).
     */
    private byte[] readBinary(int offset, int length) throws IOException {
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int chunk = (ccFile == null) ? length - done : Math.min(length - done, ccFile.maxLe);
            int position = offset + done;
            byte[] reply = send(new byte[]{0x00, (byte) 0xB0, (byte) (position >> 8), (byte) position, (byte) chunk});
            System.arraycopy(reply, 0, data, done, chunk);
            done += chunk;
        }
        return data;
    }

    /**
     * Writes in chunks of at most the CC's MLc.
     */
    private void updateBinary(int offset, byte[] data) throws IOException {
        int done = 0;
        while (done < data.length) {
            int chunk = Math.min(data.length - done, ccFile.maxLc);
            int position = offset + done;
            byte[] apdu = new byte[5 + chunk];
            apdu[1] = (byte) 0xD6;
            apdu[2] = (byte) (position >> 8);
            apdu[3] = (byte) position;
            apdu[4] = (byte) chunk;
            System.arraycopy(data, done, apdu, 5, chunk);
            send(apdu);
            done += chunk;
        }
    }

    /**
     * Presents a 128-bit password, given as 32 hex digits.
     */
    private void verify(int passwordId, String password) throws IOException {
        byte[] apdu = new byte[5 + 16];
        apdu[1] = 0x20;
        apdu[3] = (byte) passwordId;
        apdu[4] = 0x10;
        for (int i = 0; i < password.length() && i < 32; i++) {
            apdu[5 + i / 2] |= (byte) ((Character.digit(password.charAt(i), 16) & 0x0F) << ((i % 2 == 0) ? 4 : 0));
        }
        send(apdu);
    }

    /**
     * Sends one APDU and gives the reply's data without its status word.
     */
    private byte[] send(byte[] apdu) throws IOException {
        byte[] reply = isoDep.transceive(apdu);
        int status = ((reply[reply.length - 2] & 0xFF) << 8) | (reply[reply.length - 1] & 0xFF);
        if (status != SW_OK) {
            throw new StatusException(status);
        }
        byte[] data = new byte[reply.length - 2];
        System.arraycopy(reply, 0, data, 0, data.length);
        return data;
    }
}
