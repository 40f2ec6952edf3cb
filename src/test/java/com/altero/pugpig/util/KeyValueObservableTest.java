/*
 * Checks KeyValueObservable. A watcher registered for a key gets observeValueForKeyPath on the
 * main thread whenever that key changes, even when the change is made on another thread, and it
 * stops receiving calls after removeObserver. Watcher implements no interface, so the observable
 * reaches observeValueForKeyPath by its name and parameters.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeyValueObservableTest {
    static class Download extends KeyValueObservable {
        void setState() { didChangeValueForKey("state"); }
    }

    public static class Watcher {
        final ArrayList<String> seen = new ArrayList<String>();

        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            seen.add(keyPath + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
        }
    }

    @Test
    public void changesReachObserversOfThatKeyOnTheMainThreadUntilRemoved() throws Exception {
        final Download download = new Download();
        Watcher watcher = new Watcher();
        download.addObserver(watcher, "state", 0, null);
        // This registration never fires, because only state changes in this test.
        download.addObserver(watcher, "downloadProgress", 0, null);

        download.setState();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // A change made on a worker thread is still delivered on the main looper, and idle
                // runs it after join.
                download.setState();
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Both notices, from the test thread and from the worker, ran on main, and none came for
        // downloadProgress.
        assertEquals("[state on main, state on main]", watcher.seen.toString());

        download.removeObserver(watcher, "state");
        download.setState();
        assertEquals(2, watcher.seen.size());
    }
}
