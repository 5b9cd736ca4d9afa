package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.List;

/**
 * Static codec for framed messages: a 16-byte header, an optional 256-byte encrypted session key,
 * the TLV data block and an optional 16-byte MAC.
 */
public class MessageCodec {
    /**
     * Milliseconds that readFully keeps retrying after end of stream before it gives up; shared
     * with TlvParser through package access.
     */
    static int timeout = 10000;
    /**
     * Milliseconds to sleep between retries in readFully; each sleep is subtracted from the
     * remaining timeout.
     */
    static int pollInterval = 500;

    /**
     * Versions accepted both when parsing and when writing a header; a code outside this list
     * fails with WRONG_VERSION.
     */
    private static List<ProtocolVersion> supportedVersions =
        Arrays.asList(ProtocolVersion.Version_1, ProtocolVersion.Version_2);

    /**
     * Length passed to the crypto counter: 16 header bytes plus the data length, plus 256 if a
     * session key follows, plus 16 if a MAC follows. Example: 40 data bytes with a MAC gives 16 +
     * 40 + 16 = 72.
     */
    private static int frameLength(Header header) {
        int frameLength = 16 + header.getDataLength();
        if (header.hasSessionKey()) {
            frameLength += 256;
        }
        if (header.getAuthMode() == AuthMode.MAC) {
            frameLength += 16;
        }
        return frameLength;
    }

    /**
     * Drains what the stream reports as available so the rest of an unwanted message is consumed,
     * and returns it behind a copy of the 16 raw header bytes.
     */
    private static byte[] readRemainingData(Header header, InputStream inputStream) throws ProtocolException {
        try {
            // available() may report fewer bytes than the message still holds, so only the bytes
            // already buffered are consumed.
            final int available = inputStream.available();
            final byte[] output = new byte[16 + available];
            System.arraycopy(header.getRawHeader(), 0, output, 0, 16);
            return readFully(output, 16, available, inputStream, timeout, pollInterval);
        } catch (EOFException e) {
            throw new ProtocolException("Unexpected EndOfFile, when determining the remaining " +
                "data length state.", CodecErrorCode.EOF_SETUP_TRANSFERDATA, e, (byte) 0);
        } catch (IOException e) {
            throw new ProtocolException("IOException, when determining the remaining data " +
                "length state.", CodecErrorCode.IO_SETUP_TRANSFERDATA, e, (byte) 0);
        }
    }

    /**
     * Parses a header and returns it.
     *
     * @param message Raw message bytes starting with the header.
     *
     * @return The parsed header.
     *
     * @throws ProtocolException Thrown when there was problem parsing the header.
     */
    public static Header parse(byte[] message) throws ProtocolException {
        // A null array is rejected here, because wrapping it in a ByteArrayInputStream would throw
        // a NullPointerException instead.
        if (message == null) {
            throw new ProtocolException("Passed byte array is null.", CodecErrorCode.INVALID_PARAMETER);
        }
        return parseStream(new ByteArrayInputStream(message));
    }

    /**
     * Parses a header and returns it.
     *
     * @param inputStream Stream of a message starting with the header.
     *
     * @return The parsed header.
     *
     * @throws ProtocolException Thrown when there was problem parsing the header.
     */
    private static Header parseStream(InputStream inputStream) throws ProtocolException {
        if (inputStream == null) {
            throw new ProtocolException("Passed input stream is null.",
                CodecErrorCode.INPUTSTREAM_IS_NULL);
        }

        Header header;
        // The first byte is the version. An unknown code gives null from fromCode, which
        // contains() rejects the same way as an unsupported version.
        int version = readUnsignedByte(inputStream);
        ProtocolVersion protocolVersion = ProtocolVersion.fromCode(version);
        if (supportedVersions.contains(protocolVersion)) {
            header = Header.parseHeader(inputStream, protocolVersion);
        } else {
            // The version name is only added when the code maps to an enum constant, so an unknown
            // code reports its number alone.
            throw new ProtocolException("Invalid protocol version number detected: " + version + "; " +
                ((protocolVersion != null) ? protocolVersion.name() : ""), CodecErrorCode.WRONG_VERSION);
        }
        return header;
    }

