/*
 * Task carrying a certificate, a device key, an encrypted private key and a public key, which
 * initializes the device listener it runs against. doWork hands all four values to a virtual
 * protocol, or else enables the adapter of a Bluetooth connection; cleanup marks a Bluetooth
 * connection disconnected. Equality compares every field and allows nulls.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.ExecutableTask;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

public final class InitializeDeviceCommand extends ExecutableTask {

    private X509Certificate certificate;
    private byte[] deviceKey;
    private byte[] encryptedPrivateKey;
    private PublicKey publicKey;

    public InitializeDeviceCommand(X509Certificate certificate, byte[] deviceKey, byte[] encryptedPrivateKey, PublicKey publicKey) {
        this.certificate = certificate;
        this.deviceKey = deviceKey;
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.publicKey = publicKey;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof InitializeDeviceCommand == false) {
            return false;
        }
        InitializeDeviceCommand other = (InitializeDeviceCommand) obj;
        // A null certificate equals only a null one; publicKey below follows the same pattern,
        // while the two arrays compare by content.
        if (this.certificate != null ? !this.certificate.equals(other.certificate) : this.certificate != other.certificate) {
            return false;
        }
        if (!Arrays.equals(deviceKey, other.deviceKey)) {
            return false;
        }
        if (!Arrays.equals(encryptedPrivateKey, other.encryptedPrivateKey)) {
            return false;
        }
        if (this.publicKey != null ? !this.publicKey.equals(other.publicKey) : this.publicKey != other.publicKey) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts with multiplier 31 and then uses 13: for certificate hash c and array hashes d
        // and e, hc is 13 * (13 * (527 + c) + d) + e before the public key term is added.
        int hc = 17;
        // certificate and publicKey may be null, as equals allows.
        hc = 31 * hc + Objects.hashCode(certificate);
        hc = 13 * hc + Arrays.hashCode(deviceKey);
        hc = 13 * hc + Arrays.hashCode(encryptedPrivateKey);
        hc = 13 * hc + Objects.hashCode(publicKey);
        return hc;
    }

    @Override
    public final String toString() {
        // Prints only the class name, so no key bytes reach the log.
        return this.getClass().getSimpleName();
    }

    /**
     * Any listener other than a VirtualDeviceProtocol is cast to BluetoothDeviceConnection, so a
     * third type fails with ClassCastException.
     */
    @Override
    protected final void doWork() throws CommException {

        // Only the virtual protocol receives the certificate, the two key arrays and the public key.
        // The Bluetooth path ignores them.
        if (this.listener instanceof VirtualDeviceProtocol) {
            ((VirtualDeviceProtocol) this.listener).initialize(certificate, deviceKey, encryptedPrivateKey, publicKey);
        } else {
            ((BluetoothDeviceConnection) this.listener).enableAdapter();
        }
    }

    @Override
    protected final void cleanup() {
        // Only a Bluetooth connection is marked disconnected; a virtual protocol listener is left
        // as it is.
        if (this.listener instanceof BluetoothDeviceConnection) {
            ((BluetoothDeviceConnection) this.listener).markDisconnected();
        }
    }

}
