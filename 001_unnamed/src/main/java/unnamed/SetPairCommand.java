package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that asks the MidentityModel listener to unblock the PIN with the given PUK; listener must
 * be a MidentityModel or execute throws ClassCastException.
 */
public final class SetPairCommand extends TaskBase {

    private SecureChars pin;

    private SecureChars puk;

    public SetPairCommand(SecureChars pin, SecureChars puk) {
        this.pin = pin;
        this.puk = puk;
    }

    @Override
    public final void execute() throws CommException {
        ((MidentityModel) listener).unblockPin(pin, puk);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof SetPairCommand)) {
            return false;
        }
        SetPairCommand command = (SetPairCommand) o;
        // Nulls compare equal to nulls here, but hashCode below throws on a null pin or puk.
        if (puk == null) {
            if (command.puk != null) {
                return false;
            }
        } else if (!puk.equals(command.puk)) {
            return false;
        }
        if (pin == null) {
            if (command.pin != null) {
                return false;
            }
        } else if (!pin.equals(command.pin)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 17;
        int result = 17;

        // Throws NullPointerException if pin is null, unlike equals, which accepts null fields.
        result = prime * result + pin.hashCode();
        result = prime * result + puk.hashCode();

        return result;
    }
}
