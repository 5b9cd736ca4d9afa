package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Queued task that runs the device login on its listener with the values captured at construction.
 */
public final class SecureCommandTask extends TaskBase {

    private AstStatus status;
    private int flags;
    private byte[] payload;
    private byte[] key;
    private X509Certificate certificate;
    private byte[] mac;
    private SecureChars session;
    private UpdateStatus context;

    public SecureCommandTask(AstStatus status, int flags, byte[] payload, byte[] key, X509Certificate certificate, byte[] mac, SecureChars session, UpdateStatus context) {
        this.status = status;
        this.flags = flags;
        this.payload = payload;
        this.key = key;
        this.certificate = certificate;
        this.mac = mac;
        // The session is wrapped in a new SecureChars instead of keeping the caller's reference.
        this.session = new SecureChars(session);
        this.context = context;
    }

    /**
     * The listener must be an SdkApi, otherwise the cast throws ClassCastException. The status
     * field is compared in equals but is not passed on here.
     */
    public final void execute() throws CommException {
        ((SdkApi) listener).doBeginDeviceLogin(flags, payload, key, certificate, mac, session, context);
    }

    @Override
    public final boolean equals(Object o) {
        if ( ! (o instanceof SecureCommandTask))
            return false;
        final SecureCommandTask other = (SecureCommandTask) o;
        // Byte arrays are compared by content, but the certificate is compared by identity. Two
        // tasks built with equal yet distinct certificate objects are therefore unequal.
        return  status == other.status
                && flags == other.flags
                && Arrays.equals(key, other.key)
                && Arrays.equals(payload, other.payload)
                && certificate == other.certificate
                && Arrays.equals(mac, other.mac)
                && session.equals(other.session)
                && (context != null ? context.equals(other.context) : other.context == null)
                ;

    }


    @Override
    public final int hashCode() {
        // With status or certificate null, hashCode throws NullPointerException, while equals
        // tolerates those cases.
        int result = 17;
        result = 31 * result + status.hashCode();
        result = 31 * result + flags;
        result = 31 * result + Arrays.hashCode(payload);
        result = 31 * result + Arrays.hashCode(key);
        result = 31 * result + certificate.hashCode();
        result = 31 * result + Arrays.hashCode(mac);
        result = 31 * result + session.hashCode();
        result = 31 * result + (context != null ? context.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Only the class name is returned, so the key, MAC and session never appear in logs.
        return getClass().getSimpleName();
    }

}
