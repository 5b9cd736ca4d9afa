package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that asks the MidentityModel listener to unblock the PIN with the given PUK; listener must
 * be a MidentityModel or execute throws ClassCastException.
 */
public final class PinUnblockCommand extends TaskBase {

    private SecureChars puk;

    private SecureChars newPin;

    /**
     * Both references are kept as given; neither value is copied here.
     */
    public PinUnblockCommand(SecureChars puk, SecureChars newPin) {
        this.puk = puk;
        this.newPin = newPin;
    }

    @Override
    public final void execute() throws CommException {
        ((MidentityModel) listener).unblockPin(puk, newPin);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof PinUnblockCommand)) {
            return false;
        }
        PinUnblockCommand command = (PinUnblockCommand) o;
        // Nulls compare equal to nulls here, but hashCode below throws on a null puk or newPin.
        if (newPin == null) {
            if (command.newPin != null) {
                return false;
            }
        } else if (!newPin.equals(command.newPin)) {
            return false;
        }
        if (puk == null) {
            if (command.puk != null) {
                return false;
            }
        } else if (!puk.equals(command.puk)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Any field added to equals must also be folded in here, or equal commands could hash
        // apart.
        final int prime = 17;
        int result = 17;

        // Throws NullPointerException if puk is null, unlike equals, which accepts null fields.
        result = prime * result + puk.hashCode();
        result = prime * result + newPin.hashCode();

        return result;
    }
}
