package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Stateless task that makes the SdkApi listener exit; all instances are equal.
 */
public final class CancelCommand extends TaskBase {

    public CancelCommand() {
    }

    @Override
    public final void execute() {
        ((SdkApi) listener).exit();
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof CancelCommand)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant hash, matching equals, which treats every CancelCommand as equal.
        return 17;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }
}
