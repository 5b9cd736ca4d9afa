package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that passes the new PIN and the transport PIN to the MidentityModel listener; listener
 * must be a MidentityModel or execute throws ClassCastException.
 */
public final class AddPairCommand extends TaskBase {

    private SecureChars transportPin;

    private SecureChars activationCode;

    public AddPairCommand(SecureChars transportPin, SecureChars activationCode) {
        this.transportPin = transportPin;
        this.activationCode = activationCode;
    }

    @Override
    public final void execute() throws CommException {
        ((MidentityModel) listener).transportPin(transportPin, activationCode);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof AddPairCommand)) {
            return false;
        }
        AddPairCommand command = (AddPairCommand) o;
        // A null field equals only another null field; hashCode does not share this tolerance.
        if (transportPin == null) {
            if (command.transportPin != null) {
                return false;
            }
        } else if (!transportPin.equals(command.transportPin)) {
            return false;
        }
        if (activationCode == null) {
            if (command.activationCode != null) {
                return false;
            }
        } else if (!activationCode.equals(command.activationCode)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 17;

        // Throws NullPointerException when transportPin or activationCode is null, though equals
        // accepts nulls.
        result = prime * result + transportPin.hashCode();
        result = prime * result + activationCode.hashCode();

        return result;
    }
}
