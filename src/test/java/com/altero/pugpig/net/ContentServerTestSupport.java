/*
 * Gives each network test a served sample content directory and a fresh shared DocumentManager,
 * and lets it wait on asynchronous work by pumping the main looper. start must run before feedURL
 * or loadFeed, and stop releases the server. loadFeed blocks through runUntil until the feed's
 * completion runs.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

/** Starts the content stand-in on loopback and gives each test a fresh DocumentManager. */
public class ContentServerTestSupport {
    public ContentServer server;

    public void start() throws Exception {
        // Port 0 lets the server pick a free port, so feedURL has to ask the server for its
        // address.
        server = new ContentServer(new File("stubs/content"), 0);
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        // Clearing the static field by reflection makes the next sharedManager() call build a new
        // manager, so no documents carry over from an earlier test.
        shared.set(null, null);
        DocumentManager.setUseCacheAge(false);
        // An app launched by an earlier test leaves its AppDelegate observing feed changes.
        Field observers = NotificationCenter.class.getDeclaredField("registrations");
        observers.setAccessible(true);
        for (java.util.Iterator<?> it = ((java.util.List<?>) observers.get(null)).iterator(); it.hasNext();) {
            Object registration = it.next();
            Field observer = registration.getClass().getDeclaredField("observer");
            observer.setAccessible(true);
            if (observer.get(registration) instanceof com.altero.pugpig.products.AppDelegate) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the registry list.
                it.remove();
            }
        }
    }

    public void stop() {
        server.stop();
    }

    public URL feedURL() throws Exception {
        return new URL(server.feedURL());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs only what is already due on the main looper; the short sleep gives
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Loads the feed and returns the completion's count. */
    public static int loadFeed(URL url) throws Exception {
        // A one-element array lets the anonymous callback store the count, since a captured local
        // must stay final.
        final Integer[] result = new Integer[1];
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, false, true, new RunnableWith<Integer>() {
            public void run(Integer added) {
                result[0] = added;
            }
        });
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }
}
