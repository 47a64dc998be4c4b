package com.cyvaren.nfc.configurator.sam;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers: preferences, page text encoding, files, and the codec of the device's NFC
 * parameter buffer, where every number is stored big-endian.
 */
public class Utils {

    public static String getPreference(Context context, String key, String defValue) {
        // Values are stored as strings only.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setPreference(Context context, String key, String value) {
        // apply writes to disk in the background, but a read made right after already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Decodes one part of an http://APP/... link, which the page builds with encodeURIComponent.
     */
    public static String decode(String value) throws UnsupportedEncodingException {
        // URLDecoder turns '+' into a space. encodeURIComponent sends '+' as "%2B" and a space as
        // "%20", so nothing is lost.
        return URLDecoder.decode(value, "UTF-8");
    }

    /**
     * Escapes a text for a single-quoted string of a javascript: url. The url is percent-decoded
     * before the script runs, so '%' is sent as "%25".
     */
    public static String jsEncode(String value) {
        if (value == null) {
            return "";
        }

        // Backslashes are escaped first so that the backslashes added by the later replaces are
        // not doubled. Example: "50%" gives "50%25".
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("%", "%25");
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copyToFile(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the stream into dst, creating its folders. The stream is left open.
     */
    public static void copyToFile(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored. A missing folder then shows up as
            // FileNotFoundException on the next line.
            parent.mkdirs();
        }

        // An existing dst is overwritten.
        OutputStream out = new FileOutputStream(dst);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Reads the stream as UTF-8 lines and closes it.
     */
    public static List<String> readTextFile(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            // readLine strips line ends. A last line without a newline is still returned.
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }

        return lines;
    }

    public static void writeToFile(String path, String content) throws IOException {
        // An existing file is overwritten.
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * The whole file is held in memory before encoding.
     */
    public static String convertFileToBase64(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }

        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean isPhone(Context context) {
        // 600dp smallest width is the usual tablet threshold; a 411dp screen counts as a phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * A value already as long as length, or longer, is returned unchanged, not cut. Example: ("7",
     * 3, '0') gives "007".
     */
    public static String padLeft(String value, int length, char pad) {
        StringBuilder result = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            result.append(pad);
        }

        return result.append(value).toString();
    }

    /**
     * "192.168.1.2" gives 0xC0A80102.
     */
    public static long ip2long(String ip) {
        long result = 0;
        for (String part : ip.trim().split("\\.")) {
            // Each part is masked to 8 bits, so "256" becomes 0. The count of parts is not
            // checked: "1.2" gives 0x0102. A non-numeric part throws NumberFormatException.
            result = (result << 8) | (Long.parseLong(part) & 0xFF);
        }

        return result;
    }

    public static String long2ip(long value) {
        // Only the low 32 bits are used.
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }

    /**
     * Bytes a parameter takes in the NFC parameter buffer: UI 2, or 1 when its maximum fits in a
     * byte; SI 2; UL and SL 4; strings their declared length.
     */
    public static int getNfcParameterLength(String formato, short lunghezza, long valoreMax) {
        // formato must not be null, since a switch on a null string throws.
        switch (formato) {
            case "UI":
                // A maximum of 255 gives 1 byte and 256 gives 2; a negative maximum also gives 1.
                return (valoreMax <= 0xFF) ? 1 : 2;
            case "SI":
                return 2;
            case "UL":
            case "SL":
                return 4;
            default:
                return lunghezza;
        }
    }

    /**
     * Reads a big-endian number; SI and SL are signed, e.g. 0xFF 0xFE as SI gives -2.
     */
    public static long getData(byte[] buf, int position, int length, String formato) {
        long value = convertToLong(position, buf, length);
        if (formato.equals("SI") || formato.equals("SL")) {
            // The shift moves the top stored byte into the sign bit, and the arithmetic shift back
            // extends it. For 2 bytes the shift is 48. length must be 1 to 8.
            int shift = 64 - 8 * length;
            value = (value << shift) >> shift;
        }

        return value;
    }

    /**
     * Decodes a string parameter with the device encoding, without its trailing spaces and NULs.
     */
    public static String getStrData(byte[] buf, int position, int length, String formato, String tipo, Charset encoding) {
        int end = position + length;
        // Only trailing spaces and NULs go; leading ones stay. An all-blank field gives "".
        while (end > position && (buf[end - 1] == ' ' || buf[end - 1] == 0)) {
            end--;
        }

        return new String(buf, position, end - position, encoding);
    }

    /**
     * Big-endian two's complement, e.g. -2 in 2 bytes gives 0xFF 0xFE.
     */
    public static byte[] fromULToBytes(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Only the low length bytes are kept, e.g. 0x1234 in 1 byte gives 0x34. length must be
            // 0 to 8.
            result[i] = (byte) (value >> (8 * (length - 1 - i)));
        }

        return result;
    }

    /**
     * Encodes the string in exactly length bytes, padded with padChar and cut when longer. Gives
     * null for a null value or one that the encoding can't map.
     */
    public static byte[] fromStringToBytes(String value, int length, int padChar, Charset encoding) {
        // canEncode checks the whole string, not just the part that fits.
        if (value == null || !encoding.newEncoder().canEncode(value)) {
            return null;
        }

        // The cut counts bytes, not characters, so it can split a multi-byte character.
        byte[] bytes = value.getBytes(encoding);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Only the low byte of padChar is used.
            result[i] = (i < bytes.length) ? bytes[i] : (byte) padChar;
        }

        return result;
    }

    /**
     * Unsigned big-endian number of length bytes from offset.
     */
    public static long convertToLong(int offset, byte[] buf, int length) {
        long value = 0;
        // buf must hold offset + length bytes. With more than 8 bytes only the last 8 remain.
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (buf[i] & 0xFF);
        }

        return value;
    }
}
