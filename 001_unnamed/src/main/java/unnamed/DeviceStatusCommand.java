package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that hands a status and the PIN retry counter to the listener's onPinVerificationResult.
 * The listener must be a MidentityModel, or execute fails with a ClassCastException.
 */
public final class DeviceStatusCommand extends TaskBase {

    private AstStatus status;
    private int value;

    public DeviceStatusCommand(AstStatus status, int value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public final void execute() throws CommException {
        ((MidentityModel) this.listener).onPinVerificationResult(status, value);
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality compares status and value. status must not be null, because it is dereferenced
        // without a check.
        if (obj instanceof DeviceStatusCommand == false) {
            return false;
        }
        if (!status.equals(((DeviceStatusCommand) obj).status)) {
            return false;
        }
        if (value != ((DeviceStatusCommand) obj).value) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hc = 17;
        hc = 31 * hc + status.hashCode();
        hc = 31 * hc + value;
        return hc;
    }

    @Override
    public final String toString() {
        // value is left out of the text, so two commands that differ only in value print the same.
        return super.toString() + "(" + status + ")";
    }

}
