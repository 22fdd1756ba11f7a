package org.quarira.sdk.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** ThreadUtils provides some helper functions for thread handling */
public final class ThreadUtils {

    /**
     * One worker thread, so tasks run one at a time in the order submitted.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Runs the given task on the shared single-threaded executor. */
    public static void runOnExecutor(final Runnable runnable) {
        executor.execute(runnable);
    }

}
