/*
 * Encodes values with TlvUtil.encodeTlv into one stream and reads them back with TlvParser and
 * TlvUtil's find helpers. The first test covers each supported value type, null included. The
 * second checks how the header size changes at the boundaries between length forms.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** What TlvUtil writes, TlvParser reads back. */
public class TlvUtilTest {

    /**
     * Multiples of 7 taken as bytes, so long arrays wrap and a shifted position would show up.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @Test
    public void everyValueTypeReadsBackThroughTheParser() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TlvUtil.encodeTlv(ParameterId.RETRY_COUNTER.getCode(), -2, out);
        TlvUtil.encodeTlv(ParameterId.TIMEOUT_VALUE.getCode(), 70000, out);
        TlvUtil.encodeTlv(ParameterId.SHORT_OTP.getCode(), Boolean.TRUE, out);
        TlvUtil.encodeTlv(ParameterId.USER_ID.getCode(), "J\u00fcrgen", out);
        TlvUtil.encodeTlv(ParameterId.LOCALE.getCode(), "de", out);
        TlvUtil.encodeTlv(ParameterId.ACTIVATION_CODE.getCode(), "AB12".toCharArray(), out);
        TlvUtil.encodeTlv(ParameterId.HASH_PIN.getCode(), bytes(32), out);
        TlvUtil.encodeTlv(ParameterId.DISPLAY_MESSAGE.getCode(), null, out);
        byte[] encoded = out.toByteArray();

        // All finds below share one iterator in encoding order; as the final check shows, a find
        // consumes the entries it passes.
        Iterator<TlvParser.Tlv> params = TlvParser.parse(encoded, encoded.length).iterator();
        assertEquals(Integer.valueOf(-2), TlvUtil.findInt(ParameterId.RETRY_COUNTER, params));
        assertEquals(Integer.valueOf(70000), TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, params));
        assertEquals(Boolean.TRUE, TlvUtil.findBoolean(ParameterId.SHORT_OTP, params));
        assertEquals("J\u00fcrgen", TlvUtil.findString(ParameterId.USER_ID, params));
        assertEquals("de", TlvUtil.findString(ParameterId.LOCALE, params));
        // The char array is written as text and read back as a String.
        assertEquals("AB12", TlvUtil.findString(ParameterId.ACTIVATION_CODE, params));
        assertArrayEquals(bytes(32), TlvUtil.findBytes(ParameterId.HASH_PIN, params));
        // A null value reads back as the empty string.
        assertEquals("", TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, params));
        // a tag that is not there: null, the iterator is used up
        assertNull(TlvUtil.findInt(ParameterId.RETRY_COUNTER, params));
    }

    @Test
    public void shortAndLongLengthFormsReadBack() throws Exception {
        // Headers grow by one byte when the length passes 0x7F and again when it passes 0xFF: 3
        // bytes for 127, 4 for 128 and 255, 5 for 256 and 65535.
        int[] lengths = { 0x7F, 0x80, 0xFF, 0x100, 0xFFFF };
        int[] headers = { 3, 4, 4, 5, 5 };
        for (int i = 0; i < lengths.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TlvUtil.encodeTlv(ParameterId.CERTIFICATE.getCode(), bytes(lengths[i]), out);
            byte[] encoded = out.toByteArray();
            // For example, 0x80 gives 128 content bytes plus a 4-byte header, 132 bytes in all.
            assertEquals(headers[i] + lengths[i], encoded.length);

            List<TlvParser.Tlv> params = TlvParser.parse(encoded, encoded.length);
            assertEquals(1, params.size());
            assertArrayEquals(bytes(lengths[i]), TlvUtil.findBytes(ParameterId.CERTIFICATE, params.iterator()));
        }
    }
}
