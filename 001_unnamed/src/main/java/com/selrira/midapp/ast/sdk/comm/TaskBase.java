package com.selrira.midapp.ast.sdk.comm;

/**
 * Basic communication task which is used as a subclass for other communication task classes.
 */
public abstract class TaskBase implements Task {
    /**
     * Set only through withListener; subclasses read it in execute.
     */
    protected CommandBase listener;

    public TaskBase() {
    }

    @Override
    public final Task withListener(CommandBase listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Subclasses hold nothing to release, and final stops them from adding any release logic.
     */
    @Override
    public final void release() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
