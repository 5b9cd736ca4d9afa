/*
 * Stateless task that calls exit on an SdkApi listener.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ExitAction extends TaskBase {

    public ExitAction() {
    }

    /**
     * The listener must be an SdkApi, or the cast throws ClassCastException.
     */
    @Override
    public final void execute() {
        ((SdkApi) listener).exit();
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ExitAction)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant hash, matching equals, which treats every ExitAction as equal.
        return 17;
    }

    /**
     * Returns only the simple class name, "ExitAction", because there are no fields to show.
     */
    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }
}
