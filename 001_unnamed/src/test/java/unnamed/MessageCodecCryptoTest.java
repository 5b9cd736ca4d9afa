/*
 * Encodes VERIFY_PIN requests with a device-side AesCryptoGuard and decodes them with a
 * server-side one, both set to the same session key. MessageCodec gets the guards through
 * suppliers that return the same instance each time, so successive encodes and decodes share each
 * side's guard. The tests show three things: payloads travel encrypted and decode in turn, one
 * flipped bit fails the MAC without disturbing later messages, and a frame received twice is
 * refused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Device-to-server messages as MessageCodec frames them with AesCryptoGuard on both ends. */
public class MessageCodecCryptoTest {

    /**
     * 32 bytes, all set to one value in setUp; decoding works only when the device and server hold
     * the same key.
     */
    private final byte[] sessionKey = new byte[32];
    private AesCryptoGuard device;
    private AesCryptoGuard server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(sessionKey, (byte) 0x5A);
        // Each guard is built with its own side's origin code and the cipher spec from
        // CertificateUtils.
        device = new AesCryptoGuard(Origin.DEVICE.getCode(), CertificateUtils.cipherSpec);
        server = new AesCryptoGuard(Origin.SSMS.getCode(), CertificateUtils.cipherSpec);
        device.setKey(sessionKey);
        server.setKey(sessionKey);
    }

    /**
     * Builds a device-to-server request with a PIN hash and a retry counter and encodes it with
     * the device guard. Successive calls go through that one guard, and the server decodes the
     * frames in the order they were made.
     */
    private byte[] verifyPin(byte[] pinHash, int retries) throws Exception {
        ProtocolMessage message = new ProtocolMessage(MessageCodec.ProtocolVersion.Version_2, MessageType.VERIFY_PIN);
        message.setDirection(MessageDirection.REQUEST);
        message.setSource(Origin.DEVICE);
        message.setDestination(Origin.SSMS);
        message.addParam(ParameterId.HASH_PIN, pinHash);
        message.addParam(ParameterId.RETRY_COUNTER, retries);
        return MessageCodec.encode(message, () -> device);
    }

    private ProtocolMessage receive(byte[] frame) throws Exception {
        return MessageCodec.decode(frame, () -> server);
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        // Compares every window as long as needle; when needle is longer than haystack the loop
        // never runs and the result is false.
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void encryptedMessagesDecodeOnTheOtherSideInTurn() throws Exception {
        byte[] hash = CertificateUtils.hash("1234");
        byte[] first = verifyPin(hash, 3);
        byte[] second = verifyPin(hash, 2);

        // The PIN hash is not found anywhere in the encoded frame.
        assertFalse("payload travels encrypted", contains(first, hash));
        ProtocolMessage one = receive(first);
        // Decoded in the order the frames were encoded.
        ProtocolMessage two = receive(second);
        assertEquals(MessageType.VERIFY_PIN.getCode(), one.getCommandCode());
        assertEquals(Origin.DEVICE, one.getSource());
        assertArrayEquals(hash, TlvUtil.findBytes(ParameterId.HASH_PIN, one.getParams().iterator()));
        assertEquals(Integer.valueOf(3), TlvUtil.findInt(ParameterId.RETRY_COUNTER, one.getParams().iterator()));
        assertEquals(Integer.valueOf(2), TlvUtil.findInt(ParameterId.RETRY_COUNTER, two.getParams().iterator()));
    }

    @Test
    public void aChangedByteFailsTheMac() throws Exception {
        byte[] frame = verifyPin(new byte[32], 3);
        // Flipping one bit inside the frame is enough for decode to throw ProtocolException with
        // exactly "Wrong MAC.".
        frame[20] ^= 0x01;
        try {
            receive(frame);
            fail("changed message accepted");
        } catch (MessageCodec.ProtocolException e) {
            assertEquals("Wrong MAC.", e.getMessage());
        }
        // the peer's next genuine message still gets through
        assertEquals(MessageType.VERIFY_PIN.getCode(), receive(verifyPin(new byte[32], 2)).getCommandCode());
    }

    @Test
    public void aReplayedCounterIsRefused() throws Exception {
        byte[] frame = verifyPin(new byte[32], 3);
        receive(frame);
        try {
            // clone gives a separate array with identical bytes, so the refusal comes from the
            // content, not the array identity.
            receive(frame.clone());
            fail("replayed message accepted");
        } catch (Exception e) {
            // Catches any Exception and checks its type, so a wrong exception shows its text in
            // the failure message.
            assertTrue(e.toString(), e instanceof MessageCodec.DuplicateMessageException);
        }
    }
}