    /**
     * Main decode entry point. It decodes the content of a message.
     *
     * @param message               Message containing a 16-byte header and the encrypted or
     *                              unencrypted TLVs.
     * @param cryptoHolder Callback for crypto operations.
     *
     * @return Parsed message of class ProtocolMessage.
     *
     * @throws ProtocolException Thrown when there was problem parsing the message.
     */
    public static ProtocolMessage decode(byte[] message, CryptoHolder cryptoHolder) throws ProtocolException, DuplicateMessageException {
        // A null array is rejected here for the same reason as in parse.
        if (message == null) {
            throw new ProtocolException("Passed byte array is null.", CodecErrorCode.INVALID_PARAMETER);
        }
        return decodeStream(new ByteArrayInputStream(message), cryptoHolder);
    }

    /**
     * Main decode entry point. It decodes the content of a message.
     *
     * @param inputStream           Message containing a 16-byte header and the encrypted or
     *                              unencrypted TLVs.
     * @param cryptoHolder Callback for crypto operations.
     *
     * @return Parsed message of class ProtocolMessage.
     *
     * @throws ProtocolException Thrown when there was problem parsing the message.
     */

    private static ProtocolMessage decodeStream(InputStream inputStream, CryptoHolder cryptoHolder) throws ProtocolException, DuplicateMessageException {

        if (inputStream == null) {
            throw new ProtocolException("Passed input stream is null.", CodecErrorCode.INPUTSTREAM_IS_NULL);
        }

        if (cryptoHolder == null) {
            throw new ProtocolException("Passed cryptoGuardCallback is null.",
                CodecErrorCode.CRYPTOGUARD_NOT_INITIALIZED);
        }

        // Kept outside the try so that the finally block can close whatever instance getCrypto
        // returned, even when parsing fails first.
        CryptoGuard crypto = null;
        try {
            Header header = parseStream(inputStream);
            ProtocolMessage message = new ProtocolMessage(header);
            // The returned value is not used.
            message.getVersion();

            crypto = cryptoHolder.getCrypto();

            // Return early if the message is not addressed to the origin of the crypto instance.
            if (crypto.getOwnOrigin() != header.getDestination().getCode()) {
                // Consume the remaining data of the stream.
                readRemainingData(header, inputStream);
                // A message meant for a different receiver is returned with only its header set.
                // Its counter is not checked and its payload is neither decrypted nor verified.
                return message;
            }

            // Check sequence number to avoid replay attacks
            if (header.getCommandCode() != MessageType.RESET.getCode()) {
                // RESET commands skip the counter check, so a reset is accepted whatever sequence
                // number it carries.
                try {
                    // checkCounter is given the full frame length from frameLength, so it must
                    // match what the sender used when it advanced its own counter.
                    if (!crypto.checkCounter(header.getSequenceNumber(), frameLength(header), header.getSource().getCode())) {
                        // DuplicateMessageException is checked and declared by decode and decodeStream.
                        throw new DuplicateMessageException("Duplicate message", header);
                    }
                } catch (InvalidAlgorithmParameterException e) {
                    // This ProtocolException keeps the InvalidAlgorithmParameterException as its
                    // cause.
                    throw new ProtocolException("Invalid counter=" + header.getSequenceNumber(), CodecErrorCode.INVALID_COUNTER, e, (byte) 0);
                }
            }

            /*
            Packet content:
            [    header    ] optional: [ encrypted session key] [ data block] [optional signature]
            Encryption: >>----------------------------------------->> for confidential payload.
            Signature:  >>-----------------------------------------> for payload and signature
             */

            // step 1: read the encrypted session key (if included)
            // A session key block is read but never used. A message with this flag always fails
            // after its 256 bytes are consumed.
            if (header.hasSessionKey()) {
                // read session key
                message.encryptedSessionKey = readEncryptedSessionKey(inputStream);
                // The returned code is not used, and the exception below is built with no error
                // code.
                CodecErrorCode.MISSING_SESSIONKEY_DECRYPTOR.getCode();
                ProtocolException missingDecryptor = new ProtocolException("Cannot decrypt session key, because " +
                    "decryptor is missing.");
                ProtocolException.ignore();
                throw missingDecryptor;
            }

            // Step 2
            // decryption boundary for confidential payload
            if (header.isEncrypted()) {
                // The decryption context is set up before any data is read. The data itself is
                // decrypted only after the MAC check has passed.
                try {
                    crypto.startDecryption(
                        header.getSource().getCode(),
                        header.getSequenceNumber());
                } catch (InvalidAlgorithmParameterException e) {
                    // This path and the next one keep the crypto state in the message but do not
                    // attach the caught exception as the cause.
                    throw new ProtocolException("Invalid counter=" + header.getSequenceNumber() +
                        ". Internal state was: " + crypto, CodecErrorCode.INVALID_COUNTER, (byte) 0);
                } catch (GeneralSecurityException e) {
                    throw new ProtocolException("GeneralSecurityException: " + e.getMessage() + ". Internal state was: " + crypto,
                        CodecErrorCode.GENERAL_SECURITY_EXCEPTION, (byte) 0);
                }
            }

            byte[] rawTlvs;
            try {

                // Reads exactly the data length from the header. A zero length reads nothing and
                // yields an empty array.
                byte[] data = readDataPart(header.getDataLength(), inputStream);

                // boundary for MAC payload and signature
                if (header.getAuthMode() == AuthMode.MAC) {
                    // The MAC is read right after the data block, matching the frame layout shown
                    // above.
                    byte[] receivedMac = readSignature(inputStream);
                    crypto.beginMac();
                    // The MAC covers the raw 16-byte header followed by the data bytes as they
                    // arrived, still encrypted, which is the order encode builds them in.
                    crypto.updateMac(header.getRawHeader(), header.getRawHeader().length);
                    crypto.updateMac(data, data.length);

                    // readBytes either returns the full 16 bytes or throws, so this null check
                    // does not change the result.
                    if (receivedMac == null) {
                        throw new ProtocolException("MAC is missing.",
                            CodecErrorCode.MISSING_SIGNATURE, (byte) 0);
                    }

                    byte[] ourMac = crypto.finishMac();
                    // Arrays.equals also returns false when the two lengths differ, so a MAC of
                    // the wrong size is rejected as wrong.
                    if (!Arrays.equals(ourMac, receivedMac)) {
                        throw new ProtocolException("Wrong MAC.",
                            CodecErrorCode.INVALID_MAC_SIGNATURE, (byte) 0);
                    }
                }

                try {
                    if (header.isEncrypted()) {
                        // The data is decrypted in place, overwriting the received bytes with
                        // plaintext before it is parsed.
                        crypto.decrypt(data, data);
                    }

                    // Only the declared data length is parsed, even if decryption leaves the
                    // buffer the same size.
                    message.setParams(TlvParser.parse(data, header.getDataLength()));
                } catch (GeneralSecurityException e) {
                    ProtocolException d = new ProtocolException("Error decrypting tlv.",
                        CodecErrorCode.INVALID_DECRYPTED_CONTENT, (byte) 0);
                    // The cause is attached with initCause because the constructor used here does
                    // not take a cause.
                    d.initCause(e);
                    throw d;
                }
            } catch (ProtocolException e) {
                // The exception is rethrown unchanged; ignore() has no effect.
                ProtocolException.ignore();
                throw e;
            }

            // Version 2 counters also advance on receive, by the same frame length that was passed
            // to checkCounter. This cast requires crypto to be an AesCryptoGuard.
            if (header.getVersion() == ProtocolVersion.Version_2) {
                try {
                    // Advance our counter to match the sender counter
                    ((AesCryptoGuard) crypto).advanceExpectedCounter(frameLength(header), header.getSource().getCode());
                } catch (InvalidAlgorithmParameterException e) {
                    throw new ProtocolException("cannot update receive counter", CodecErrorCode.INVALID_COUNTER, e, (byte) 0);
                }
            }
            return message;
        } finally {
            if (crypto != null) {
                try {
                    // An IllegalStateException from close is swallowed so that it cannot replace
                    // the result or an exception already in flight.
                    crypto.close();
                } catch (IllegalStateException ise) {
                    // ignored
                }
            }
        }
    }

