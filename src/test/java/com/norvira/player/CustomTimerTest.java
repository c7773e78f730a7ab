/*
 * Checks, with a factory that counts the tasks it builds and their runs, that CustomTimer builds a
 * single task for two starts in a row and runs it repeatedly. It also checks that endTimer stops
 * the runs, that a restart builds a fresh task, and that a timer built with false as its second
 * argument builds none when started.
 */
package com.norvira.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomTimerTest {
    private final AtomicInteger tasks = new AtomicInteger();
    private final AtomicInteger runs = new AtomicInteger();
    private final ICustomTaskFactory factory = () -> {
        tasks.incrementAndGet();
        return new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
    };

    @Test
    public void runsOneTimerAtATimeStopsAtEndAndStartsAgain() throws Exception {
        CustomTimer timer = new CustomTimer(factory, true, 10);
        timer.startTimer();
        timer.startTimer();
        assertEquals(1, tasks.get());
        Thread.sleep(100);
        timer.endTimer();
        // The 20 ms wait lets a run already under way finish before the count is fixed; the next
        // 100 ms must then add no run.
        Thread.sleep(20);
        int ended = runs.get();
        assertTrue(ended > 0);
        Thread.sleep(100);
        assertEquals(ended, runs.get());
        timer.startTimer();
        Thread.sleep(100);
        timer.endTimer();
        assertEquals(2, tasks.get());
        assertTrue(runs.get() > ended);
        new CustomTimer(factory, false).startTimer();
        assertEquals(2, tasks.get());
    }
}
