/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and creates new ones when
 * none are free.
 */
package com.dallerio.component.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Runs the task on a background thread.
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