    /**
     * Helper method to read a single byte.
     *
     * @param inputStream The stream we are reading with.
     * @return A head byte.
     * @throws ProtocolException The stream reached its end.
     */
    private static int readUnsignedByte(InputStream inputStream) throws ProtocolException {
        int result = 0;
        try {
            result = inputStream.read();
        } catch (IOException e) {
            throw new ProtocolException( "IOException, when reading a byte.",
                CodecErrorCode.PARSE_IOEXCEPTION, e);
        }
        if (result == -1) {
            throw new ProtocolException( "Unexpected EndOfFile, when reading a byte.",
                CodecErrorCode.UNEXPECTED_EOF);
        }
        // read() already returns 0..255 or -1, and -1 is handled above, so the mask does not
        // change the value.
        return result & 0xFF;
    }

    private static byte[] readEncryptedSessionKey(InputStream inputStream) throws ProtocolException {

        try {
            // The session key block has a fixed size of 256 bytes, the same size writeHeader
            // requires for DEVICE_HELLO.
            return readBytes(256, inputStream, timeout, pollInterval);
        } catch (IOException e) {
            throw new ProtocolException("IOException, when reading the encrypted session key.",
                CodecErrorCode.IO_SESSIONKEY, e, (byte) 0);
        }
    }

    /**
     * Fills buffer[offset, offset+length). The same buffer is returned.
     */
    static byte[] readFully(byte[] buffer,
                            int offset,
                            int length,
                            InputStream inputStream,
                            int timeout,
                            int pollInterval)
            throws IOException, ProtocolException {
        // Fails before any byte is read when the target range does not fit in the buffer.
        if (buffer.length < offset + length) {
            throw new ProtocolException("Buffer for data is too small.", CodecErrorCode.BUFFER_TOO_SMALL);
        }
        DataInputStream dis = new DataInputStream(inputStream);
        int totalRead = 0;
        while (totalRead < length) {
            // At end of stream this sleeps and retries instead of failing at once. It fails only
            // when the timeout drops below zero: with 10000 ms and 500 ms steps that happens after
            // 21 empty reads.
            int read = dis.read(buffer, offset, length - totalRead);
            if (read == -1) {
                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, but the loop keeps polling until the data
                    // arrives or the timeout runs out.
                    Thread.currentThread().interrupt();
                }
                // Only reads that return -1 use up the timeout. Reads that return data do not
                // count against it.
                timeout -= pollInterval;
            } else {
                totalRead += read;
                offset += read;
            }
            if (timeout < 0) {
                throw new ProtocolException( "Timeout when reading amount of data.",
                    CodecErrorCode.TIMEOUT);
            }
        }

