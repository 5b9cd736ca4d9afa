package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES session crypto of one endpoint (its origin code given at construction).
 * <ul>
 * <li>Payload: AES in the given cipher spec (a stream mode such as CTR, so the length is kept).
 * The 16-byte IV is the source origin, the destination origin, six zero bytes and the message's
 * sequence number as eight big-endian bytes; each direction between two origins thus has its own
 * key stream.</li>
 * <li>MAC: HMAC-SHA256 cut to 16 bytes.</li>
 * <li>Keys: {@link #setKey(byte[])} sets the session key for the payload and the MAC;
 * {@link #rotateKeys(byte[])} replaces the payload key only. Until then both use 32 zero bytes.</li>
 * <li>Counters, per peer, below 2^32: a message carries the number of frame bytes its sender has
 * sent to that peer before it. {@link #advanceSentCounter(long, byte)} moves on the counter
 * of what we sent to a peer, {@link #advanceExpectedCounter(long, byte)} the counter of what a peer
 * sent to us. A message whose counter lies below the expected one is a replay.</li>
 * </ul>
 */
public final class AesCryptoGuard implements CryptoGuard {

    /**
     * Counters are unsigned 32-bit values. A counter plus frame length above this is refused.
     */
    private static final long MAX_COUNTER = 0xFFFFFFFFL;
    private static final int MAC_LENGTH = 16;
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final String KEY_ALGORITHM = "AES";
    private static final int INITIAL_KEY_LENGTH = 32;

    private final byte ownOrigin;
    private final Cipher cipher;
    private final Mac mac;
    private SecretKeySpec payloadKey;
    private boolean cipherStarted = false;

    /** Counter of the frame bytes sent to each peer. */
    private final Map<Byte, Long> sent = new HashMap<>();
    /** Counter expected in the next message from each peer. */
    private final Map<Byte, Long> expected = new HashMap<>();
    /** Counter of the message from each peer that passed checkCounter and is being decoded. */
    private final Map<Byte, Long> checked = new HashMap<>();

    public AesCryptoGuard(byte ownOrigin, String cipherSpec) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException {
        this.ownOrigin = ownOrigin;
        this.cipher = Cipher.getInstance(cipherSpec);
        this.mac = Mac.getInstance(MAC_ALGORITHM);
        setKey(new byte[INITIAL_KEY_LENGTH]);
    }

    /** Sets the session key (16, 24 or 32 bytes) for the payload and the MAC. */
    public void setKey(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        // A key of the wrong length throws before the MAC is touched, so both keys stay as they
        // were.
        SecretKeySpec newPayloadKey = toAesKey(key);
        this.mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
        this.payloadKey = newPayloadKey;
    }

    /** Replaces the payload key (16, 24 or 32 bytes); the MAC key and the counters stay. */
    public void rotateKeys(byte[] key) throws InvalidKeyException {
        this.payloadKey = toAesKey(key);
    }

    private static SecretKeySpec toAesKey(byte[] key) throws InvalidKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new InvalidKeyException("AES key of " + (key == null ? "no" : key.length) + " bytes");
        }
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }

    /** All counters back to zero, as at the start of a session. */
    public void reset() {
        this.sent.clear();
        this.expected.clear();
        this.checked.clear();
        // close drops a started cipher and any partial MAC, so nothing begun before the reset
        // carries over.
        close();
    }

    /** Counters back to zero and keys back to the initial ones, as after construction. */
    public void reinitialize() {
        reset();
        try {
            setKey(new byte[INITIAL_KEY_LENGTH]);
        } catch (GeneralSecurityException e) {
            // the initial key was accepted at construction
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getOwnOrigin() {
        return this.ownOrigin;
    }

    @Override
    public long getCounter(byte destination) {
        return counter(this.sent, destination);
    }

    @Override
    public boolean checkCounter(long sequenceNumber, int frameLength, byte source) throws InvalidAlgorithmParameterException {
        // For example, 4294967000 + 400 = 4294967400 exceeds the limit and throws.
        if (sequenceNumber < 0 || frameLength < 0 || sequenceNumber + frameLength > MAX_COUNTER) {
            throw new InvalidAlgorithmParameterException("counter " + sequenceNumber + " + " + frameLength + " out of range");
        }
        // A counter equal to the expected one passes. A lower one is a replay and returns false
        // without changing any state.
        if (sequenceNumber < counter(this.expected, source)) {
            return false;
        }
        // Held until advanceExpectedCounter, which moves expected past this message rather than
        // past the old expected value.
        this.checked.put(source, sequenceNumber);
        return true;
    }

    /** After a message from {@code source} was decoded: the next one must come after it. */
    public void advanceExpectedCounter(long frameLength, byte source) throws InvalidAlgorithmParameterException {
        Long base = this.checked.remove(source);
        // For example, expected 100 and a message checked at 150 with 40 frame bytes make expected
        // 190. Without a checked entry the current expected counter is the base.
        this.expected.put(source, advance(base != null ? base : counter(this.expected, source), frameLength));
    }

    /** After a message to {@code destination} was encoded: the next one carries the new counter. */
    public void advanceSentCounter(long frameLength, byte destination) throws InvalidAlgorithmParameterException {
        // For example, starting at 0, frames of 60 and 30 bytes give 60 and then 90, so the second
        // message carries 60.
        this.sent.put(destination, advance(counter(this.sent, destination), frameLength));
    }

    private static long advance(long counter, long frameLength) throws InvalidAlgorithmParameterException {
        long next = counter + frameLength;
        // The check comes before any put, so a negative length or an overflow leaves the stored
        // counter unchanged.
        if (frameLength < 0 || next > MAX_COUNTER) {
            throw new InvalidAlgorithmParameterException("counter " + counter + " + " + frameLength + " out of range");
        }
        return next;
    }

    private static long counter(Map<Byte, Long> counters, byte origin) {
        Long value = counters.get(origin);
        // A peer not seen yet counts from 0.
        return value != null ? value : 0L;
    }

    @Override
    public void startEncryption(byte destination) throws GeneralSecurityException {
        // The counter is read before advanceSentCounter, so the IV uses the number the message
        // carries.
        start(Cipher.ENCRYPT_MODE, this.ownOrigin, destination, getCounter(destination));
    }

    @Override
    public void startDecryption(byte source, long sequenceNumber) throws GeneralSecurityException {
        // sequenceNumber is the counter carried in the message, the one given to checkCounter.
        start(Cipher.DECRYPT_MODE, source, this.ownOrigin, sequenceNumber);
    }

    private void start(int mode, byte source, byte destination, long counter) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        iv[0] = source;
        iv[1] = destination;
        for (int i = 0; i < 8; i++) {
            // Writes big-endian into bytes 8 to 15, while bytes 2 to 7 stay zero. For example,
            // counter 0x0102 gives iv[14] = 0x01 and iv[15] = 0x02.
            iv[15 - i] = (byte) (counter >>> (8 * i));
        }
        this.cipher.init(mode, this.payloadKey, new IvParameterSpec(iv));
        this.cipherStarted = true;
    }

    @Override
    public void decrypt(byte[] input, byte[] output) throws GeneralSecurityException {
        runCipher(input, input.length, output);
    }

    @Override
    public int runCipher(byte[] input, int length, byte[] output) throws GeneralSecurityException {
        if (!this.cipherStarted) {
            throw new IllegalStateException("cipher not started");
        }
        // each start gives one key stream, used once
        this.cipherStarted = false;
        // The output is written from index 0, and with this spec it is as long as the input.
        return this.cipher.doFinal(input, 0, length, output, 0);
    }

    @Override
    public void beginMac() {
        this.mac.reset();
    }

    @Override
    public void updateMac(byte[] data, int length) {
        this.mac.update(data, 0, length);
    }

    @Override
    public byte[] finishMac() {
        // Keeps the first 16 of the 32 HMAC-SHA256 bytes. doFinal also resets the Mac for the next
        // message.
        return Arrays.copyOf(this.mac.doFinal(), MAC_LENGTH);
    }

    @Override
    public void close() {
        this.cipherStarted = false;
        this.mac.reset();
    }

    @Override
    public String toString() {
        return "AesCryptoGuard(origin=" + this.ownOrigin + ", sent=" + this.sent + ", expected=" + this.expected + ")";
    }
}
