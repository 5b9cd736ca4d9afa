package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that hands a status and the PIN retry counter to the listener's onPinVerificationResult.
 * The listener must be a MidentityModel, or execute fails with a ClassCastException.
 */
public final class PinVerificationResultCommand extends TaskBase {

    /**
     * Both fields are set only in the constructor and have no setters, so equals and hashCode stay
     * stable while the task is queued.
     */
    private AstStatus status;
    private int retryCounter;

    public PinVerificationResultCommand(AstStatus status, int retryCounter) {
        this.status = status;
        this.retryCounter = retryCounter;
    }

    @Override
    public final void execute() throws CommException {
        ((MidentityModel) this.listener).onPinVerificationResult(status, retryCounter);
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality compares status and retryCounter. status must not be null, because it is
        // dereferenced without a check.
        if (obj instanceof PinVerificationResultCommand == false) {
            // Also false for null, since instanceof is false for null.
            return false;
        }
        if (!status.equals(((PinVerificationResultCommand) obj).status)) {
            return false;
        }
        if (retryCounter != ((PinVerificationResultCommand) obj).retryCounter) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hc = 17;
        // Worked: with status hash s and counter 2, hc = 31 * (31 * 17 + s) + 2 = 16339 + 31 * s.
        hc = 31 * hc + status.hashCode();
        hc = 31 * hc + retryCounter;
        return hc;
    }

    @Override
    public final String toString() {
        // retryCounter is left out of the text, so two commands that differ only in retryCounter
        // print the same.
        return super.toString() + "(" + status + ")";
    }

}
