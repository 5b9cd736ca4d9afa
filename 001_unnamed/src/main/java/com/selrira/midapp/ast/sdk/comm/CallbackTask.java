package com.selrira.midapp.ast.sdk.comm;

/**
 * Callback command that is notified about errors of a communication task.
 */
public abstract class CallbackTask extends CommandBase {
    public final CommModule module;

    /**
     * ErrorTask passes the error together with the callback task on which it occurred.
     */
    public abstract void handle(CommException e, CallbackTask callbackTask);

    public CallbackTask(CommModule module, DeviceSession session) {
        super(session);
        this.module = module;
    }
}
