/*
 * Builds the purchases manager's authorisation providers from Config and from a served OPDS feed,
 * then exercises sign-in and an owned in-app purchase. feedChanged stores the object of each
 * OPDSChangedNotification, and setupWithFeed relies on it having been set once loadFeed returns,
 * so the observer must be registered in setUp before any load. The manager is a shared singleton,
 * so setUp clears its providers first. tearDown unregisters the test and stops the content server.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PPPurchasesManagerTest {
    @Rule
    public final AnalyticsTestSupport analytics = new AnalyticsTestSupport();
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    /**
     * sharedManager() hands back the one shared manager, so providers from earlier tests remain
     * until resetAuthorisationProviders runs.
     */
    private final PPPurchasesManager manager = PPPurchasesManager.sharedManager();
    private OPDSFeed feed;

    @Before
    public void setUp() throws Exception {
        content.start();
        manager.resetAuthorisationProviders();
        NotificationCenter.addObserver(this, "feedChanged", DocumentManager.OPDSChangedNotification, null);
    }

    @After
    public void tearDown() {
        NotificationCenter.removeObserver(this, null, null);
        content.stop();
    }

    public void feedChanged(Notification notification) {
        feed = (OPDSFeed) notification.object();
    }

    /** Reads the feed and hands it to the purchases manager, as AppDelegate does on OPDSChangedNotification. */
    private void setupWithFeed() throws Exception {
        ContentServerTestSupport.loadFeed(content.feedURL());
        manager.setupWithFeed(feed);
    }

    /**
     * Expects one Pugpig sign-in named Sample subscribers, a single-purchase store auth holding
     * the sample public key, an Amazon subscription authorisation, and three providers in total on
     * DocumentManager.
     */
    private void assertSignInGoogleAndAmazonProviders() {
        assertEquals(1, manager.pugpigAuths.size());
        assertEquals("Sample subscribers", manager.pugpigAuths.get(0).providerName);
        assertEquals("sample-play-public-key", manager.appStoreSingleAuth.key());
        assertTrue(manager.appStoreSubsAuth.amazonAuthorisation instanceof AmazonSubscriptionAuthorisation);
        assertEquals(3, DocumentManager.sharedManager().authProviders().size());
    }

    @Test
    public void configProvidersBuildSignInGoogleAndAmazonAuthorisations() {
        manager.setup();
        assertSignInGoogleAndAmazonProviders();
    }

    @Test
    public void feedProvidersBuildSignInGoogleAndAmazonAuthorisations() throws Exception {
        setupWithFeed();
        assertSignInGoogleAndAmazonProviders();
    }

    @Test
    public void signInWithoutAnAnswerIsANetworkFailure() throws Exception {
        setupWithFeed();
        // Stopping the server after setup means the sign-in request gets no answer.
        content.stop();
        final AuthError[] result = new AuthError[1];
        manager.pugpigAuths.get(0).loginWithSubscriberData(new Dictionary(), new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
            public void run(AuthError error) {
                result[0] = error;
            }
        });
        // runUntil waits until the handler has stored an error; the code is checked only after
        // that.
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals(-2, result[0].code());
    }

    @Test
    public void ownedPurchaseLetsThePaidIssueThroughAndItOpensAsTheIssueNotAPreview() throws Exception {
        setupWithFeed();
        final Document paid = DocumentManager.sharedManager().documentWithUuid("sample.special");
        // setOwned records the product as owned in the billing service and returns a token; the
        // finally block consumes it so the ownership does not carry into other tests.
        String token = InAppBillingService.setOwned("sample.special", InAppBillingService.ITEM_TYPE_INAPP);
        try {
            assertTrue(manager.hasPurchasedDocument(paid));
            // Waits for state 5 before looking for the page in the document's cache.
            paid.authoriseAndDownload();
            ContentServerTestSupport.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return paid.state() == 5;
                }
            });
            // The cached file path is looked up from the page URL resolved against the feed URL.
            assertTrue(new File(paid.cache().filePathForURL(new URL(content.feedURL(), "issues/special/page1.html"))).exists());

            // Opening the document logs an analytics event; the two asserts tell which of the two
            // event names was written.
            Robolectric.buildActivity(DocumentViewController.class).setup().get().openDocument(paid, null);
            assertTrue(AnalyticsTestSupport.logged("EVENT: Edition Opened"));
            assertFalse(AnalyticsTestSupport.logged("EVENT: Preview Opened"));
        } finally {
            InAppBillingService.consumePurchase(token);
        }
    }
}
