/*
 * Tests ThreadManager's pool size, handlers and shutdown. setPoolSize takes effect for the next
 * executor. The worker handler runs off the main thread, while the main handler is bound to the
 * main looper. shutdown stops both the executor and the worker, so later getters build new ones.
 */
package jp.synotia.sdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadManagerTest {

    @Test
    public void handlersAndExecutorAreFreshAfterShutdown() throws Exception {
        // Shutting down first makes the next getExecutor build a pool with the size set just
        // after.
        ThreadManager.shutdown();
        ThreadManager.setPoolSize(3);
        ExecutorService executor = ThreadManager.getExecutor();
        // Three tasks that each wait for the others finish only on three threads.
        final CountDownLatch together = new CountDownLatch(3);
        // Each task waits until all three have counted down, so with fewer than three threads the
        // latch would not reach zero within ten seconds.
        for (int i = 0; i < 3; i++) {
            executor.execute(() -> {
                together.countDown();
                try {
                    together.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        assertTrue(together.await(10, TimeUnit.SECONDS));

        Handler worker = ThreadManager.getWorkerHandler();
        assertRunsOffMainThread(worker);
        assertSame(Looper.getMainLooper(), ThreadManager.getMainHandler().getLooper());

        ThreadManager.shutdown();
        assertTrue(executor.isShutdown());
        assertNotSame(executor, ThreadManager.getExecutor());
        // post returns false because the old worker's looper has quit.
        assertFalse(worker.post(() -> { }));
        Handler fresh = ThreadManager.getWorkerHandler();
        assertNotSame(worker, fresh);
        assertRunsOffMainThread(fresh);
        // Pool size is static state, so it is set back to 2 for later tests.
        ThreadManager.setPoolSize(2);
    }

    /**
     * Waits up to ten seconds for the handler to run a task, then checks that the task ran on a
     * thread other than the caller's.
     */
    private static void assertRunsOffMainThread(Handler handler) throws InterruptedException {
        final Thread[] ran = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            ran[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ran[0]);
    }
}
