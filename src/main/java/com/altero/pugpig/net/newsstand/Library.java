/*
 * Keeps one process-wide pool that runs issue downloads four at a time and queues the rest in
 * arrival order on an unbounded queue. Idle threads, core ones included, end after ten seconds.
 */
package com.altero.pugpig.net.newsstand;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs issue downloads in the background, at most a limited number at a time (4 unless set);
 * the rest wait in order.
 */
public class Library {
    private static Library sharedLibrary;

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private Library() {
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized Library sharedLibrary() {
        if (sharedLibrary == null) {
            sharedLibrary = new Library();
        }
        return sharedLibrary;
    }

    public void downloadIssue(Runnable download) {
        executor.execute(download);
    }

    /**
     * Core and maximum sizes are changed in the order that keeps core from ever exceeding maximum,
     * which the executor rejects.
     */
    private void setActiveConnectionCountLimit(int limit) {
        if (limit > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(limit);
            executor.setCorePoolSize(limit);
        } else {
            executor.setCorePoolSize(limit);
            executor.setMaximumPoolSize(limit);
        }
    }
}
