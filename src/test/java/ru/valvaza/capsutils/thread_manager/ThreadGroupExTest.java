/*
 * Checks that ThreadGroupEx starts a named worker once even when asked twice, reports only that
 * name as running, and interrupts it when it is stopped by that name.
 */
package ru.valvaza.capsutils.thread_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThreadGroupExTest {
    @Test
    public void refusesADuplicateWorkerAndStopsItByName() throws Exception {
        ThreadGroupEx group = new ThreadGroupEx("TEST");
        AtomicInteger started = new AtomicInteger();
        CountDownLatch stopped = new CountDownLatch(1);
        Runnable worker = () -> {
            started.incrementAndGet();
            try {
                // The long sleep means only an interrupt ends the worker early, so the latch below
                // counts down only if stopThread interrupts it.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                stopped.countDown();
            }
        };

        group.startNewThread(worker, "worker", false);
        // A second start under the same name; the count of 1 asserted at the end shows it ran no
        // second copy.
        group.startNewThread(worker, "worker", false);
        assertTrue(group.isRun("worker"));
        assertFalse(group.isRun("other"));

        group.stopThread("worker");
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertEquals(1, started.get());
    }
}
