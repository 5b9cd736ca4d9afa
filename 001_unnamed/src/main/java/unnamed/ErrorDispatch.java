package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that hands a stored UpdateStatus to the SdkApi listener when run; equal payloads make equal
 * tasks.
 */
public final class ErrorDispatch extends TaskBase {

    private UpdateStatus payload;

    public ErrorDispatch(UpdateStatus payload) {
        this.payload = payload;
    }

    @Override
    public final void execute() {
        ((SdkApi) listener).notifyCallback(payload);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ErrorDispatch)) {
            return false;
        }
        ErrorDispatch task = (ErrorDispatch) o;
        // Throws NullPointerException when this payload is null.
        return payload.equals(task.payload);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 17;

        result = prime * result + payload.hashCode();

        return result;
    }

    @Override
    public final String toString() {
        // Dereferences payload, so a null payload throws here too.
        return super.toString() + "(" + payload.updateType + ")";
    }
}
