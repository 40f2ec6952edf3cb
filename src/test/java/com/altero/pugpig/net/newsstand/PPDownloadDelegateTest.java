/*
 * Installs a PPDownloadDelegate on the shared DocumentManager and observes one document's state
 * key with the test as observer. It records each state value in order as the download runs, waits
 * until five values are recorded, and compares them with the exact expected sequence. A sixth
 * change after the wait ends would not fail the assert.
 */
package com.altero.pugpig.net.newsstand;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPDownloadDelegateTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    private final ArrayList<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        content.start();
        ContentServerTestSupport.loadFeed(content.feedURL());
    }

    @After
    public void tearDown() {
        // The shared garbage collector stays registered for DataSourceReadyNotification after the
        // test; removing it keeps it from acting on documents in later tests.
        NotificationCenter.removeObserver(GarbageCollector.sharedGarbageCollector(), Document.DataSourceReadyNotification, null);
        content.stop();
    }

    /**
     * Called on each change to the observed state key; the change dictionary is ignored and the
     * value is read from the document itself.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        states.add(((Document) object).state());
    }

    @Test
    public void eachCompletedDownloadIsGarbageCollected() throws Exception {
        DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
        final Document document = DocumentManager.sharedManager().documentWithUuid("sample.issue1");
        document.addObserver(this, "state", 0, null);

        document.authoriseAndDownload();
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return states.size() == 5;
            }
        });

        assertEquals("[3, 4, 5, 6, 5]", states.toString());
    }
}
