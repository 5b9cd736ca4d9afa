package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads TLV values out of a parameter list and writes TLVs as {@link TlvParser} reads them: a
 * 2-byte tag, a length of one byte below 0x80 or 0x81 / 0x82 and one / two length bytes, the value.
 * Values: Integer (4 bytes, big-endian), Boolean (1 byte), String and char[] (UTF-8), byte[] (as
 * is), null (empty).
 */
public final class TlvUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private TlvUtil() {
    }

    /**
     * Moves the iterator past the first TLV with that tag and returns its value; with none the
     * iterator is used up and null is returned.
     */
    private static Object find(ParameterId tag, Iterator<?> params) {
        // Consumes elements as it goes, so a later search on the same iterator sees only TLVs
        // after this match; entries that are not Tlv are skipped.
        while (params.hasNext()) {
            Object param = params.next();
            // Tags are compared with ==, so the same ParameterId instance must be used.
            if (param instanceof TlvParser.Tlv && ((TlvParser.Tlv) param).tag == tag) {
                // A matching TLV whose value is null returns null, the same as no match.
                return ((TlvParser.Tlv) param).value;
            }
        }
        return null;
    }

    public static Integer findInt(ParameterId tag, Iterator<?> params) throws MessageCodec.ProtocolException {
        Object value = find(tag, params);
        // A missing value (null) is allowed; only a value of another type is an error.
        if (value != null && !(value instanceof Integer)) {
            throw new MessageCodec.ProtocolException(tag + " is no integer", CodecErrorCode.CAST_INT);
        }
        return (Integer) value;
    }

    public static String findString(ParameterId tag, Iterator<?> params) throws MessageCodec.ProtocolException {
        Object value = find(tag, params);
        if (value != null && !(value instanceof String)) {
            throw new MessageCodec.ProtocolException(tag + " is no string", CodecErrorCode.CAST_UTF8_STRING);
        }
        return (String) value;
    }

    public static byte[] findBytes(ParameterId tag, Iterator<?> params) throws MessageCodec.ProtocolException {
        Object value = find(tag, params);
        if (value != null && !(value instanceof byte[])) {
            throw new MessageCodec.ProtocolException(tag + " is no octet string", CodecErrorCode.CAST_OCTET_STRING);
        }
        return (byte[]) value;
    }

    public static Boolean findBoolean(ParameterId tag, Iterator<?> params) throws MessageCodec.ProtocolException {
        Object value = find(tag, params);
        if (value != null && !(value instanceof Boolean)) {
            throw new MessageCodec.ProtocolException(tag + " is no boolean", CodecErrorCode.CAST_BOOLEAN);
        }
        return (Boolean) value;
    }

    /** A big-endian signed integer of 1 to 4 bytes; null for an empty value. */
    public static Integer decodeInt(byte[] data) throws MessageCodec.ProtocolException {
        if (data.length == 0) {
            return null;
        }
        if (data.length > 4) {
            throw new MessageCodec.ProtocolException("Integer of " + data.length + " bytes",
                    CodecErrorCode.INT_DATA_INVALID_LENGTH);
        }
        // The first byte keeps its sign and later bytes are masked, so {0xFF} gives -1, {0x00,
        // 0xFF} gives 255 and {0x01, 0x02} gives 258.
        int value = data[0];
        for (int i = 1; i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /** UTF-8 text, or IA5 (US-ASCII) text when {@code utf8} is false. */
    public static String decodeString(byte[] data, boolean utf8) {
        // Malformed bytes are replaced, not rejected, as the String constructor does.
        return new String(data, utf8 ? UTF8 : ASCII);
    }

    public static void encodeTlv(int tag, Object value, ByteArrayOutputStream output) throws MessageCodec.EncodingException {
        byte[] data;
        boolean secret = false;
        if (value == null) {
            data = new byte[0];
        } else if (value instanceof Integer) {
            // Always 4 bytes, even for small values: 5 becomes 00 00 00 05.
            data = ByteBuffer.allocate(4).putInt((Integer) value).array();
        } else if (value instanceof Boolean) {
            data = new byte[] { (byte) (((Boolean) value) ? 1 : 0) };
        } else if (value instanceof String) {
            data = ((String) value).getBytes(UTF8);
        } else if (value instanceof char[]) {
            // Encodes without building a String, so the chars never end up in an immutable string.
            ByteBuffer encoded = UTF8.encode(CharBuffer.wrap((char[]) value));
            // The backing array may be longer than the encoded bytes, so only up to limit is
            // copied.
            data = Arrays.copyOf(encoded.array(), encoded.limit());
            // Wipes the encoder's buffer; the copy in data is wiped after writing.
            Arrays.fill(encoded.array(), (byte) 0);
            secret = true;
        } else if (value instanceof byte[]) {
            // Written as is, not copied.
            data = (byte[]) value;
        } else {
            throw new MessageCodec.EncodingException("Unsupported value type " + value.getClass().getName() + " for tag " + tag);
        }
        // Two length bytes hold at most 0xFFFF; checking before any write leaves the output
        // unchanged on failure.
        if (data.length > 0xFFFF) {
            throw new MessageCodec.EncodingException("Value of " + data.length + " bytes for tag " + tag);
        }
        // Only the low 16 bits of the tag are written.
        output.write((tag >> 8) & 0xFF);
        output.write(tag & 0xFF);
        // Worked: 5 bytes give length 05, 200 bytes give 81 C8, 300 bytes give 82 01 2C.
        if (data.length < 0x80) {
            output.write(data.length);
        } else if (data.length <= 0xFF) {
            output.write(0x81);
            output.write(data.length);
        } else {
            output.write(0x82);
            output.write((data.length >> 8) & 0xFF);
            output.write(data.length & 0xFF);
        }
        output.write(data, 0, data.length);
        if (secret) {
            // Only the copy made for char[] is cleared; byte[] values belong to the caller and
            // stay intact.
            Arrays.fill(data, (byte) 0);
        }
    }
}
