/*
 * Runs a subclass's doWork on a fresh single-thread executor while the calling thread blocks until
 * that work ends. withListener must be called before execute or release, because the worker names
 * its thread after the listener and release forwards to it. If doWork fails, the caller gets the
 * original exception, unwrapped. If the waiting caller is interrupted, cleanup runs instead.
 */
package com.selrira.midapp.ast.sdk.comm;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CommonUtils;
import unnamed.NativeLogger;

/**
 * Task designed to run with specified listener.
 * Offers interface for concurrent execution through the use of {@link ExecutorService}.
 */
public abstract class ExecutableTask implements Task {
    protected final String tag;
    protected CommandBase listener;
    /**
     * Created once in the constructor and bound to this task, so every execute call submits the
     * same callable.
     */
    private WorkerCallable worker;

    public ExecutableTask() {
        this.tag = CommonUtils.classNameOf(this);
        this.worker = new WorkerCallable();
    }

    @Override
    public final Task withListener(CommandBase listener) {
        this.listener = listener;
        return this;
    }

    protected abstract void doWork() throws CommException;

    protected abstract void cleanup();

    /**
     * Concurrent {@link Callable} task for {@link ExecutableTask} used with specified {@link ExecutorService}.
     */
    final class WorkerCallable implements Callable {
        private ExecutableTask owner;

        private WorkerCallable() {
            this.owner = ExecutableTask.this;
        }

        private Integer runWork() throws CommException {
            try {
                // Names the pool thread after the listener so worker log lines identify the
                // command; with no listener set this fails before doWork runs.
                Thread.currentThread().setName(this.owner.listener.name + "_workerThread");
                this.owner.doWork();
            } catch (Exception e) {
                // doWork may throw an undeclared InterruptedException
                if (!(e instanceof InterruptedException)) {
                    throw e;
                }
                // An interrupt of the worker is logged and swallowed, so call returns null and
                // execute sees a normally completed future.
                NativeLogger.LOG.appendWithThread(this.owner.tag).appendPlaceholder(472).newLine();
            }
            return null;
        }

        @Override
        public final Object call() throws CommException {
            return this.runWork();
        }
    }

    @Override
    public final void execute() throws Throwable {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get blocks the caller until doWork has finished or thrown.
            executor.submit(this.worker).get();
        } catch (ExecutionException e) {
            executor.shutdownNow();
            // Rethrows the cause itself, so a CommException from doWork reaches the caller rather
            // than the ExecutionException wrapper.
            throw e.getCause();
        } catch (InterruptedException e) {
            NativeLogger.LOG.appendWithThread(this.tag).appendPlaceholder(473).appendThrowable(e).newLine();
            try {
                // The caller was interrupted while the worker may still be running; cleanup lets
                // the subclass undo partial work before shutdownNow interrupts the worker.
                this.cleanup();
            } catch (Throwable throwable) {
                executor.shutdownNow();
                throw throwable;
            }
        }
        // Each execute creates its own executor, so it is shut down on every path to release its
        // thread.
        executor.shutdownNow();
    }

    @Override
    public final void release() {
        NativeLogger.LOG.appendWithThread(this.tag).appendPlaceholder(474).newLine();
        this.listener.release();
        NativeLogger.LOG.appendWithThread(this.tag).appendPlaceholder(475).newLine();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
