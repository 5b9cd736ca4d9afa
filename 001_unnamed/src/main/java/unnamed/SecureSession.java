package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the messages on one connection to the device: AES-128-CBC with PKCS#5 padding under
 * the 16-byte challenge the device gave for this connection; each message is a random 16-byte IV
 * followed by the cipher text. The challenge travels over the paired link in the clear, so this
 * keeps the connections apart; the messages' own protection is {@link MessageCodec}'s.
 */
public final class SecureSession {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int CHALLENGE_LENGTH = 16;

    private final ComponentId component;
    private final SecretKeySpec key;
    /**
     * One generator per session supplies a fresh IV for every message.
     */
    private final SecureRandom random = new SecureRandom();

    public SecureSession(ComponentId component, byte[] challenge) {
        this.component = component;
        // copyOf cuts a longer challenge to 16 bytes and pads a shorter one, so the AES key is
        // always 16 bytes; a null challenge throws.
        this.key = new SecretKeySpec(Arrays.copyOf(challenge, CHALLENGE_LENGTH), "AES");
    }

    /** The vendor request that asks the device for the challenge of a new connection. */
    public static byte[] buildChallengeRequest() {
        // Asks for CHALLENGE_LENGTH bytes, so the reply fits the key the constructor builds.
        return FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_CHALLENGE,
                CHALLENGE_LENGTH, 0);
    }

    public byte[] encrypt(byte[] data) throws CommException {
        try {
            // The IV must be one AES block, 16 bytes; reusing CHALLENGE_LENGTH relies on both
            // being 16.
            byte[] iv = new byte[CHALLENGE_LENGTH];
            this.random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            // Worked: 20 bytes of data pad to 32 bytes of cipher text, so the result is 16 + 32 =
            // 48 bytes.
            byte[] result = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, result, iv.length, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_ENCRYPTION_FAILED.code);
        }
    }

    /** @return the message; empty when the device sent none */
    public byte[] decrypt(byte[] data) throws CommException {
        // An empty input is returned as is instead of being treated as cipher text.
        if (data.length == 0) {
            return data;
        }
        try {
            // Up to 16 bytes cannot hold an IV and a block; throwing here reports it under the
            // same decryption error code.
            if (data.length <= CHALLENGE_LENGTH) {
                throw new GeneralSecurityException("message of " + data.length + " bytes");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(data, 0, CHALLENGE_LENGTH));
            // A wrong key or damaged data usually fails the padding check and ends in the catch
            // below.
            return cipher.doFinal(data, CHALLENGE_LENGTH, data.length - CHALLENGE_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_DECRYPTION_FAILED.code);
        }
    }
}
