package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

/**
 * Session crypto of one endpoint as {@link MessageCodec} uses it: the payload cipher, the 16-byte
 * MAC and the per-peer sequence counters that refuse replayed messages.
 */
public interface CryptoGuard {

    /** The origin code of this endpoint; messages for another destination are not decoded. */
    int getOwnOrigin();

    /**
     * Tells whether a message from {@code source} may carry {@code sequenceNumber}: false for a
     * counter already used (a replay).
     *
     * @throws InvalidAlgorithmParameterException if the frame would run the counter out of range
     */
    boolean checkCounter(long sequenceNumber, int frameLength, byte source) throws InvalidAlgorithmParameterException;

    /** Sets the cipher up for the payload of the message from {@code source} with that counter. */
    void startDecryption(byte source, long sequenceNumber) throws GeneralSecurityException;

    /** Sets the cipher up for the payload of the next message to {@code destination}. */
    void startEncryption(byte destination) throws GeneralSecurityException;

    /** Runs the cipher set up by the last start call over all of {@code input}. */
    void decrypt(byte[] input, byte[] output) throws GeneralSecurityException;

    /**
     * Runs the cipher set up by the last start call over the first {@code length} bytes of
     * {@code input}.
     *
     * @return the number of bytes written to {@code output}
     */
    int runCipher(byte[] input, int length, byte[] output) throws GeneralSecurityException;

    /**
     * Starts the MAC that finishMac returns, so call it before any updateMac of the same message.
     */
    void beginMac();

    /**
     * Adds the first length bytes of data to the MAC begun by beginMac; later bytes of the array
     * are not included.
     */
    void updateMac(byte[] data, int length);

    /** @return the 16-byte MAC of the data given since {@link #beginMac()} */
    byte[] finishMac();

    /** The counter the next message to {@code destination} carries. */
    long getCounter(byte destination);

    /** Ends the current operation: a started cipher and a begun MAC are dropped. */
    void close();
}
