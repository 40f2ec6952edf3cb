/*
 * Checks that loading the served feed fills the shared manager with documents in feed order, with
 * their names, categories and authorisation flags. It also checks that a reload from a stopped
 * server reports -1 and keeps the documents already loaded.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();

    @Before
    public void setUp() throws Exception {
        content.start();
    }

    @After
    public void tearDown() {
        content.stop();
    }

    /**
     * Collects uuids in the order documents() returns them, so the assertions check order as well
     * as membership.
     */
    private static ArrayList<String> uuids() {
        ArrayList<String> uuids = new ArrayList<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            uuids.add(document.uuid());
        }
        return uuids;
    }

    @Test
    public void feedLoadsIssuesInFeedOrder() throws Exception {
        assertEquals(4, ContentServerTestSupport.loadFeed(content.feedURL()));

        assertEquals("[sample.issue3, sample.issue2, sample.issue1, sample.special]", uuids().toString());
        Document issue3 = DocumentManager.sharedManager().documentWithUuid("sample.issue3");
        assertEquals("March 2026", issue3.name());
        assertEquals("horizontal", issue3.categoryWithScheme("http://schema.pugpig.com/pane_model"));
        assertFalse(issue3.requiresAuthorisation());
        assertTrue(DocumentManager.sharedManager().documentWithUuid("sample.special").requiresAuthorisation());
    }

    @Test
    public void unreachableFeedLeavesTheListAndSaysSo() throws Exception {
        ContentServerTestSupport.loadFeed(content.feedURL());
        // The URL is taken while the server is still running, before stop.
        URL gone = content.feedURL();
        content.stop();

        assertEquals(-1, ContentServerTestSupport.loadFeed(gone));
        assertEquals("[sample.issue3, sample.issue2, sample.issue1, sample.special]", uuids().toString());
        // Restarting leaves a running server for tearDown to stop; start also resets the shared
        // manager.
        content.start();
    }
}
