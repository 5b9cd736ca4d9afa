package com.selrira.midapp.ast.sdk.comm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import unnamed.CommonUtils;
import unnamed.ComponentId;

/**
 * Active object at the base of every SDK module: one worker thread takes the {@link Task}s of a
 * FIFO queue and runs each as {@code task.withListener(this).execute()}.
 * <p>
 * A task that equals one still queued is a duplicate and is not queued again. A
 * {@link CommException} thrown by a task goes to {@link #onError(CommException)}; any other
 * exception goes there as {@code CommException(getErrorSource(), getUncheckedErrorCode())}. An
 * {@link InterruptedException} is the end of a task that {@link #interruptRunningTask()} interrupted and
 * is no error.
 */
public abstract class CommandBase implements TaskReceiver {

    /** Wakes a worker that waits in {@link #takeTask()} so that it sees the end of its run. */
    private static final Task END = new TaskBase() {
        @Override
        public void execute() {
        }
    };

    public final DeviceSession session;
    protected String logTag;
    public String name;

    /**
     * The worker takes from the head. dispatch adds at the tail and enqueueAllFirst adds at the
     * head, so tasks put back run before newly dispatched ones.
     */
    private final LinkedBlockingDeque<Task> queue = new LinkedBlockingDeque<>();
    /** Makes the duplicate check and the insert one step. */
    private final Object queueLock = new Object();
    private final Thread worker;
    private volatile boolean running = true;
    /**
     * busy is true only while run(task) executes, so interruptRunningTask leaves a worker that is
     * waiting in takeTask alone.
     */
    private volatile boolean busy = false;

    protected CommandBase(DeviceSession session) {
        this.session = session;
        this.logTag = CommonUtils.classNameOf(this);
        this.name = this.logTag;
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, this.name);
        // As a daemon, a worker blocked in takeTask does not keep the process alive.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public abstract void onError(CommException e);

    protected abstract ComponentId getErrorSource();

    protected abstract int getUncheckedErrorCode();

    /**
     * Queues the task behind the ones already waiting, unless an equal task is still queued.
     */
    @Override
    public void dispatch(Task task) {
        synchronized (this.queueLock) {
            // contains uses the task's equals. A task class whose instances are all equal
            // therefore has at most one copy queued.
            if (!this.queue.contains(task)) {
                this.queue.addLast(task);
            }
        }
    }

    /**
     * Puts the tasks back at the head of the queue, in their order, skipping those still queued.
     */
    protected void enqueueAllFirst(Collection<Task> tasks) {
        synchronized (this.queueLock) {
            List<Task> list = new ArrayList<>(tasks);
            // Inserting from last to first at the head keeps the given order. For example, [a, b]
            // ends up as a, b, then the old queue.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!this.queue.contains(list.get(i))) {
                    this.queue.addFirst(list.get(i));
                }
            }
        }
    }

    /**
     * Takes the next queued task, waiting for one. Called by the worker and by a task running on
     * it that looks ahead in its own queue.
     */
    protected Task takeTask() throws InterruptedException {
        return this.queue.takeFirst();
    }

    /** Drops the queued tasks; the running one goes on. */
    public void cancelPending() {
        this.queue.clear();
    }

    /** Interrupts the running task, if any; the worker goes on with the next one. */
    protected void interruptRunningTask() {
        // A task calling this on its own worker would interrupt itself, so only a call from
        // another thread interrupts.
        if (this.busy && Thread.currentThread() != this.worker) {
            this.worker.interrupt();
        }
    }

    /** Drops the queued tasks; tasks queued afterwards are run. */
    protected void stopPoller() {
        cancelPending();
    }

    /** Ends the worker once the running task, if any, is done; queued tasks are not run. */
    protected void shutdown() {
        this.running = false;
        // On the worker itself the loop sees running false once the current task returns, so no
        // END is needed.
        if (Thread.currentThread() != this.worker) {
            // END goes to the head so it is taken before anything dispatched after the clear.
            this.queue.addFirst(END);
        }
    }

    /** Drops the queued tasks and ends the worker; a second call changes nothing more. */
    public void release() {
        cancelPending();
        shutdown();
    }

    @Override
    public void stop() {
        release();
    }

    private void work() {
        while (this.running) {
            Task task;
            try {
                task = takeTask();
            } catch (InterruptedException e) {
                // an interrupt meant for a task that had just ended
                continue;
            }
            // END only wakes the worker. The loop condition, already false, then ends it.
            if (task == END) {
                continue;
            }
            try {
                run(task);
            } catch (Throwable t) {
                // onError itself failed: there is nobody left to tell, the worker goes on
            }
        }
    }

    private void run(Task task) {
        this.busy = true;
        try {
            task.withListener(this).execute();
        } catch (CommException e) {
            onError(e);
        } catch (InterruptedException e) {
            // interrupted by interruptRunningTask
        } catch (Throwable t) {
            onError(new CommException(t, getErrorSource(), getUncheckedErrorCode()));
        } finally {
            this.busy = false;
            // an interrupt aimed at this task must not reach the next one
            Thread.interrupted();
        }
    }
}
