package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPPurchasesManagerTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    private final PPPurchasesManager manager = PPPurchasesManager.sharedManager();
    private OPDSFeed feed;
    private Dictionary authChange;

    @Before
    public void setUp() throws Exception {
        content.start();
        manager.resetAuthorisationProviders();
        NotificationCenter.addObserver(this, "feedChanged", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "authChanged", "KGAuthChangeNotification", null);
    }

    @After
    public void tearDown() {
        NotificationCenter.removeObserver(this, null, null);
        content.stop();
    }

    public void feedChanged(Notification notification) {
        feed = (OPDSFeed) notification.object();
    }

    public void authChanged(Notification notification) {
        if (notification.userInfo() != null) {
            authChange = notification.userInfo();
        }
    }

    /** Reads the feed and hands it to the purchases manager, as AppDelegate does on OPDSChangedNotification. */
    private void setupWithFeed() throws Exception {
        ContentServerTestSupport.loadFeed(content.feedURL());
        manager.setupWithFeed(feed);
    }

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
    public void signInIsRefusedAndReported() throws Exception {
        setupWithFeed();
        Dictionary subscriber = new Dictionary();
        subscriber.setObject("reader@example.com", "user");
        subscriber.setObject("secret", "password");
        final AuthError[] result = new AuthError[1];
        manager.pugpigAuths.get(0).loginWithSubscriberData(subscriber, error -> result[0] = error);
        ContentServerTestSupport.runUntil(() -> result[0] != null);
        assertEquals(-7, result[0].code());
        assertEquals(Authorisation.ChangeType.error, authChange.objectForKey("type"));
        assertFalse(manager.isPugpigSubscriber());
    }

    @Test
    public void signInWithoutAnAnswerIsANetworkFailure() throws Exception {
        setupWithFeed();
        content.stop();
        final AuthError[] result = new AuthError[1];
        manager.pugpigAuths.get(0).loginWithSubscriberData(new Dictionary(), error -> result[0] = error);
        ContentServerTestSupport.runUntil(() -> result[0] != null);
        assertEquals(-2, result[0].code());
    }

    @Test
    public void paidIssueIsNotDownloadedUnpaidWhileAFreeOneIs() throws Exception {
        setupWithFeed();
        final Document paid = DocumentManager.sharedManager().documentWithUuid("sample.special");
        final Document free = DocumentManager.sharedManager().documentWithUuid("sample.issue1");
        paid.authoriseAndDownload();
        free.authoriseAndDownload();
        // Unpaid, only the paid issue's preview comes down, not its own pages.
        ContentServerTestSupport.runUntil(() -> paid.state() == 5 && free.state() == 5);
        assertFalse(manager.hasPurchasedDocument(paid));
        assertFalse(new java.io.File(paid.cache().filePathForURL(new java.net.URL(content.feedURL(), "issues/special/page1.html"))).exists());
    }

    @Test
    public void ownedPurchaseLetsThePaidIssueThrough() throws Exception {
        setupWithFeed();
        final Document paid = DocumentManager.sharedManager().documentWithUuid("sample.special");
        String token = InAppBillingService.setOwned("sample.special", InAppBillingService.ITEM_TYPE_INAPP);
        try {
            assertTrue(manager.hasPurchasedDocument(paid));
            paid.authoriseAndDownload();
            ContentServerTestSupport.runUntil(() -> paid.state() == 5);
        } finally {
            InAppBillingService.consumePurchase(token);
        }
    }
}
