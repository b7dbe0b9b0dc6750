package com.almetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;

/** Runs the paused main looper until a condition holds: Volley and OkHttp answer on it. */
final class Wait {
    /**
     * Twenty seconds, then the test fails instead of hanging.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            // Otherwise replies queued on the paused looper never run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
