package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a flat TLV block. Each entry has a 2-byte tag and a length that is either one byte or
 * long-form.
 */
public final class TlvParser {

    /**
     * Static and mutable, so parse calls running at the same time on different threads corrupt
     * each other's positions. It is used only in error messages.
     */
    private static int position = 0;

    public static List<Tlv> parse(byte[] data, int payloadLength) throws MessageCodec.ProtocolException {
        // The position is reset for each parse, so reported positions count from the start of this
        // payload.
        position = 0;
        List<Tlv> tlvs = new ArrayList<Tlv>();
        // Reading stops at payloadLength even when data is longer.
        InputStream in = new ByteArrayInputStream(data, 0, payloadLength);

        parseTlvs(in, tlvs);
        return tlvs;
    }

    private static void parseTlvs(InputStream in, List<Tlv> tlvs) throws MessageCodec.ProtocolException {
        while (true) {
            // Check for EOF.
            try {
                // For a ByteArrayInputStream, available() is the exact number of bytes left, so
                // this is a reliable end test.
                if (in.available() <= 0) {
                    break;
                }
            } catch (IOException e) {
                throw new MessageCodec.ProtocolException("IOException, when reading first byte of TLV block."
                    , CodecErrorCode.IO_TLV_FIRSTBLOCK, e);
            }

            // Read the identifier.
            int identifier = readByte(in);

            // 0x00 and 0xFF are never the first byte of a tag. Each such byte is skipped on its
            // own.
            if (identifier == 0xff || identifier == 0x00) {
                // Padding bytes are skipped.
                continue;
            }

            byte[] tagBytes = new byte[]{(byte) identifier, (byte) readByte(in)};

            int length = readByte(in); // length

            // Long form: the low 7 bits give how many length bytes follow. For example 0x82 0x01
            // 0x00 gives 256.
            if (length >= 0x80) {
                int numberOfBytes = length & 0x7f;
                if (numberOfBytes == 0) { // Don't allow length coding of 0.
                    throw new MessageCodec.ProtocolException("Invalid length byte detected (long format): " + numberOfBytes + ".",
                        CodecErrorCode.TLV_INVALID_LENGTH);
                }
                length = 0;
                while (numberOfBytes > 0) {
                    int nextByte = readByte(in);
                    // Five or more length bytes can overflow int into a negative value. A negative
                    // length skips the value read below.
                    length = length << 8 | nextByte;
                    --numberOfBytes;
                }
            }

            // length can not be bigger than 0xFFFF
            if (length > 0xFFFF) {
                throw new MessageCodec.ProtocolException("Message size is more than 65535",
                    CodecErrorCode.TLV_INVALID_LENGTH);
            }

            byte[] data = new byte[0];

            if (length > 0) {
                // The value is read before the tag is looked up, so unknown tags are skipped in
                // full and parsing stays aligned.
                data = readValue(in, length);
            }

            Object value = data;

            // The tag is read as unsigned big-endian from its two bytes, so for example 0x01 0x02
            // becomes 258.
            ParameterId tag = ParameterId.fromCode(new BigInteger(1, tagBytes).intValue());
            // Unknown tags are ignored.
            if (tag == null) {
                continue;
            }
            switch (tag.getValueType()) {
                case INTEGER:
                    value = TlvUtil.decodeInt(data);
                    break;
                case BOOLEAN:
                    // A boolean must be exactly one byte. Any non-zero value counts as true.
                    if (data.length != 1) {
                        throw new MessageCodec.ProtocolException("Encoding of a boolean value is too long/short: " + data.length,
                            CodecErrorCode.TLV_BOOLEAN_LENGTH);
                    }
                    value = data[0] != 0;
                    break;
                case IA5STRING:
                    value = TlvUtil.decodeString(data, false);
                    break;
                case UTF8STRING:
                    value = TlvUtil.decodeString(data, true);
                    break;
                case OCTETSTRING: // fall through
                default:
                    value = data;
                    break;
            }

            tlvs.add(new Tlv(tag, value));
        }

    }

    // Returns one byte.
    private static int readByte(InputStream in) throws MessageCodec.ProtocolException {
        int res = 0;
        try {
            res = in.read();
        } catch (IOException e) {
            throw new MessageCodec.ProtocolException("IOException, when reading a byte. Position=" + position,
                CodecErrorCode.IO_TLV, e);
        }
        if (res == -1) {
            throw new MessageCodec.ProtocolException("Unexpected EndOfFile, when reading a byte. Position=" + position, CodecErrorCode.EOF_TLV);
        }
        position++;
        return res & 0xFF;
    }

