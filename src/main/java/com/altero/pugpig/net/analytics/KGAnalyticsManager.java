/*
 * Fans each analytics call out to every registered back end through one shared instance.
 * sharedInstance creates it and init reads the saved opt-out; addAnalytics passes the current
 * enabled flag to each back end as it joins, and setEnabled pushes later changes to all of them.
 * Every tracking method and every setter other than setEnabled iterates active(), which is the
 * back-end list while enabled and an empty list otherwise, so that one flag gates every event.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one analytics tracker: hands every call on to the back ends added to it, in the order
 * they were added. While disabled (the user opted out) nothing is handed on. The saved opt-out
 * ("KGAnalyticsManagerDisabled", written by the privacy settings) is read at init, so an opt-out
 * takes effect from the next start.
 */
public class KGAnalyticsManager implements KGAnalytics {
    /**
     * Protected and static, so a subclass can place its own instance here before the first
     * sharedInstance call and have it returned instead.
     */
    protected static KGAnalyticsManager sharedInstance;

    /**
     * A copy-on-write list lets a back end be added while another thread is forwarding an event:
     * the loop walks a snapshot, so it neither throws nor reaches the newcomer mid-event.
     */
    private final List<KGAnalytics> analytics = new CopyOnWriteArrayList<KGAnalytics>();
    /**
     * False until init reads the saved opt-out, so an instance used without init forwards nothing.
     */
    private boolean enabled;

