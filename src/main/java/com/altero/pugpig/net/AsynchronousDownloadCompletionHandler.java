package com.altero.pugpig.net;

/**
 * Called on the main thread when an AsynchronousDownloader finishes. A transport failure gives a
 * null response and data and the exception; an HTTP error status still gives its body.
 */
public interface AsynchronousDownloadCompletionHandler {
    /**
     * error is the exception the request threw, otherwise null.
     */
    void run(URLResponse response, byte[] data, Exception error);
}
