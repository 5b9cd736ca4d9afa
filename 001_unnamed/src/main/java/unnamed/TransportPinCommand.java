package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that passes the new PIN and the transport PIN to the MidentityModel listener; listener
 * must be a MidentityModel or execute throws ClassCastException.
 */
public final class TransportPinCommand extends TaskBase {

    private SecureChars newPin;

    private SecureChars transportPin;

    /**
     * Both PIN objects are kept by reference, exactly as passed in.
     */
    public TransportPinCommand(SecureChars newPin, SecureChars transportPin) {
        this.newPin = newPin;
        this.transportPin = transportPin;
    }

    /**
     * The new PIN is passed first and the transport PIN second, in the same order as the
     * constructor.
     */
    @Override
    public final void execute() throws CommException {
        ((MidentityModel) listener).transportPin(newPin, transportPin);
    }

    /**
     * Both PIN objects are compared through SecureChars.equals. The listener is not compared.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof TransportPinCommand)) {
            return false;
        }
        TransportPinCommand command = (TransportPinCommand) o;
        // A null field equals only another null field; hashCode does not share this tolerance.
        if (newPin == null) {
            if (command.newPin != null) {
                return false;
            }
        } else if (!newPin.equals(command.newPin)) {
            return false;
        }
        if (transportPin == null) {
            if (command.transportPin != null) {
                return false;
            }
        } else if (!transportPin.equals(command.transportPin)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The result is (17 * 31 + h1) * 31 + h2, which is 16337 + 31 * h1 + h2, where h1 is the
        // new PIN hash and h2 the transport PIN hash. Int overflow wraps silently.
        final int prime = 31;
        int result = 17;

        // Throws NullPointerException when newPin or transportPin is null, though equals
        // accepts nulls.
        result = prime * result + newPin.hashCode();
        result = prime * result + transportPin.hashCode();

        return result;
    }
}
