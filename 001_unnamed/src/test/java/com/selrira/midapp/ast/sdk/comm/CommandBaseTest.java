/*
 * Tests CommandBase's worker in four respects: tasks run in dispatch order, a task equal to one
 * still waiting is dropped, an error thrown by a task goes to onError without stopping the worker,
 * and release ends the worker. Module is a minimal subclass that queues the errors it receives.
 * Step appends its name to ran when it runs. drain dispatches a latch task and waits for it,
 * relying on tasks running in order, so everything queued earlier has finished when it returns.
 */
package com.selrira.midapp.ast.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import unnamed.ComponentId;

public class CommandBaseTest {

    /**
     * Returned as the module's unchecked error code, so the test can recognise it in the detail of
     * the wrapped error.
     */
    private static final int UNCHECKED_CODE = 777;

    /**
     * Copy-on-write because the worker thread appends while the test thread reads.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final Module module = new Module();

    /** A module as the SDK's are: errors it cannot handle itself go to onError. */
    private static final class Module extends CommandBase {
        /**
         * A blocking queue, so the test thread can poll with a timeout for errors raised on the
         * worker thread.
         */
        final LinkedBlockingQueue<CommException> errors = new LinkedBlockingQueue<>();

        Module() {
            super(null);
        }

        @Override
        public void onError(CommException e) {
            errors.add(e);
        }

        @Override
        protected ComponentId getErrorSource() {
            return ComponentId.CLIENT_MODEL;
        }

        @Override
        protected int getUncheckedErrorCode() {
            return UNCHECKED_CODE;
        }
    }

    /** Equal tasks have the same name, as the SDK's tasks compare by content. */
    private final class Step extends TaskBase {
        final String name;

        Step(String name) {
            this.name = name;
        }

        @Override
        public void execute() throws Exception {
            ran.add(name);
        }

        @Override
        public boolean equals(Object o) {
            // Equality by name alone makes a new Step("a") count as a duplicate of one still
            // queued.
            return o instanceof Step && ((Step) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    @After
    public void tearDown() {
        // Ends the worker after every test. The last test has already called release twice, so a
        // further call must also be harmless.
        module.release();
    }

    /** Waits until the module has run everything queued so far. */
    private void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        module.dispatch(new TaskBase() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        // Five seconds bounds the wait; false means the worker stalled or had already ended.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void runsTasksInOrderAndSkipsAQueuedDuplicate() throws Exception {
        // Held until the four Steps are queued, so the second "a" finds the first one still
        // waiting and is skipped.
        final CountDownLatch release = new CountDownLatch(1);
        // keeps the worker busy so that the next tasks wait in the queue together
        module.dispatch(new TaskBase() {
            @Override
            public void execute() throws Exception {
                release.await(5, TimeUnit.SECONDS);
            }
        });
        module.dispatch(new Step("a"));
        module.dispatch(new Step("b"));
        module.dispatch(new Step("a"));
        module.dispatch(new Step("c"));
        release.countDown();
        drain();
        // once run, an equal task is no duplicate any more
        module.dispatch(new Step("a"));
        drain();

        // First a, b and c from the batch, with the duplicate a dropped, then the later a, which
        // was dispatched after the first had run.
        assertEquals(Arrays.asList("a", "b", "c", "a"), ran);
    }

    @Test
    public void errorsOfTasksReachOnErrorAndTheWorkerGoesOn() throws Exception {
        module.dispatch(new TaskBase() {
            @Override
            public void execute() throws CommException {
                // A CommException reaches onError as thrown, keeping the component code and the
                // detail 142 given here.
                throw new CommException(ComponentId.NATIVE_NB3, 142);
            }
        });
        module.dispatch(new TaskBase() {
            @Override
            public void execute() {
                // A runtime exception is wrapped into a CommException that carries the module's
                // error source and its unchecked code, 777, as the assertions below show.
                throw new IllegalStateException("bug");
            }
        });
        module.dispatch(new Step("after"));

        // Errors arrive in dispatch order: the checked one first, then the wrapped one.
        CommException checked = module.errors.poll(5, TimeUnit.SECONDS);
        assertEquals(ComponentId.NATIVE_NB3.getCode(), checked.code);
        assertEquals(142, checked.detail);
        CommException unchecked = module.errors.poll(5, TimeUnit.SECONDS);
        assertEquals(ComponentId.CLIENT_MODEL.getCode(), unchecked.code);
        assertEquals(UNCHECKED_CODE, unchecked.detail);
        drain();
        // The Step dispatched after both failures still ran, so neither error ended the worker.
        assertEquals(Arrays.asList("after"), ran);
    }

    @Test
    public void releaseEndsTheWorkerAndBearsASecondCall() throws Exception {
        module.dispatch(new Step("before"));
        drain();
        module.release();
        // A second release must not throw.
        module.release();
        module.dispatch(new Step("late"));
        // drain cannot be used once the worker is released, so a fixed pause gives the late task
        // time to run if the worker were still alive.
        Thread.sleep(200);

        assertEquals(Arrays.asList("before"), ran);
    }
}
