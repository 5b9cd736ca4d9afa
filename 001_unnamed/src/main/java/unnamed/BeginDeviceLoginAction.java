/*
 * Task that carries what a device login begins with: a status, retry counter, device key,
 * encrypted private key, certificate, risks, a copy of the PIN and optional update info. Running
 * it hands everything but the status to the listener's doBeginDeviceLogin, so the listener must be
 * an SdkApi.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class BeginDeviceLoginAction extends TaskBase {

    private AstStatus status;
    private int retryCounter;
    private byte[] deviceKey;
    private byte[] encryptedPrivateKey;
    private X509Certificate certificate;
    private byte[] risks;
    private SecureChars pin;
    private UpdateInfo update;

    public BeginDeviceLoginAction(AstStatus status, int retryCounter, byte[] deviceKey, byte[] encryptedPrivateKey, X509Certificate certificate, byte[] risks, SecureChars pin, UpdateInfo update) {
        this.status = status;
        this.retryCounter = retryCounter;
        this.deviceKey = deviceKey;
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.certificate = certificate;
        this.risks = risks;
        // The PIN is wrapped in a new SecureChars instead of keeping the caller's reference.
        this.pin = new SecureChars(pin);
        this.update = update;
    }

    /**
     * The status is not passed on; only equals and hashCode use it.
     */
    public final void execute() throws CommException {
        ((SdkApi) listener).doBeginDeviceLogin(retryCounter, deviceKey, encryptedPrivateKey, certificate, risks, pin, update);
    }

    @Override
    public final boolean equals(Object o) {
        if ( ! (o instanceof BeginDeviceLoginAction))
            return false;
        final BeginDeviceLoginAction other = (BeginDeviceLoginAction) o;
        // Keys and risks compare by content, while status and certificate compare by reference, so
        // two actions holding separately parsed but identical certificates are not duplicates to
        // dispatch.
        return  status == other.status
                && retryCounter == other.retryCounter
                && Arrays.equals(encryptedPrivateKey, other.encryptedPrivateKey)
                && Arrays.equals(deviceKey, other.deviceKey)
                && certificate == other.certificate
                && Arrays.equals(risks, other.risks)
                && pin.equals(other.pin)
                && (update != null ? update.equals(other.update) : other.update == null)
                ;

    }


    @Override
    public final int hashCode() {
        int result = 17;
        // This follows equals field by field; status and certificate must be non-null here, while
        // a null update adds zero.
        result = 31 * result + status.hashCode();
        result = 31 * result + retryCounter;
        result = 31 * result + Arrays.hashCode(deviceKey);
        result = 31 * result + Arrays.hashCode(encryptedPrivateKey);
        result = 31 * result + certificate.hashCode();
        result = 31 * result + Arrays.hashCode(risks);
        result = 31 * result + pin.hashCode();
        result = 31 * result + (update != null ? update.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Only the class name is returned, so the keys, risks and PIN never appear in logs.
        return getClass().getSimpleName();
    }

}
