package com.selrira.midapp.ast.sdk.comm;

/**
 * Class representing error that occurred in communication between SDK modules. Contains SDK exception and also the
 * instance of callback on which this error occurred.
 */
public final class ErrorTask extends TaskBase {
    /**
     * error must be non-null because equals and hashCode dereference it; callback may be null.
     */
    private CommException error;
    private CallbackTask callback;

    /**
     * @param error    communication exception
     * @param callback callback for which error occurred
     */
    public ErrorTask(CommException error, CallbackTask callback) {
        this.error = error;
        this.callback = callback;
    }

    /**
     * The listener must be a CallbackTask set through withListener before execute, or the cast
     * fails.
     */
    @Override
    public final void execute() {
        ((CallbackTask) this.listener).handle(this.error, this.callback);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + this.error + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ErrorTask)) {
            return false;
        }

        // callback is compared by identity, and error by CommException equality on code and
        // detail.
        if (this.error.equals(((ErrorTask) o).error) && this.callback == ((ErrorTask) o).callback) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 17;
        hash = (hash * 31) + this.error.hashCode();
        hash = (hash * 31) + ((this.callback != null) ? this.callback.hashCode() : 0);
        return hash;
    }
}
