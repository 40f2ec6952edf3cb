/*
 * Declares every analytics callback the app reports to. These cover setup and enablement, context
 * values such as app name, version and feed, and the current screen or page. They also cover
 * single events for downloads, purchases, library and reader actions, sharing, search, media,
 * commerce, user data capture and app or view lifecycle. Setters change what later events are
 * attributed to, while each track method reports one occurrence. KGAnalyticsContext, shown below,
 * implements it by keeping the context in a dictionary.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public interface KGAnalytics {
  /**
   * Returns Object rather than void; KGAnalyticsContext returns itself, so the call can be chained
   * after construction.
   */
  Object init();

  /**
   * KGAnalyticsContext ignores the settings and simply runs the no-argument init.
   */
  Object init(Dictionary analyticsSettings);

  // ----
  // enabled
  void setEnabled(boolean enabled);

  boolean isEnabled();

  // ----
  // context
  void setVersion(String version);

  void setAppName(String appName);

  void setFeedName(String feedName);

  /**
   * KGAnalyticsContext replaces a null map with an empty one.
   */
  void setCustomUserProperties(Dictionary props);

  // ----
  // current context
  void setScreen(String screen);

  /**
   * In KGAnalyticsContext each screen setter replaces the current screen name; the Document
   * overload keeps that edition's details in the context, the other two clear them.
   */
  void setScreen(String screen, Document doc);

  void setScreen(String screen, Scrapbook scrapbook);

  /**
   * Page-view setters describe the page showing in the control; in KGAnalyticsContext only the
   * Document overload also sets the current screen, to /Edition/PageView.
   */
  void setPageViewInPageControl(PagedDocControl pageControl);

  void setPageViewInPageControl(PagedDocControl pageControl, Document doc);

  void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);

  // ----
  // download/preview actions
  void trackDownloadStart(Document doc);

  void trackDownloadEnd(Document doc);

  void trackDownloadFailed(Document doc);

  void trackAutoDownloadStart(Document doc);

  void trackAutoDownloadEnd(Document doc);

  void trackAutoDownloadFailed(Document doc);

  void trackPreviewAction(Document doc);

  void trackPreviewOpen(Document doc);

  // ----
  // UI actions
  public void trackTextResize(String newSize);

  public void trackFilterClicked(String filterName);

  // ----
  // purchase events
  void trackLogin();

  void trackLoginFailedWithError(AuthError error);

  void trackLogout();

  void trackSubscriptionAction();

  void trackSubscriptionChosen(String productId);

  /**
   * Price is passed as a double with a separate currency code; KGAnalyticsContext prefixes
   * storeProvider to the subscriber status it saves for both purchase kinds.
   */
  void trackSingleIssuePurchase(String productId, String currency, double amount, String transactionId,
      String storeProvider);

  void trackSubscriptionPurchase(String productId, String currency, double amount,
      String transactionId, String storeProvider);

  // ----
  // library actions
  void trackOPDSFeedChecked(String feedUrl);

  void trackArchive(Document doc);

  void trackDownloadAction(Document doc);

  void trackUpdateAction(Document doc);

  void trackDocumentOpen(Document doc);

  void trackBuyAction(Document doc);

  void trackRefreshAction(Document doc);

  // ----
  // specific actions within the reader
  public void trackExternalLinkOpened(String url);

  public void trackFullScreenImage(String fullScreenURL);

  public void trackTableOfContentsHidden(boolean hidden);

  public void trackTableOfContentsItemClicked();

  public void trackNavigatorHidden(boolean hidden);

  public void trackNavigatorItemClicked();

  public void trackAddToScrapbook(Scrapbook scrapbook);

  public void trackRemoveFromScrapbook(Scrapbook scrapbook);

  // ----
  // specific actions from within custom HTML
  public void trackCustomHTMLInteraction(String params);

  // ----
  // share events
  public void trackShareOpened();

  public void trackShare(PagedDocControl pageControl, String activityType, boolean successful);

  // ---
  // search events
  public void trackSearchOpened();

  public void trackSearchPerformed(SearchControl searchControl);

  // ---
  // playing media
  public void trackSoundPlayerOpened();

  public void trackSoundStarted(String soundURL);

  public void trackSoundStopped(String soundURL);

  // ---
  // commerce events
  // promos
  public void trackPromoClicked(String promoURL);

  // store
  public void trackProductShared(String productURL);

  public void trackProductShopped(String productURL);

  public void trackProductTapped(String productURL);

  // wishlist
  public void trackWishlistAdd(String productURL);

  public void trackWishlistRemove(String productURL);

  public void trackWishlistClear(String productURL);

  public void trackWishlistShare(String productURL);

  // capturing user data
  public void trackUserDataCapture();

  public void trackUserDataCaptureSkipped();

  public void trackUserDataCaptureFailedWithError(Exception error);

  // ---
  // current screen event tracking
  public void trackCurrentScreenEvent(String eventName, String eventValue,
      ArrayList<String> arguments);

  public void trackCurrentScreenEvent(String eventName, ArrayList<String> arguments);

  // ---
  // background event tracking
  public void trackBackgroundPushReceived();

  /**
   * KGAnalyticsContext forwards this to the three-argument form with a null Document.
   */
  public void trackBackgroundEvent(String name, ArrayList<String> arguments);

  public void trackBackgroundEvent(String name, Document doc, ArrayList<String> arguments);

  // ---
  // appication/view lifecycle
  public void trackApplicationWillEnterForeground();

  public void trackApplicationDidEnterBackground();

  /**
   * In KGAnalyticsContext both foreground and view-appear calls retry the network observer
   * registration.
   */
  public void trackViewWillAppear(ViewController controller);

  public void trackViewWillDisappear(ViewController controller);
}
