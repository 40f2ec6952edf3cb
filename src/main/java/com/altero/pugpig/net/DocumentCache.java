package com.altero.pugpig.net;

import com.altero.pugpig.util.RunnableWith;

import java.net.URL;

/**
 * The on-disk copy of a document's remote files, one file per remote URL path.
 */
public interface DocumentCache {
    /** The file: URL where the copy of url is (or would be) kept. */
    URL cacheURLForURL(URL url);

    /**
     * The local file path where the copy of url is, or would be, kept.
     */
    String filePathForURL(URL url);

    /** Downloads url into the cache and reports success on the main thread. */
    void downloadURL(URL url, RunnableWith<Boolean> completion);

    /** True when url has no copy or its copy is older than the max-age it was served with. */
    boolean isURLStale(URL url);
}
