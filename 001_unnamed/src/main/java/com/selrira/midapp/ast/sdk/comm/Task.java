package com.selrira.midapp.ast.sdk.comm;

/**
 * Common communication task.
 * Interface implemented by objects that are used in internal communication of AST SDK modules.
 */
public interface Task {
    /**
     * Entry point for task processing.
     *
     * @throws Throwable if processing fails
     */
    void execute() throws Throwable;

    /**
     * Sets the command listener of this task.
     *
     * @param listener {@link CommandBase} used by this task
     * @return returns instance with recently set {@link CommandBase}
     */
    Task withListener(CommandBase listener);

    /**
     * Releases the task.
     */
    void release();
}
