/*
 * Each call starts its own thread, sends the request, then posts the response, body and any
 * exception to the main queue.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dispatch;

/**
 * Performs one request on a background thread and hands the result to its handler on the main
 * thread.
 */
public class AsynchronousDownloader {

    public void initWithRequest(final URLRequest request, final AsynchronousDownloadCompletionHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                // A one-element array lets send fill in the response as an out-parameter while
                // staying final for the posted runnable.
                final URLResponse[] response = new URLResponse[1];
                byte[] data = null;
                Exception error = null;
                try {
                    data = request.send(response);
                } catch (Exception e) {
                    error = e;
                }
                // Final copies are needed because the anonymous runnable can only capture
                // effectively final locals.
                final byte[] finalData = data;
                final Exception finalError = error;
                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        handler.run(response[0], finalData, finalError);
                    }
                });
            }
        }).start();
    }
}
