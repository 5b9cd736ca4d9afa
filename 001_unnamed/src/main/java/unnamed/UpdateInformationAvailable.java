/*
 * Wraps one UpdateInfo as a queued task. The listener must be an SdkApi, or execute throws
 * ClassCastException.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that hands a stored UpdateInfo to the SdkApi listener when run; equal payloads make equal
 * tasks.
 */
public final class UpdateInformationAvailable extends TaskBase {

    private UpdateInfo payload;

    public UpdateInformationAvailable(UpdateInfo payload) {
        this.payload = payload;
    }

    @Override
    public final void execute() {
        ((SdkApi) listener).notifyCallback(payload);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof UpdateInformationAvailable)) {
            return false;
        }
        UpdateInformationAvailable task = (UpdateInformationAvailable) o;
        // A null payload throws NullPointerException here, in hashCode and in toString.
        return payload.equals(task.payload);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 17;

        // The hash is 527 plus the payload's hash, which keeps it consistent with payload-based
        // equality.
        result = prime * result + payload.hashCode();

        return result;
    }

    @Override
    public final String toString() {
        // This reads updateType straight from the field, which works because UpdateInfo's fields
        // are protected and in the same package.
        return super.toString() + "(" + payload.updateType + ")";
    }
}
