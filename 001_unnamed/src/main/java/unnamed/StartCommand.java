package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task with no state that calls start on a ModelHandler listener.
 */
public final class StartCommand extends TaskBase {

    /**
     * The listener must be a ModelHandler, or the cast throws ClassCastException.
     */
    public final void execute() throws CommException {
        ((ModelHandler) listener).start();
    }

    @Override
    public final boolean equals(Object o) {
        // Every StartCommand equals every other, and the constant hash keeps this consistent. Queued
        // duplicates are therefore indistinguishable.
        if ( ! (o instanceof StartCommand))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return 17;
    }

}