    /**
     * Readers of a ByteArrayInputStream never get fewer bytes than the stream holds, but a short
     * buffer makes readFully wait out the timeout before it fails.
     */
    private static byte[] readValue(InputStream in, int length) throws MessageCodec.ProtocolException {
        DataInputStream dis = new DataInputStream(in);

        byte[] data = null;
        try {
            data = MessageCodec.readBytes(length, dis, MessageCodec.timeout, MessageCodec.pollInterval);
        } catch (IOException e) {
            throw new MessageCodec.ProtocolException("IOException, when reading value. Position=" + position,
                CodecErrorCode.IO_TLV_VALUE, e);
        }
        position += length;
        return data;
    }

    /**
     * A single TLV entry: its tag and its decoded value.
     */
    public static final class Tlv {
        public ParameterId tag;
        public Object value;

        public Tlv(ParameterId tag, Object value) {
            this.tag = tag;
            this.value = value;
        }

        /**
         * @param a an integer written as 2 bytes.
         * @param b an integer written as 2 bytes.
         *
         * @return An array which looks like:
         * [ a_byte_0, a_byte_1, b_byte_0, b_byte_1 ] => [ a >> 8, a, b >> 8, b ]
         */
        public static byte[] encodePair(int a, int b) {
            byte[] encoded = new byte[4];
            // The casts keep only the low 16 bits of each value, in big-endian order.
            encoded[0] = (byte) (a >> 8);
            encoded[1] = (byte) (a);
            encoded[2] = (byte) (b >> 8);
            encoded[3] = (byte) (b);
            return encoded;
        }

        /**
         * Parses the capabilities response of the firmware.
         *
         * @param rawBytesCapabilities The payload of the TLV::CAPABILTIES
         *
         * @return A structure mapping versions to supported compressions
         */
        public static Map<Integer, List<Integer>> parseCapabilities(byte[] rawBytesCapabilities)
                throws MessageCodec.ProtocolException {

            if (rawBytesCapabilities == null) {
                throw new IllegalArgumentException("Parameter 'rawBytesCapabilities' must not be null");
            }

            int length = rawBytesCapabilities.length;
            if (length == 0) {
                return new HashMap<Integer, List<Integer>>();
            }
            // Each record is 4 bytes: a 2-byte version ID followed by a 2-byte algorithm ID, both
            // unsigned big-endian.
            if (length % 4 != 0) {
                throw new MessageCodec.ProtocolException("Invalid length of capabilities: " + length,
                    CodecErrorCode.LENGTH_CAPABILITIES);
            }
            Map<Integer, List<Integer>> capabilities = new HashMap<Integer, List<Integer>>();

            for (int i = 0; i + 4 <= length; i += 4) {
                int versionId = (rawBytesCapabilities[i] & 0xff) << 8 | (rawBytesCapabilities[i + 1] & 0xff);
                int algId = (rawBytesCapabilities[i + 2] & 0xff) << 8 | (rawBytesCapabilities[i + 3] & 0xff);
                List<Integer> algIds = capabilities.get(versionId);

                // An algorithm listed twice for the same version is stored once, keeping the order
                // in which they first appeared.
                if (algIds != null) {
                    if (!algIds.contains(algId)) {
                        algIds.add(algId);
                    }

                } else {
                    algIds = new ArrayList<Integer>();
                    algIds.add(algId);
                    capabilities.put(versionId, algIds);

                }

            }

            return capabilities;
        }

        /**
         * Does the intersection of two lists of supported compressions
         *
         * @param protocolVersion          The protocol version to decide which lists to intersect
         * @param ourAlgos                 The list of algorithms we can support
         * @param capabilitiesOfFirmware The list the firmware can support for this version
         *
         * @return The hightest common algorithm, -1 if the version is not listed,
         *         or -2 if nothing is common
         */
        public static int findHighestCommon(int protocolVersion, List<Integer> ourAlgos,
                                            Map<Integer, List<Integer>> capabilitiesOfFirmware) {
            List<Integer> algorithms = capabilitiesOfFirmware.get(protocolVersion);
            if (algorithms == null) {
                return -1;
            }

            // It stays at -2 when nothing is shared. The result can also be -1 if one of our
            // algorithms is itself negative.
            int max = -2;
            // now intersect with the lists of our supported compressed message algorithm
            for (Integer i : ourAlgos) {
                if (algorithms.contains(i)) {
                    if (max < i) {
                        max = i;
                    }
                }
            }

            return max;
        }
    }
}
