/*
 * Checks that ThreadPool.execute runs both a plain Runnable and a FutureTask, and that
 * ThreadPool.cancel cancels a task that is already running and interrupts its thread.
 */
package com.telmetro.dadpat.niosocketlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void runsTasksAndCancelInterruptsARunningOne() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        ThreadPool.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        FutureTask<String> done = new FutureTask<>(() -> "done");
        ThreadPool.execute(done);
        assertEquals("done", done.get(5, TimeUnit.SECONDS));

        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        // The 10-second sleep is longer than the 5-second wait below, so the latch can only be
        // counted down in time by an interrupt.
        FutureTask<Void> running = new FutureTask<>(() -> {
            started.countDown();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return null;
        });
        ThreadPool.execute(running);
        // The test waits until the task has started, so cancel hits a running task rather than one
        // still in the queue.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        ThreadPool.cancel(running);
        assertTrue(running.isCancelled());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }
}
