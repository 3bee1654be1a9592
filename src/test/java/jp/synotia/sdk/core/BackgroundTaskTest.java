/*
 * Tests BackgroundTask on the shared ThreadManager executor. compute runs off the calling thread,
 * and the result goes to onResult or a ResultListener on the main looper. A task cancelled before
 * it runs reports nothing. fail records a status, message and cause, which the listener receives
 * as a TaskResult.
 */
package jp.synotia.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import jp.synotia.sdk.core.BackgroundTask.TaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /**
     * These lists are filled by the callbacks on the main looper, so their sizes show how many
     * results were delivered.
     */
    private final List<TaskResult> errors = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private Thread computeThread;

    @Test
    public void resultReachesMainThread() throws Exception {
        BackgroundTask<String> task = new BackgroundTask<String>() {
            @Override
            public String compute() {
                computeThread = Thread.currentThread();
                return "value";
            }

            @Override
            public void onResult(int status, String value, TaskResult error) {
                // This runs only when runInBackground idles the main looper, so this check proves
                // the result left the compute thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                // A successful compute reports status 0 and a null error.
                assertEquals(0, status);
                values.add(value);
                errors.add(error);
            }
        };
        runInBackground(task);

        assertNotSame(Thread.currentThread(), computeThread);
        assertEquals("value", values.get(0));
        assertNull(errors.get(0));
    }

    @Test
    public void listenerGetsFailureAndCancelledTaskReportsNothing() throws Exception {
        // For a failure, the status argument equals the TaskResult's own status.
        ResultListener<String> listener = (status, value, error) -> {
            assertEquals(status, error.getStatus());
            values.add(value);
            errors.add(error);
        };
        final Exception cause = new IllegalStateException("gone");
        BackgroundTask<String> failing = new BackgroundTask<String>(listener) {
            @Override
            public String compute() {
                // fail is called inside compute, and the listener then receives the recorded
                // status, message and cause.
                fail(404, "missing", cause);
                return null;
            }
        };
        BackgroundTask<String> cancelled = new BackgroundTask<String>(listener) {
            @Override
            public String compute() {
                return "late";
            }
        };
        // Cancelling before execution means that, of the two tasks run, only the failing one
        // reaches the listener.
        cancelled.cancel();
        runInBackground(cancelled);
        runInBackground(failing);

        assertEquals(1, errors.size());
        assertEquals(404, errors.get(0).getStatus());
        assertEquals("missing", errors.get(0).getMessage());
        assertSame(cause, errors.get(0).getError());
        try {
            // Status 0 is reserved for success, so fail throws IllegalArgumentException instead of
            // recording it.
            failing.fail(0, "success is no failure", null);
            fail("status 0 is success");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Shutting down the pool and awaiting termination lets the background work finish before the
     * main looper is idled to run the posted callbacks. ThreadManager hands out a fresh executor
     * after shutdown, so later calls still work.
     */
    private static void runInBackground(BackgroundTask<?> task) throws InterruptedException {
        ExecutorService executor = ThreadManager.getExecutor();
        executor.execute(task);
        ThreadManager.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
