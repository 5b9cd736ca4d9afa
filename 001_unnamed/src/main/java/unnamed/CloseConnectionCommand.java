package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Closing the current <code>NativeSsmsConnection</code>.
 *
 */
public final class CloseConnectionCommand extends TaskBase {

    /**
     * {@inheritDoc}
     */
    public final void execute() {

        ((NativeSsmsConnection)listener).closeSession();
    }
}
