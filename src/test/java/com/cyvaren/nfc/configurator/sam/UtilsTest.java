/*
 * Unit tests of the Utils codec behind the parameter buffer and the web page. They cover the byte
 * lengths chosen per format, big-endian packing and signed or unsigned unpacking, and windows-1252
 * strings padded with spaces. They also cover IP strings to longs and back, the escaping of
 * javascript strings and the URL decoding of link values. Robolectric runs them without any
 * activity.
 */
package com.cyvaren.nfc.configurator.sam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final Charset CP1252 = Charset.forName("windows-1252");

    // writes a value as UIThreadHandler.updateNfcParameterBuf does and reads it back as doReadParameters does
    private static long roundTrip(byte[] buf, int position, String formato, long valoreMax, long value) {
        int length = Utils.getNfcParameterLength(formato, (short) 0, valoreMax);
        System.arraycopy(Utils.fromULToBytes(value, length), 0, buf, position, length);
        return Utils.getData(buf, position, length, formato);
    }

    @Test
    public void parameterBufferCodecRoundTripsEveryFormat() {
        // UI takes one byte up to a maximum of 255 and two bytes from 256. SI takes two bytes and
        // UL and SL four for a maximum of 10, and STR takes the given length of 8.
        assertEquals(1, Utils.getNfcParameterLength("UI", (short) 0, 255));
        assertEquals(2, Utils.getNfcParameterLength("UI", (short) 0, 256));
        assertEquals(2, Utils.getNfcParameterLength("SI", (short) 0, 10));
        assertEquals(4, Utils.getNfcParameterLength("UL", (short) 0, 10));
        assertEquals(4, Utils.getNfcParameterLength("SL", (short) 0, 10));
        assertEquals(8, Utils.getNfcParameterLength("STR", (short) 8, 0));

        // The values share one 32-byte buffer at adjacent offsets (0, 1-2, 3-6, 7-8 and 9-12). The
        // final read at offset 0 shows that the later writes left it intact.
        byte[] buf = new byte[32];
        assertEquals(200, roundTrip(buf, 0, "UI", 255, 200));
        assertEquals(40000, roundTrip(buf, 1, "UI", 65535, 40000));
        assertEquals(0xC0A80102L, roundTrip(buf, 3, "UL", 0xFFFFFFFFL, Utils.ip2long("192.168.1.2")));
        assertEquals("192.168.1.2", Utils.long2ip(Utils.getData(buf, 3, 4, "UL")));
        // -2 as SI is stored in two's complement, big-endian, as FF FE, and is read back signed.
        assertEquals(-2, roundTrip(buf, 7, "SI", 100, -2));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, new byte[]{buf[7], buf[8]});
        assertEquals(-100000, roundTrip(buf, 9, "SL", 100000, -100000));
        assertEquals(200, Utils.getData(buf, 0, 1, "UI"));

        // è is 0xE8 in windows-1252, and spaces fill the rest up to 8 bytes. A longer text is cut,
        // so abc in 2 gives ab. A character outside the charset, or null, gives null.
        byte[] str = Utils.fromStringToBytes("Caffè", 8, 32, CP1252);
        assertArrayEquals(new byte[]{'C', 'a', 'f', 'f', (byte) 0xE8, ' ', ' ', ' '}, str);
        System.arraycopy(str, 0, buf, 13, 8);
        assertEquals("Caffè", Utils.getStrData(buf, 13, 8, "STR", "STR", CP1252));
        assertArrayEquals(new byte[]{'a', 'b'}, Utils.fromStringToBytes("abc", 2, 32, CP1252));
        assertNull(Utils.fromStringToBytes("Ж", 4, 32, CP1252));
        assertNull(Utils.fromStringToBytes(null, 4, 32, CP1252));

        // PR: status byte, then the password in bytes 1..2
        byte[] protectBuf = {0x03, 0x04, (byte) 0xD2};
        // Two bytes are read big-endian from index 1, past the status byte: 0x04D2 is 1234.
        assertEquals(1234, Utils.convertToLong(1, protectBuf, 2));
        assertArrayEquals(new byte[]{0x04, (byte) 0xD2}, Utils.fromULToBytes(1234, 2));
        assertEquals("0000012", Utils.padLeft("12", 7, '0'));
    }

    @Test
    public void pageTextsSurviveJsEncodeAndDecode() throws Exception {
        String text = "It's \"a\", 50% \\ ok\nè";
        // jsEncode puts a backslash before quotes, backslash and newline, turns percent into %25
        // and keeps è. null gives an empty string. decode reads %C3%A8 as UTF-8 è and %2B as a
        // plus sign.
        assertEquals("It\\'s \\\"a\\\", 50%25 \\\\ ok\\nè", Utils.jsEncode(text));
        assertEquals("", Utils.jsEncode(null));
        assertEquals("Caffè, l'%/+", Utils.decode("Caff%C3%A8%2C%20l'%25%2F%2B"));
    }
}
