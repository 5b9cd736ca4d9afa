package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Start command
 *
 */
public final class MidentityLoginCommand extends TaskBase {

    /**
     * All fields are final, but the arrays are stored as given, not copied, so the caller can
     * still change their contents.
     */
    private final X509Certificate certificate;
    private final byte[] deviceKey;
    private final byte[] encryptedPrivateKey;
    private final SecureChars pin;
    private final byte[] clientRisks;
    private final int retryCounter;
    private final UpdateInfo updateStatus;

    /**
     *
     * @param certificate certificate
     * @param deviceKey key that decrypts the stored private key
     * @param encryptedPrivateKey the stored private key, encrypted
     * @param pin pin
     * @param clientRisks client risks data
     * @param retryCounter remaining login retries
     * @param updateStatus update status, may be null
     */
    public MidentityLoginCommand(X509Certificate certificate, byte[] deviceKey, byte[] encryptedPrivateKey, SecureChars pin, byte[] clientRisks, int retryCounter, UpdateInfo updateStatus)
    {
        this.certificate = certificate;
        this.deviceKey = deviceKey;
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.pin = pin;
        this.clientRisks = clientRisks;
        this.retryCounter = retryCounter;
        // updateStatus may be null, and equals and hashCode both accept that.
        this.updateStatus = updateStatus;
    }

    /**
     * {@inheritDoc}
     *
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).start(certificate, deviceKey, encryptedPrivateKey, pin, clientRisks, retryCounter,
                updateStatus);

    }

    /**
     *     (non-Javadoc)
     *
     *     Checks if the given object is equal to this <code>MidentityLoginCommand</code>
     *
     *     @param o The object to compare with `this`
     *     @return true if the given object is an instance of <code>MidentityLoginCommand</code> and has the same property values
     */
    public final boolean equals(Object o) {

        if ( !(o instanceof MidentityLoginCommand) ) {
            return false;
        }
        MidentityLoginCommand other = (MidentityLoginCommand)o;

        // pin and certificate must be non-null because they are dereferenced here and in hashCode.
        // The byte arrays may be null.
        if ( !pin.equals(other.pin) || !Arrays.equals(clientRisks, other.clientRisks) || (retryCounter != other.retryCounter) || 
                !certificate.equals(other.certificate) || !Arrays.equals(deviceKey, other.deviceKey) || 
                        !Arrays.equals(encryptedPrivateKey, other.encryptedPrivateKey) || 
                        !(updateStatus == null ?  other.updateStatus ==null : updateStatus.equals(other.updateStatus))) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 17;
        // Starts with multiplier 31 and then uses 13; the mixed factors only affect spread, not
        // correctness.
        hash = hash * 31 + pin.hashCode();
        hash = hash * 13 + Arrays.hashCode(clientRisks);
        // int arithmetic wraps. With every field hashing to 0, the result is 17*31*13^6 =
        // 2543728343, which wraps to -1751238953.
        hash = hash * 13 + retryCounter;
        hash = hash * 13 + certificate.hashCode();
        // deviceKey and encryptedPrivateKey are hashed by content, as equals compares them.
        hash = hash * 13 + Arrays.hashCode(deviceKey);
        hash = hash * 13 + Arrays.hashCode(encryptedPrivateKey);
        hash = hash * 13 + (updateStatus  == null ? 0 : updateStatus.hashCode());

        return hash;
    }

    /**
     * (non-Javadoc)
     *
     * @return the simple class name of this <code>MidentityLoginCommand</code>
     */
    public String toString() {

        // Only the class name is returned, keeping the PIN and key bytes out of logs.
        return this.getClass().getSimpleName();
    }

}
