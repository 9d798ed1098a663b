package de.rendavia.mticket.common;

import android.content.Context;

public final class ThreadCounts {

    private static final int MAX_DOWNLOAD_THREADS = 4;

    private ThreadCounts() {
    }

    /**
     * @return the number of parallel downloads: one per processor, at most four
     */
    public static int getThreadCount(Context context) {
        return Math.max(1, Math.min(MAX_DOWNLOAD_THREADS, Runtime.getRuntime().availableProcessors()));
    }
}
