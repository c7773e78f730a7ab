/*
 * Stand-in for Android's own running of its loopers, under Robolectric's paused looper: the
 * example and the tests step the main looper through fake time, and every other looper (ExoPlayer's
 * playback thread among them) with it. See README "Stand-ins".
 */
package com.norvira.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class MainLoop {

    private MainLoop() {
    }

    /** Steps until the condition holds; false once realTimeoutMs of real time have gone by. */
    public static boolean runUntil(BooleanSupplier condition, long realTimeoutMs) {
        long deadline = System.currentTimeMillis() + realTimeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Steps through fakeMs of fake time. */
    public static void runFor(long fakeMs) {
        for (long ms = 0; ms < fakeMs; ms += 10) {
            step();
        }
    }

    /** 10 ms of fake time on the main looper, what is due on the others, and 1 ms of real time for I/O. */
    public static void step() {
        // Unlike Android, the main looper runs nothing and its clock stands still between calls to
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