        return buffer;
    }

    static byte[] readBytes(int amount,
                            InputStream inputStream,
                            int timeout,
                            int pollInterval)
            throws IOException, ProtocolException {
        // Reads exactly amount bytes into a new array, or throws.
        return readFully(new byte[amount], 0, amount, inputStream, timeout, pollInterval);
    }

    private static byte[] readDataPart(int dataLength, InputStream inputStream) throws ProtocolException {
        // Returns early for empty data.
        if (dataLength == 0) {
            return new byte[0];
        }
        try {
            return readBytes(dataLength, inputStream, timeout, pollInterval);
        } catch (IOException e) {
            throw new ProtocolException("IOException, when reading the data part.",
                CodecErrorCode.IO_DATAPART, e);
        }
    }

    /**
     * Reads the 16-byte MAC.
     */
    private static byte[] readSignature(InputStream inputStream) throws ProtocolException {
        try {
            return readBytes(16, inputStream, timeout, pollInterval);
        } catch (IOException e) {
            throw new ProtocolException("IOException, when reading the signature.",
                CodecErrorCode.IO_SIGNATURE, e);
        }
    }

    /**
     * Main encode entry point. It encodes (header & TLVs) into a byte array.
     *
     * @param message               The message of class ProtocolMessage to be encoded.
     * @param cryptoHolder Callback for crypto operations.
     *
     * @return Encoded message.
     *
     * @throws EncodingException Thrown when there was encoding problem.
     */
    @SuppressWarnings("ConstantConditions")
    public static byte[] encode(ProtocolMessage message, CryptoHolder cryptoHolder) throws EncodingException {
        ByteArrayOutputStream packetBuilder = new ByteArrayOutputStream();
        // Becomes 1 when the message requests a MAC. The MAC is then computed over everything
        // written before it.
        int authMode = (message.getAuthMode() == AuthMode.MAC) ? 1 : 0;
        boolean encrypted = message.isEncrypted();
        message.getVersion();

        // getCrypto is called before the try, so the finally block that closes crypto does not
        // cover a failure at this point.
        CryptoGuard crypto = cryptoHolder.getCrypto();

        try {
            byte[] tlvs = encodeTlvs(message.getParams());

            int dataLength = tlvs.length;
            Header header = message.getHeader();
            // Written directly after the header when it is present. writeHeader demands it for
            // DEVICE_HELLO.
            byte[] encryptedSessionKey = message.encryptedSessionKey;

            byte[] encodedHeader =
                writeHeader(
                    header.getVersion(),
                    (header.getAuthMode() == AuthMode.MAC),
                    header.isEncrypted(),
                    header.getDirection(),
                    header.getCommandCode(),
                    header.getDestination(),
                    header.getSource(),
                    header.getCommandStatus(),
                    crypto,
                    dataLength,
                    encryptedSessionKey);
            // Writing to a ByteArrayOutputStream with an offset and length cannot throw, so this
            // write needs no IOException handling.
            packetBuilder.write(encodedHeader, 0, encodedHeader.length);

            if (encryptedSessionKey != null) {
                try {
                    packetBuilder.write(encryptedSessionKey);
                } catch (IOException e) {
                    CodecErrorCode.WRITE_SESSIONKEY.getCode();
                    throw new EncodingException("IOException, when writing the encrypted session key.", e);
                }
            }

            // With no TLVs the data block is left out and encryption is not started.
            if (dataLength > 0) {
                if (encrypted) {
                    crypto.startEncryption(message.getDestination().getCode());
                    // The result is written back into the same array. Only the returned length is
                    // copied out, so that length must not exceed the array size.
                    int encryptedLength =
                        crypto.runCipher(
                            tlvs,
                            tlvs.length,
                            tlvs);
                    packetBuilder.write(tlvs, 0, encryptedLength);
                } else {
                    packetBuilder.write(tlvs, 0, tlvs.length);
                }
            }

            if (authMode != 0) {
                byte[] packetContent;

                // The MAC covers every byte written so far: the header, the optional session key
                // and the data as sent.
                crypto.beginMac();
                packetContent = packetBuilder.toByteArray();
                crypto.updateMac(packetContent, packetContent.length);

                byte[] signatureData = crypto.finishMac();

                try {
                    packetBuilder.write(signatureData);
                } catch (IOException e) {
                    CodecErrorCode.WRITE_SIGNATURE.getCode();
                    throw new EncodingException("IOException, when writing signature data.", e);
                }
            }

            // Advance out counter to match the counter for
            // the receiver.
            // This is the full packet size, including the MAC. For version 2 it must match
            // frameLength() on the receiving side.
            long frameLength = packetBuilder.size();
            try {
                if (header.getVersion() == ProtocolVersion.Version_2) {
                    // Advance our counter to match the sender counter
                    ((AesCryptoGuard) crypto).advanceSentCounter(frameLength, header.getDestination().getCode());
                }
            } catch (InvalidAlgorithmParameterException e) {
                CodecErrorCode.INVALID_COUNTER.getCode();
                throw new EncodingException("cannot update send counter", e);
            }

            return packetBuilder.toByteArray();
        } catch (GeneralSecurityException e) {
            CodecErrorCode.WRITE_DATAPART.getCode();
            throw new EncodingException("Invalid key", e);
        } finally {
            // The guard is closed even when encoding fails part way.
            if (crypto != null) {
                crypto.close();
            }
        }
    }

    /**
     * Writes the header into a byte array.
     */
    private static byte[] writeHeader(
                                      ProtocolVersion protocolVersion,
                                      boolean macFlag,
                                      boolean encrypted,
                                      MessageDirection messageDirection,
                                      int commandCode,
                                      Origin destination,
                                      Origin source,
                                      ResultCode commandStatus,
                                      CryptoGuard crypto,
                                      int dataLength,
                                      byte[] encryptedSessionKey) throws EncodingException, GeneralSecurityException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // The header carries a real sequence number only when a MAC, encryption or version 2 is in
        // use. In every other case it is zero.
        boolean extendedCounterFlag = macFlag || encrypted || (protocolVersion == ProtocolVersion.Version_2);
        if (!supportedVersions.contains(protocolVersion)) {
            CodecErrorCode.WRONG_VERSION.getCode();
            throw new EncodingException("Invalid version number detected: " +
                ((protocolVersion == null) ? "<null>" : protocolVersion.name()));
        }

        // Written before the version check above has passed is impossible, because the check
        // throws first.
        output.write(protocolVersion.getCode()); // version

        output.write(0); // reserved0

        int controlField0 = 0;

        // Control field 0: bit 0 marks a MAC and bit 1 marks a response.
        if (macFlag) {
            controlField0 |= 1 << 0;
        }

        if (messageDirection == MessageDirection.RESPONSE) {
            controlField0 |= 1 << 1;
        }

        output.write(controlField0); // control field 0

        int controlField1 = 0;

        // Control field 1: bit 0 marks encryption and bit 1 marks a session key. Bits 2–4 hold the
        // destination and bits 5–7 hold the source; CLIENT is all zeros.
        if (encrypted) {
            controlField1 |= 1 << 0;
        }

        // A DEVICE_HELLO must carry a session key of exactly 256 bytes, and it alone sets the
        // session-key bit.
        if (commandCode == MessageType.DEVICE_HELLO.getCode()) {
            if ((encryptedSessionKey == null) || (encryptedSessionKey.length != 256)) {
                CodecErrorCode.WRONG_LENGTH_ENC_SESSIONKEY.getCode();
                throw new EncodingException("Encrypted session key must have a length of 256");
            }
            controlField1 |= 1 << 1;
        }

        // A destination outside these cases is rejected. A null destination throws a
        // NullPointerException from the switch.
        switch (destination) {
            case DEVICE:
                controlField1 |= (1 << 2);
                break;
            case APP_SDK:
                controlField1 |= (1 << 3);
                break;
            case SSMS:
                controlField1 |= (1 << 3) | (1 << 2);
                break;
            case BID_REQUESTER:
                controlField1 |= (1 << 4);
                break;
            case CLIENT:
                break;
            default:
                CodecErrorCode.INVALID_DESTINATION.getCode();
                throw new EncodingException("Invalid destination: " + destination);
        }

        switch (source) {
            case DEVICE:
                controlField1 |= (1 << 5);
                break;
            case APP_SDK:
                controlField1 |= (1 << 6);
                break;
            case SSMS:
                controlField1 |= (1 << 6) | (1 << 5);
                break;
            case BID_REQUESTER:
                controlField1 |= (1 << 7);
                break;
            case CLIENT:
                break;
            default:
                CodecErrorCode.INVALID_SOURCE.getCode();
                throw new EncodingException("Invalid source: " + source);
        }

        output.write(controlField1); // control field 1

        // The command code is written big-endian in two bytes, so only its low 16 bits are kept.
        output.write((commandCode >> 8) & 0xFF); // commandCode 1
        output.write((commandCode) & 0xFF); // commandCode 0

        output.write(commandStatus.getCode()); // commandStatus

        output.write(0); // reserved1

        /* Sequence number. */
        int sequenceNumber = 0;
        if (extendedCounterFlag) {
            // The counter is narrowed to int, so only its low 32 bits are written.
            sequenceNumber = (int) crypto.getCounter(destination.getCode());
        }

        // The unsigned shift keeps the top byte within 0..255 even when the sequence number is
        // negative.
        output.write(sequenceNumber >>> 24); /* seqNumber Byte[0]*/
        output.write((sequenceNumber >> 16) & 0xFF); /* seqNumber Byte[1]*/
        output.write((sequenceNumber >> 8) & 0xFF); /* seqNumber Byte[2]*/
        output.write(sequenceNumber & 0xFF);  /* seqNumber Byte[3]*/

        /* Data length. */
        output.write((dataLength >> 8) & 0xFF); /* Data length high byte */
        output.write(dataLength & 0xFF);  /* Data length low byte */

        output.write(0); // reserved4
        output.write(0); // reserved5

        // The header is always 16 bytes: version, reserved, two control fields, 2-byte command
        // code, status, reserved, 4-byte sequence, 2-byte length and two reserved bytes.
        return output.toByteArray();
    }

    /**
     * Serializes the TLVs one after another into a byte array.
     */
    private static byte[] encodeTlvs(List<TlvParser.Tlv> tlvs) throws EncodingException {
        // This check only runs when assertions are enabled. Otherwise a null list throws a
        // NullPointerException in the loop.
        assert tlvs != null : "TLVs must not be null!";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (TlvParser.Tlv tlv : tlvs) {
            TlvUtil.encodeTlv(tlv.tag.getCode(), tlv.value, output);
        }
        return output.toByteArray();
    }

    /**
     * Enum containing different versions acceptable by the decoder.
     */
    public static enum ProtocolVersion {
        Version_1(1),
        Version_2(2);

        private int code;

        private ProtocolVersion(int code) {
            this.code = code;
        }

        /**
         * Returns the interger representation of this enum.
         */
        public final int getCode() {
            return code;
        }

        /**
         * Returns the enum value for a integer.
         *
         * @param version The code of an protocol version.
         *
         * @return The version from a code or null.
         */
        public static ProtocolVersion fromCode(int version) {
            for (ProtocolVersion v : ProtocolVersion.values()) {
                if (v.code == version) {
                    return v;
                }
            }
            // A null result marks an unknown code. Callers must treat it as unsupported.
            return null;
        }
    }

    /**
     * EncodingException is thrown when an error during encoding
     * of a message is detected.
     */
    public static final class EncodingException extends Exception {
        public EncodingException(String message) {
            super(message);
        }

        public EncodingException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * ProtocolException just indicates a protocol exception due to violation of
     * the protocol message structure definition.
     */
    public static final class ProtocolException extends Exception {

        /**
         * Constructor
         *
         * @param detailsMessage Details explaining why this exception was thrown.
         */
        public ProtocolException(String detailsMessage) {
            super(detailsMessage);
        }

        protected ProtocolException(String detailsMessage,
                                    CodecErrorCode errorCode) {
            super(detailsMessage);
            // The error code is only read and not stored, so it cannot be recovered from the
            // exception.
            errorCode.getCode();
        }

        protected ProtocolException(String detailsMessage,
                                    CodecErrorCode errorCode,
                                    byte unused) {
            super(detailsMessage);
            errorCode.getCode();
        }

        protected ProtocolException(String detailsMessage,
                                    CodecErrorCode errorCode,
                                    Throwable cause) {
            super(detailsMessage, cause);
            errorCode.getCode();
        }

        protected ProtocolException(String detailsMessage,
                                    CodecErrorCode errorCode,
                                    Throwable cause,
                                    byte unused) {
            super(detailsMessage, cause);
            errorCode.getCode();
        }

        /**
         * Does nothing.
         */
        public static void ignore() {
        }
    }

    /**
     * DuplicateMessageException is thrown when a duplicate counter value is
     * detected.
     */
    public static final class DuplicateMessageException extends Exception {
        /**
         * Constructs a new {@code DuplicateMessageException} for a counter
         *
         * @param detailsMessage Message to describe why this exception was thrown.
         * @param header         Header of the duplcated message.
         */
        protected DuplicateMessageException(String detailsMessage, Header header) {
            super(detailsMessage + " Command " + header.getCommandCode());
        }
    }
}
