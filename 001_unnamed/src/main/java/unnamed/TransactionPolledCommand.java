package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that tells the MidentityModel listener that the polled transaction came back from the device.
 */
public final class TransactionPolledCommand extends TaskBase {

    public TransactionPolledCommand() {
    }

    /**
     * The listener must be a MidentityModel, or the cast throws ClassCastException.
     */
    @Override
    public final void execute() throws CommException {
        ((MidentityModel) this.listener).onTransactionPolled();
    }

}
