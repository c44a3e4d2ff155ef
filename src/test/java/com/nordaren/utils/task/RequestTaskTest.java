/*
 * Robolectric tests of RequestTask. They check that a submitted task runs its chained task
 * afterwards on the same thread, and that a chain added once the task is done returns null. They
 * check that postTask runs tasks one after another and skips a cancelled queued task. They check
 * that an exception from a task reaches the static error listener. A last test checks that
 * executeRequest, started on the main thread, reports onStart followed by success or error. The
 * error listener is static state, so its test resets it at the end.
 */
package com.nordaren.utils.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    @Test
    public void submittedTaskRunsItsChainedTaskAfterItOnTheSameThread() throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // Holds the first task running until chain() has been attached, so the test covers the
        // normal chaining path.
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        RequestTask.ChainedFuture first = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                order.add("first:" + Thread.currentThread().getId());
            }
        });
        first.chain(new Runnable() {
            @Override
            public void run() {
                order.add("next:" + Thread.currentThread().getId());
                done.countDown();
            }
        });
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, order.size());
        // substring(6) removes "first:" and substring(5) removes "next:", leaving the two thread
        // ids to compare.
        assertEquals(order.get(0).substring(6), order.get(1).substring(5));
        assertTrue(first.isDone());
        // A chain added after the future has finished is not accepted and returns null.
        assertEquals(null, first.chain(new Runnable() {
            @Override
            public void run() {
            }
        }));
    }

    @Test
    public void cancelledQueuedTaskIsSkippedAndTheQueueGoesOn() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // Task a blocks the queue on gate, so b is still waiting when it is cancelled.
        RequestTask.postTask(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                ran.add("a");
            }
        });
        RequestTask.ChainedFuture b = RequestTask.postTask(new Runnable() {
            @Override
            public void run() {
                ran.add("b");
            }
        });
        final CountDownLatch cDone = new CountDownLatch(1);
        RequestTask.postTask(new Runnable() {
            @Override
            public void run() {
                ran.add("c");
                cDone.countDown();
            }
        });
        assertTrue(b.cancel(true));
        assertTrue(b.isDone());
        gate.countDown();
        assertTrue(cDone.await(5, TimeUnit.SECONDS));
        // The expected list [a, c] needs c to start only after a finished, and b never to run.
        assertEquals(java.util.Arrays.asList("a", "c"), ran);
    }

    @Test
    public void aTaskThatThrowsIsReportedToTheErrorListener() throws Exception {
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch reported = new CountDownLatch(1);
        RequestTask.setErrorListener(new RequestTask.ErrorListener() {
            @Override
            public void onError(String msg) {
                errors.add(msg);
                reported.countDown();
            }
        });
        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("camera gone");
            }
        });
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertTrue(errors.get(0), errors.get(0).contains("camera gone"));
        // Resets the static listener so later tests do not report into this test's list.
        RequestTask.setErrorListener(null);
    }

    /**
     * Counts done down on either outcome, so the waiting test wakes up whichever result arrives.
     */
    private static class Recorder implements RequestListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onError(NetResult.NetError error) {
            events.add("error");
            done.countDown();
        }

        @Override
        public void onSuccess(NetResult.NetSuccess success) {
            events.add("success");
            done.countDown();
        }
    }

    private static Recorder request(final boolean ok) throws Exception {
        final Recorder recorder = new Recorder();
        // executeRequest is called on the main thread. The wait for the result happens back on the
        // test thread, outside runOnMainSync.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                RequestTask.executeRequest(new RequestHandler() {
                    @Override
                    public NetResult handle(NetResult.NetRequest request) {
                        return ok ? NetResult.success() : NetResult.failure();
                    }
                }, recorder, new NetResult.NetRequest());
            }
        });
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void requestResultReachesSuccessOrErrorListener() throws Exception {
        assertEquals(java.util.Arrays.asList("start", "success"), request(true).events);
        assertEquals(java.util.Arrays.asList("start", "error"), request(false).events);

    }
}
