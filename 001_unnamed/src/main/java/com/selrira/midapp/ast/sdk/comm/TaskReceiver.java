package com.selrira.midapp.ast.sdk.comm;

/**
 * Listener that receives communication tasks.
 */
public interface TaskReceiver {
    /**
     * Dispatches the given task.
     *
     * @param task task to dispatch
     */
    void dispatch(Task task);

    /**
     * Stops the listener.
     */
    void stop();
}