    /**
     * The first call builds and initialises the instance; later calls return that same instance.
     */
    public static KGAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = (KGAnalyticsManager) new KGAnalyticsManager().init();
        }
        return sharedInstance;
    }

    @Override
    public Object init() {
        // A saved true starts the manager disabled; any other result leaves it enabled.
        enabled = !new UserDefaults().boolForKey("KGAnalyticsManagerDisabled");
        return this;
    }

    @Override
    public Object init(Dictionary analyticsSettings) {
        // The settings are ignored; the manager configures itself only from the saved opt-out.
        return init();
    }

    /**
     * The back end takes on the manager's enabled state, so a back end with its own opt-out hears
     * of the user's choice.
     */
    public void addAnalytics(KGAnalytics backEnd) {
        // No duplicate check is made: a back end added twice receives every forwarded call twice.
        backEnd.setEnabled(enabled);
        analytics.add(backEnd);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // setEnabled bypasses active(), so back ends hear of an opt-out even though the manager
        // then stops forwarding. The choice is not written back to the saved defaults here.
        this.enabled = enabled;
        for (KGAnalytics a : analytics) a.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private List<KGAnalytics> active() {
        // Events sent while disabled are dropped, not queued: re-enabling does not replay them.
        return enabled ? analytics : Collections.<KGAnalytics>emptyList();
    }

    @Override
    public void setVersion(String version) {
        // While disabled, setters such as this one are dropped too, so a back end only learns the
        // version if it is set again after re-enabling.
        for (KGAnalytics a : active()) a.setVersion(version);
    }

    @Override
    public void setAppName(String appName) {
        for (KGAnalytics a : active()) a.setAppName(appName);
    }

    @Override
    public void setFeedName(String feedName) {
        for (KGAnalytics a : active()) a.setFeedName(feedName);
    }

    @Override
    public void setCustomUserProperties(Dictionary props) {
        for (KGAnalytics a : active()) a.setCustomUserProperties(props);
    }

    @Override
    public void setScreen(String screen) {
        // The three setScreen overloads each call their matching overload, so the document or
        // scrapbook form reaches back ends with that context intact.
        for (KGAnalytics a : active()) a.setScreen(screen);
    }

    @Override
    public void setScreen(String screen, Document doc) {
        for (KGAnalytics a : active()) a.setScreen(screen, doc);
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook) {
        for (KGAnalytics a : active()) a.setScreen(screen, scrapbook);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        // The page control is handed on as the same object, not a copy of its state.
        for (KGAnalytics a : active()) a.setPageViewInPageControl(pageControl);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
        for (KGAnalytics a : active()) a.setPageViewInPageControl(pageControl, doc);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
        for (KGAnalytics a : active()) a.setPageViewInPageControl(pageControl, scrapbook);
    }

    @Override
    public void trackDownloadStart(Document doc) {
        // Manual download start, end and failure are separate calls from the auto-download ones;
        // the manager does not pair or deduplicate them.
        for (KGAnalytics a : active()) a.trackDownloadStart(doc);
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        for (KGAnalytics a : active()) a.trackDownloadEnd(doc);
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        for (KGAnalytics a : active()) a.trackDownloadFailed(doc);
    }

    @Override
    public void trackAutoDownloadStart(Document doc) {
        // Auto-download events are routed exactly like the manual ones; which kind to send is the
        // caller's choice.
        for (KGAnalytics a : active()) a.trackAutoDownloadStart(doc);
    }

    @Override
    public void trackAutoDownloadEnd(Document doc) {
        for (KGAnalytics a : active()) a.trackAutoDownloadEnd(doc);
    }

    @Override
    public void trackAutoDownloadFailed(Document doc) {
        for (KGAnalytics a : active()) a.trackAutoDownloadFailed(doc);
    }

    @Override
    public void trackPreviewAction(Document doc) {
        for (KGAnalytics a : active()) a.trackPreviewAction(doc);
    }

    @Override
    public void trackPreviewOpen(Document doc) {
        for (KGAnalytics a : active()) a.trackPreviewOpen(doc);
    }

    @Override
    public void trackTextResize(String newSize) {
        for (KGAnalytics a : active()) a.trackTextResize(newSize);
    }

    @Override
    public void trackFilterClicked(String filterName) {
        for (KGAnalytics a : active()) a.trackFilterClicked(filterName);
    }

    @Override
    public void trackLogin() {
        for (KGAnalytics a : active()) a.trackLogin();
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        // The error object is passed through untouched; turning it into an event is left to each
        // back end.
        for (KGAnalytics a : active()) a.trackLoginFailedWithError(error);
    }

    @Override
    public void trackLogout() {
        for (KGAnalytics a : active()) a.trackLogout();
    }

    @Override
    public void trackSubscriptionAction() {
        for (KGAnalytics a : active()) a.trackSubscriptionAction();
    }

    @Override
    public void trackSubscriptionChosen(String productId) {
        for (KGAnalytics a : active()) a.trackSubscriptionChosen(productId);
    }

    @Override
    public void trackSingleIssuePurchase(String productId, String currency, double amount, String transactionId, String storeProvider) {
        // All five purchase arguments go through in the same order, with no conversion or rounding
        // of the amount.
        for (KGAnalytics a : active()) a.trackSingleIssuePurchase(productId, currency, amount, transactionId, storeProvider);
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String currency, double amount, String transactionId, String storeProvider) {
        for (KGAnalytics a : active()) a.trackSubscriptionPurchase(productId, currency, amount, transactionId, storeProvider);
    }

    @Override
    public void trackOPDSFeedChecked(String feedUrl) {
        for (KGAnalytics a : active()) a.trackOPDSFeedChecked(feedUrl);
    }

    @Override
    public void trackArchive(Document doc) {
        for (KGAnalytics a : active()) a.trackArchive(doc);
    }

    @Override
    public void trackDownloadAction(Document doc) {
        for (KGAnalytics a : active()) a.trackDownloadAction(doc);
    }

    @Override
    public void trackUpdateAction(Document doc) {
        for (KGAnalytics a : active()) a.trackUpdateAction(doc);
    }

    /**
     * Document-based calls pass the Document object itself to each back end in turn.
     */
    @Override
    public void trackDocumentOpen(Document doc) {
        for (KGAnalytics a : active()) a.trackDocumentOpen(doc);
    }

    @Override
    public void trackBuyAction(Document doc) {
        for (KGAnalytics a : active()) a.trackBuyAction(doc);
    }

    @Override
    public void trackRefreshAction(Document doc) {
        for (KGAnalytics a : active()) a.trackRefreshAction(doc);
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        for (KGAnalytics a : active()) a.trackExternalLinkOpened(url);
    }

    @Override
    public void trackFullScreenImage(String fullScreenURL) {
        for (KGAnalytics a : active()) a.trackFullScreenImage(fullScreenURL);
    }

    /**
     * The hidden flag is forwarded as given, so showing and hiding are both reported through this
     * one call.
     */
    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        for (KGAnalytics a : active()) a.trackTableOfContentsHidden(hidden);
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        for (KGAnalytics a : active()) a.trackTableOfContentsItemClicked();
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        for (KGAnalytics a : active()) a.trackNavigatorHidden(hidden);
    }

    @Override
    public void trackNavigatorItemClicked() {
        for (KGAnalytics a : active()) a.trackNavigatorItemClicked();
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        for (KGAnalytics a : active()) a.trackAddToScrapbook(scrapbook);
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        for (KGAnalytics a : active()) a.trackRemoveFromScrapbook(scrapbook);
    }

    @Override
    public void trackCustomHTMLInteraction(String params) {
        for (KGAnalytics a : active()) a.trackCustomHTMLInteraction(params);
    }

    @Override
    public void trackShareOpened() {
        for (KGAnalytics a : active()) a.trackShareOpened();
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String activityType, boolean successful) {
        // The successful flag is passed through, so an unsuccessful share is still reported.
        for (KGAnalytics a : active()) a.trackShare(pageControl, activityType, successful);
    }

    @Override
    public void trackSearchOpened() {
        for (KGAnalytics a : active()) a.trackSearchOpened();
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        for (KGAnalytics a : active()) a.trackSearchPerformed(searchControl);
    }

    @Override
    public void trackSoundPlayerOpened() {
        for (KGAnalytics a : active()) a.trackSoundPlayerOpened();
    }

    @Override
    public void trackSoundStarted(String soundURL) {
        for (KGAnalytics a : active()) a.trackSoundStarted(soundURL);
    }

    @Override
    public void trackSoundStopped(String soundURL) {
        for (KGAnalytics a : active()) a.trackSoundStopped(soundURL);
    }

    @Override
    public void trackPromoClicked(String promoURL) {
        for (KGAnalytics a : active()) a.trackPromoClicked(promoURL);
    }

    @Override
    public void trackProductShared(String productURL) {
        for (KGAnalytics a : active()) a.trackProductShared(productURL);
    }

    @Override
    public void trackProductShopped(String productURL) {
        for (KGAnalytics a : active()) a.trackProductShopped(productURL);
    }

    @Override
    public void trackProductTapped(String productURL) {
        for (KGAnalytics a : active()) a.trackProductTapped(productURL);
    }

    @Override
    public void trackWishlistAdd(String productURL) {
        // Each wishlist call takes a product URL string and forwards it unchanged,
        // trackWishlistClear included.
        for (KGAnalytics a : active()) a.trackWishlistAdd(productURL);
    }

    @Override
    public void trackWishlistRemove(String productURL) {
        for (KGAnalytics a : active()) a.trackWishlistRemove(productURL);
    }

    @Override
    public void trackWishlistClear(String productURL) {
        for (KGAnalytics a : active()) a.trackWishlistClear(productURL);
    }

    @Override
    public void trackWishlistShare(String productURL) {
        for (KGAnalytics a : active()) a.trackWishlistShare(productURL);
    }

    @Override
    public void trackUserDataCapture() {
        for (KGAnalytics a : active()) a.trackUserDataCapture();
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        for (KGAnalytics a : active()) a.trackUserDataCaptureSkipped();
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        // The exception arrives as an argument and is handed on; nothing here throws or logs it.
        for (KGAnalytics a : active()) a.trackUserDataCaptureFailedWithError(error);
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, String eventValue, ArrayList<String> arguments) {
        // The two overloads differ only in eventValue and each calls its own counterpart; the
        // arguments list is shared with the caller, not copied.
        for (KGAnalytics a : active()) a.trackCurrentScreenEvent(eventName, eventValue, arguments);
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, ArrayList<String> arguments) {
        for (KGAnalytics a : active()) a.trackCurrentScreenEvent(eventName, arguments);
    }

    @Override
    public void trackBackgroundPushReceived() {
        for (KGAnalytics a : active()) a.trackBackgroundPushReceived();
    }

    @Override
    public void trackBackgroundEvent(String name, ArrayList<String> arguments) {
        // Background events pass through the same enabled gate as foreground ones.
        for (KGAnalytics a : active()) a.trackBackgroundEvent(name, arguments);
    }

    @Override
    public void trackBackgroundEvent(String name, Document doc, ArrayList<String> arguments) {
        for (KGAnalytics a : active()) a.trackBackgroundEvent(name, doc, arguments);
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        // Foreground and background transitions are forwarded like any other event, so while
        // disabled the back ends see neither.
        for (KGAnalytics a : active()) a.trackApplicationWillEnterForeground();
    }

    @Override
    public void trackApplicationDidEnterBackground() {
        for (KGAnalytics a : active()) a.trackApplicationDidEnterBackground();
    }

    @Override
    public void trackViewWillAppear(ViewController controller) {
        for (KGAnalytics a : active()) a.trackViewWillAppear(controller);
    }

    @Override
    public void trackViewWillDisappear(ViewController controller) {
        // View appearance calls pass the controller itself; the manager keeps no record of which
        // views are visible.
        for (KGAnalytics a : active()) a.trackViewWillDisappear(controller);
    }
}
