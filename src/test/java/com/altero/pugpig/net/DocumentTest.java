/*
 * Downloads issues from the served feed and checks the state sequence and progress a document
 * reports, the pages left on disk, and how clearing, garbage collection, analytics muting and a
 * manager reset affect it. The test object registers itself as the observer, so
 * observeValueForKeyPath fills the lists that each test asserts on. setUp loads the feed before
 * every test so documents can be found by uuid. download blocks, pumping the main looper, until
 * the document reaches 5 or 0.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGLogAnalytics;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    /**
     * Filled in the order notifications arrive; each test starts with empty lists, since JUnit
     * makes a new instance per test.
     */
    private final ArrayList<Integer> states = new ArrayList<>();
    private final ArrayList<Float> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        content.start();
        ContentServerTestSupport.loadFeed(content.feedURL());
    }

    @After
    public void tearDown() {
        content.stop();
    }

    /**
     * Called through the observers added in download; only the state and downloadProgress key
     * paths are recorded, each read from the document at notification time rather than from the
     * change dictionary.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        Document document = (Document) object;
        if (keyPath.equals("state")) {
            states.add(document.state());
        } else if (keyPath.equals("downloadProgress")) {
            progress.add(document.downloadProgress());
        }
    }

    private Document download(String uuid) throws Exception {
        final Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
        document.addObserver(this, "state", 0, null);
        document.addObserver(this, "downloadProgress", 0, null);
        document.authoriseAndDownload();
        // Waiting for either 5 or 0 means a download that ends at 0 does not run to the ten-second
        // timeout; the callers' assertions then tell the two outcomes apart.
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return document.state() == 5 || document.state() == 0;
            }
        });
        return document;
    }

    private static String page(DocumentDataSource dataSource, int pageNumber) throws Exception {
        // Uses the page URL's path as a local file path, which holds because the download test
        // asserts the file protocol.
        return new String(Files.readAllBytes(new File(dataSource.urlForPageNumber(pageNumber).getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadGoesFrom3To5WithRisingProgressAndPagesOnDisk() throws Exception {
        Document document = download("sample.issue1");

        assertEquals("[3, 4, 5]", states.toString());
        // More than two progress values, none lower than the one before, show progress rising in
        // steps and ending at exactly 1.0.
        assertTrue(progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(1.0f, document.downloadProgress(), 0);
        DocumentDataSource dataSource = document.dataSource();
        assertEquals(3, dataSource.numberOfPages());
        assertEquals("file", dataSource.urlForPageNumber(0).getProtocol());
        assertTrue(page(dataSource, 2).contains("<h1>Features 3</h1>"));
    }

    @Test
    public void clearingContentReturnsTo0() throws Exception {
        final Document document = download("sample.issue2");
        URL firstPage = document.dataSource().urlForPageNumber(0);

        document.clearContent();
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return document.state() == 0;
            }
        });

        // After the download's 3, 4, 5, clearing passes through 6 before reaching 0.
        assertEquals("[3, 4, 5, 6, 0]", states.toString());
        assertNull(document.dataSource());
        assertFalse(new File(firstPage.getPath()).exists());
        assertFalse(document.downloadFailed());
    }

    @Test
    public void garbageCollectingADownloadedIssueLeavesItAt5() throws Exception {
        final Document document = download("sample.issue3");
        // A file written into the issue's cache that no manifest lists, so collection is expected
        // to remove it.
        File stray = new File(document.cache().filePathForURL(new URL("http://127.0.0.1/issues/issue3/old.html")));
        Files.write(stray.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // An asset whose name has a space, listed in the pages' manifest, is needed too.
        File manifest = new File(document.cache().filePathForURL(new URL("http://127.0.0.1/issues/issue3/pages.appcache")));
        // Appending to the cached manifest makes collection treat the asset as listed, so the
        // asset must survive gc.
        Files.write(manifest.toPath(), "cover art.png\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        File asset = new File(document.cache().filePathForURL(new URL("http://127.0.0.1/issues/issue3/cover art.png")));
        Files.write(asset.toPath(), "png".getBytes(StandardCharsets.UTF_8));

        GarbageCollector.sharedGarbageCollector().gc(document);
        // gc sets the state to 6 at once, before its work ends, so the test then waits for 5.
        assertEquals(6, document.state());
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return document.state() == 5;
            }
        });

        assertFalse(stray.exists());
        assertEquals(3, document.dataSource().numberOfPages());
        assertTrue(page(document.dataSource(), 0).contains("<h1>Cover 1</h1>"));
        assertTrue(new File(document.cache().filePathForURL(new URL("http://127.0.0.1/issues/issue3/style.css"))).isFile());
        assertTrue(asset.isFile());
    }

    @Test
    public void aMutedIssuesDownloadGoesUntrackedWhileAnotherIssuesIsTracked() throws Exception {
        KGAnalyticsHelper helper = KGAnalyticsHelper.createSharedInstanceWithAnalytics((KGAnalytics) new KGLogAnalytics().init());
        // issue1 is muted before either download runs, so only issue2's download start event
        // should appear in the log.
        helper.muteUpdatesForDocument(DocumentManager.sharedManager().documentWithUuid("sample.issue1"));

        download("sample.issue1");
        download("sample.issue2");

        assertFalse(AnalyticsTestSupport.logged("EVENT: Download Start: January 2026"));
        assertTrue(AnalyticsTestSupport.logged("EVENT: Download Start: February 2026"));
    }

    @Test
    public void anIssueMarkedForAutomaticDownloadBeforeTheAppResignedIsTrackedSoAfterARelaunch() throws Exception {
        KGAnalyticsHelper.createSharedInstanceWithAnalytics((KGAnalytics) new KGLogAnalytics().init())
                .markAutomaticDocumentDownload(DocumentManager.sharedManager().documentWithUuid("sample.issue2"));
        // Posting the resign notification, then dropping the manager, reloading the feed and
        // creating a new helper, acts out a relaunch; the mark made before it must survive and tag
        // the download as a background one.
        NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        shared.set(null, null);
        ContentServerTestSupport.loadFeed(content.feedURL());
        KGAnalyticsHelper.createSharedInstanceWithAnalytics((KGAnalytics) new KGLogAnalytics().init());

        download("sample.issue2");

        assertTrue(AnalyticsTestSupport.logged("EVENT: Background Download Start: February 2026"));
    }

    @Test
    public void theFeedsPaneModelPicksTheReadersPanesInATurkishLocaleToo() {
        Locale locale = Locale.getDefault();
        // A Turkish default locale changes Java's default case mapping of the letter i; the lookup
        // must still pick the same pane classes.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(VariablePanePartitioning.class, PPConfig.sharedConfig().paneManagerClassForDocument(DocumentManager.sharedManager().documentWithUuid("sample.issue3")));
            assertEquals(VerticalVariablePanePartitioning.class, PPConfig.sharedConfig().paneManagerClassForDocument(DocumentManager.sharedManager().documentWithUuid("sample.issue2")));
        } finally {
            // Restoring the default locale in finally keeps later tests in the same JVM
            // unaffected, even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aRefusedSubscriptionIssueGetsOnlyItsPreviewWhichStaysAfterCollectingAndARestart() throws Exception {
        final Document document = download("sample.special");

        assertEquals("[3, 4, 5]", states.toString());
        assertEquals(2, document.dataSource().numberOfPages());
        assertTrue(page(document.dataSource(), 1).contains("For subscribers."));
        // Only two pages arrive and page1.html from the issue's directory is never stored, so the
        // download keeps a preview rather than the full issue.
        assertFalse(new File(document.cache().filePathForURL(new URL(content.feedURL(), "issues/special/page1.html"))).exists());

        GarbageCollector.sharedGarbageCollector().gc(document);
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return document.state() == 5;
            }
        });
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        // Resetting the manager rebuilds the documents from what is stored, so the next check
        // shows that the two-page preview survives both collection and a restart.
        shared.set(null, null);

        assertEquals(2, DocumentManager.sharedManager().documentWithUuid("sample.special").dataSource().numberOfPages());
    }
}
