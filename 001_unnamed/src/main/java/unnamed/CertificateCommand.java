package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Start command
 *
 */
public final class CertificateCommand extends TaskBase {

    private final X509Certificate certificate;
    private final byte[] signature;
    private final byte[] signatureData;
    private final SecureChars pin;
    private final byte[] systemKey;
    private final int customerID;
    private final UpdateStatus updateStatus;

    /**
     *
     * @param certificate certificate
     * @param signature signature
     * @param signatureData signature data
     * @param pin pin
     * @param systemKey systemKey
     * @param customerID customerID
     * @param updateStatus update status, may be null
     */
    public CertificateCommand(X509Certificate certificate, byte[] signature, byte[] signatureData, SecureChars pin, byte[] systemKey, int customerID, UpdateStatus updateStatus)
    {
        this.certificate = certificate;
        this.signature = signature;
        this.signatureData = signatureData;
        this.pin = pin;
        this.systemKey = systemKey;
        this.customerID = customerID;
        this.updateStatus = updateStatus;
    }

    /**
     * {@inheritDoc}
     *
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).start(certificate, signature, signatureData, pin, systemKey, customerID,
                updateStatus);

    }

    /**
     *     (non-Javadoc)
     *
     *     Checks if the given object is equal to this <code>CertificateCommand</code>
     *
     *     @param o The object to compare with `this`
     *     @return true if the given object is an instance of <code>CertificateCommand</code> and has the same property values
     */
    public final boolean equals(Object o) {

        if ( !(o instanceof CertificateCommand) ) {
            return false;
        }
        CertificateCommand other = (CertificateCommand)o;

        if ( !pin.equals(other.pin) || !Arrays.equals(systemKey, other.systemKey) || (customerID != other.customerID) || 
                !certificate.equals(other.certificate) || !Arrays.equals(signature, other.signature) || 
                        !Arrays.equals(signatureData, other.signatureData) || 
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
        hash = hash * 13 + Arrays.hashCode(systemKey);
        hash = hash * 13 + customerID;
        hash = hash * 13 + certificate.hashCode();
        // signature and signatureData are hashed by content, as equals compares them.
        hash = hash * 13 + Arrays.hashCode(signature);
        hash = hash * 13 + Arrays.hashCode(signatureData);
        hash = hash * 13 + (updateStatus  == null ? 0 : updateStatus.hashCode());

        return hash;
    }

    /**
     * (non-Javadoc)
     *
     * @return the simple class name of this <code>CertificateCommand</code>
     */
    public String toString() {

        return this.getClass().getSimpleName();
    }

}
