/*
 * Drives a PagedDocControl bound to a downloaded issue with single-pane partitioning and records
 * what it reports: page-number changes through key-value observing, and followed links and
 * commands in the app's scheme through its delegate. setUp sets the data source and page 0 before
 * it adds the observer, so only the moves made in the tests themselves are recorded.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagedDocControlTest {
    private final ReaderContent content = new ReaderContent();
    /**
     * Each entry is keyPath=pageNumber, with the page number read when the change notice arrives.
     */
    private final ArrayList<String> changes = new ArrayList<>();
    private final ArrayList<URL> links = new ArrayList<>();
    private final ArrayList<String> commands = new ArrayList<>();
    private PagedDocControl pageControl;
    private Document document;

    @Before
    public void setUp() throws Exception {
        document = content.start("sample.issue1");
        pageControl = new PagedDocControl(Robolectric.buildActivity(Activity.class).setup().get());
        pageControl.setDelegate(new PagedDocControl.Delegate() {
            public boolean documentDidClickLink(PagedDocControl doc, URL url) {
                links.add(url);
                return true;
            }

            public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
                // Records a command as its host and query, which reduces a command URL to its name
                // and arguments.
                commands.add(command.getHost() + " " + command.getQuery());
            }
        });
        pageControl.setDataSource(document.dataSource(), document.imageStore(), document.paneManagerWithClass(SinglePanePartitioning.class));
        // Page 0 is set before addObserver, so this first move is not recorded.
        pageControl.setPageNumber(0);
        pageControl.addObserver(this, "pageNumber", 0, null);
    }

    @After
    public void tearDown() {
        content.stop();
    }

    /**
     * Called on pageNumber changes; it reads the number from the control rather than from the
     * change dictionary.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        changes.add(keyPath + "=" + pageControl.pageNumber());
    }

    private String loaded() {
        // Returns the URL last loaded into the control's web view, which serves as the page's own
        // address.
        return shadowOf(pageControl.webView()).getLastLoadedUrl();
    }

    @Test
    public void pagesOutsideTheDocumentAreIgnoredAndOnlyRealMovesAreAnnounced() {
        // With three panes, valid numbers run from 0 to 2. Page 3 and pane -1 are therefore both
        // ignored, and the page stays 0 with no change announced.
        pageControl.setPageNumber(3);
        pageControl.setPaneNumber(-1);

        assertEquals(0, pageControl.pageNumber());
        assertEquals(3, pageControl.numberOfPanes());
        assertTrue(changes.isEmpty());

        // A move to pane 1 sets the page to 1 and is announced exactly once.
        pageControl.setPaneNumber(1);
        assertEquals("[pageNumber=1]", changes.toString());
    }

    @Test
    public void linksGoToTheDelegateAndPugpigUrlsAsCommands() {
        android.webkit.WebViewClient client = shadowOf(pageControl.webView()).getWebViewClient();

        // Returning true means the control handled the URL itself: an outside link goes to the
        // delegate, and a URL in the app's scheme runs as a command.
        assertTrue(client.shouldOverrideUrlLoading(pageControl.webView(), "http://127.0.0.1:1/elsewhere.html"));
        assertTrue(client.shouldOverrideUrlLoading(pageControl.webView(), "pugpig://pugpigPredicate?predicate=x"));
        // The page's own URL is left for the web view to load, so the delegate sees nothing for
        // it.
        assertEquals(false, client.shouldOverrideUrlLoading(pageControl.webView(), loaded()));

        assertEquals("[http://127.0.0.1:1/elsewhere.html]", links.toString());
        assertEquals("[pugpigPredicate predicate=x]", commands.toString());
    }
}
