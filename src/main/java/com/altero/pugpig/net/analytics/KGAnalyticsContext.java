/*
 * Maintains one shared dictionary of analytics context that events can be attributed to:
 * subscriber status, app name, version, feed, connectivity, orientation, and the current edition
 * and page. init builds a fresh context, seeds subscriber status from saved preferences, and
 * registers for network changes. It also records connectivity and orientation. Screen and page
 * setters then merge per-page values from contextForPage into it and strip the keys for a missing
 * document or page control. Subscriber status is cached in a field, saved in UserDefaults and
 * changed by login and purchase events. syncContext, whose body is empty here, runs after
 * connectivity, orientation and subscriber status changes.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.res.Configuration;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class KGAnalyticsContext implements KGAnalytics {
  /**
   * Keys under which values sit in the context dictionary; the subscriber status key doubles as
   * the UserDefaults key for the saved status.
   */
  public class KGAnalyticsStrings {
    static final String KGAnalyticsCustomScheme = "http://schema.pugpig.com/custom_analytics/";
    static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
    static final String KGAnalyticsContextPageType = "KGAnalyticsContextPageType";
    static final String KGAnalyticsContextPageNumber = "KGAnalyticsContextPageNumber";
    static final String KGAnalyticsContextSection = "KGAnalyticsContextSection";
    static final String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
    static final String KGAnalyticsContextAppName = "KGAnalyticsContextAppName";
    static final String KGAnalyticsContextAppVersion = "KGAnalyticsContextAppVersion";
    static final String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnectivity";
    static final String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
    static final String KGAnalyticsContextEditionName = "KGAnalyticsContextEditionName";
    static final String KGAnalyticsContextEditionCost = "KGAnalyticsContextEditionCost";
    static final String KGAnalyticsContextEditionUuid = "KGAnalyticsContextEditionUuid";
    static final String KGAnalyticsContextAuthor = "KGAnalyticsContextAuthor";
    static final String KGAnalyticsContextPageName = "KGAnalyticsContextPageName";
  }

  /**
   * Subscriber status values: None when nothing is saved, ExistingSubscriber after login, while
   * purchases store provider-prefixed values instead.
   */
  static final String KGSubscriberTypeNone = "None";
  static final String KGSubscriberTypeExisting = "ExistingSubscriber";
  // ---
  private String _activeSubscriberType = "";
  /**
   * Assigned through setCurrentScreen, which also retries observer registration.
   */
  private String _currentScreen;
  /**
   * Starts non-null and setContext keeps it so, because every context() caller writes into it
   * without a null check.
   */
  private Dictionary _context = new Dictionary();
  private Dictionary _customUserProperties = new Dictionary();
  private Dictionary _customScreenProperties = new Dictionary();

  /**
   * Returns the live dictionary rather than a copy, so callers' writes change the shared context.
   */
  public Dictionary context() {
    return _context;
  }

  void setContext(final Dictionary aContext) {
    _context = aContext == null ? new Dictionary() : aContext;
  }

  public Dictionary customUserProperties() {
    return _customUserProperties;
  }

  /**
   * Each screen change also calls addObservers, so a registration that could not happen during
   * init is retried here; the addedObservers flag keeps it to one.
   */
  public void setCurrentScreen(final String currentScreen) {
    _currentScreen = currentScreen;
    addObservers();
  }

  public String currentScreen() {
    return _currentScreen;
  }

  public Dictionary customScreenProperties() {
    return _customScreenProperties;
  }

  void setCustomScreenProperties(Dictionary customScreenProperties) {
    this._customScreenProperties = (customScreenProperties == null) ? new Dictionary()
        : customScreenProperties;
  }

  @Override
  public Object init() {
    // initialise context
    setContext(new Dictionary());
    // Status is seeded after setContext because the fresh dictionary starts empty; the value comes
    // from the cached field or UserDefaults, falling back to None.
    context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);

    // listen for connectivity changes
    addObservers();

    // Connectivity and orientation are read once at startup; later connectivity changes arrive
    // through the observer registered above.
    updateConnectivity();
    updateDeviceOrientation(null);

    syncContext();
    return this;
  }

  /**
   * Becomes true once registration succeeds and is never reset, so NetworkReachability receives
   * this object at most once.
   */
  private boolean addedObservers = false;

  private void addObservers() {
    if (addedObservers)
      return;
    // Registration waits until the application context is an Activity; otherwise the flag stays
    // false and a later call tries again.
    if (Application.context() != null && Application.context() instanceof Activity) {
      NetworkReachability.addObserver(this, "updateConnectivity");
      addedObservers = true;
    }
  }

  @Override
  public Object init(Dictionary analyticsSettings) {
    // analyticsSettings is not read, so the result is identical to init().
    return init();
  }

  /**
   * Lazily loads and caches the status: a null or empty field triggers a read from UserDefaults,
   * and a missing or empty saved value becomes None, so the result is never null or empty.
   */
  private String activeSubscriberType() {
    if (_activeSubscriberType == null || _activeSubscriberType.length() == 0) {
      final UserDefaults settings = new UserDefaults();
      String activeSubscriberType = settings.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
      if (activeSubscriberType == null || activeSubscriberType.length() <= 0)
        activeSubscriberType = KGSubscriberTypeNone;
      _activeSubscriberType = activeSubscriberType;
    }
    return _activeSubscriberType;
  }

  private void setActiveSubscriberType(String newActiveSubscriberType) {
    // Writes to UserDefaults only when the value changes; an equal value returns early. A null
    // value always counts as a change and leaves the field null, so the next read reloads it.
    if (newActiveSubscriberType == null || !newActiveSubscriberType.equals(_activeSubscriberType)) {
      _activeSubscriberType = newActiveSubscriberType;
    } else
      return;

    final UserDefaults settings = new UserDefaults();
    settings.setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
    settings.synchronize();
  }

  // ----
  // helper methods
  public String screenNameForPage(PagedDocControl pageControl, Document doc) {
    // Appends /<uuid> when a document is given, then /<pageID>; uuid abc and page id p3 give
    // /Edition/PageView/abc/p3. An out-of-range page gives an empty id and leaves a trailing
    // slash.
    StringBuilder screenName = new StringBuilder("/Edition/PageView");

    if (doc != null)
      screenName.append(String.format(Locale.US, "/%s", doc.uuid()));

    String pageID = uniqueNameForPage(pageControl);
    screenName.append(String.format(Locale.US, "/%s", pageID));

    return screenName.toString();
  }

  /**
   * pageControl must not be null, since it is dereferenced directly.
   */
  public String uniqueNameForPage(PagedDocControl pageControl) {
    DocumentDataSource ds = pageControl.dataSource();
    int page = pageControl.pageNumber();

    // Page indexes are zero-based; any index below 0 or at or beyond numberOfPages yields an empty
    // name before the data source is asked for page details.
    if ((page <= -1) || (page >= ds.numberOfPages()))
      return "";

    String pageID = null;
    // Only an extended data source can supply a unique id; a null id from it also falls through to
    // the URL case.
    if (ds instanceof DocumentExtendedDataSource) {
      DocumentExtendedDataSource dds = (DocumentExtendedDataSource) ds;
      pageID = dds.uniqueIdForPageNumber(page);
    }
    if (pageID == null) {
      // no unique id, fall back to the last path component of the page URL
      URL url = ds.urlForPageNumber(page);
      if (url == null)
        pageID = "";
      else
        pageID = lastPathComponent(url.getPath());
    }
    return pageID;
  }

  /**
   * An edition counts as a sample when any of its links carries the OPDS sample acquisition rel.
   * doc must not be null, and each link is cast to Dictionary with its rel cast to String.
   */
  static boolean isSampleEdition(final Document doc) {
    if (doc.links() != null)
      for (final Object link : doc.links()) {
        final String rel = (String) ((Dictionary) link).objectForKey("rel");
        if (rel != null && rel.equals("http://opds-spec.org/acquisition/sample"))
          return true;
      }
    return false;
  }

  Dictionary contextForPage(final PagedDocControl pageControl, final Document doc) {
    Dictionary context = new Dictionary();
    if (doc != null) {
      context.setObject(doc.name(), KGAnalyticsStrings.KGAnalyticsContextEditionName);
      // Sample is tested before authorisation, so a sample of a paid edition is labelled Sample;
      // otherwise requiresAuthorisation chooses Paid or Free.
      final String cost = isSampleEdition(doc) ? "Sample" : doc.requiresAuthorisation() ? "Paid"
          : "Free";
      context.setObject(cost, KGAnalyticsStrings.KGAnalyticsContextEditionCost);
      context.setObject(doc.uuid(), KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
      context.setObject(doc.author(), KGAnalyticsStrings.KGAnalyticsContextAuthor);
    }

    if (pageControl != null) {
      // A plain data source describes no pages, so only an extended one adds page values.
      DocumentExtendedDataSource ds = pageControl.dataSource() instanceof DocumentExtendedDataSource
          ? (DocumentExtendedDataSource) pageControl.dataSource() : null;
      int page = pageControl.pageNumber();
      // The index must be inside the extended source's page range; otherwise no page keys are
      // added and only the edition keys, if any, are returned.
      if ((page > -1 && ds != null) && (page < ds.numberOfPages())) {
        String pageType = ds.pageTypeForPageNumber(page);

        if (pageType != null) {
          context().setObject(pageType, KGAnalyticsStrings.KGAnalyticsContextPageType);
        }
        // Stored one-based and zero-padded to four digits: index 0 becomes 0001, index 41 becomes
        // 0042.
        context.setObject(String.format(Locale.US, "%04d", page + 1),
            KGAnalyticsStrings.KGAnalyticsContextPageNumber);
        // The edition name is read from this local map, so it exists only when doc was given;
        // without doc the page name becomes Unknown: <title>.
        final String documentName = (String) context
            .objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
        // fix it so it's always some string when set
        final String doct = documentName != null ? documentName : "Unknown";
        final String pageName = String.format(Locale.US, "%s: %s", doct,
            ds.titleForPageNumber(page));
        context.setObject(pageName, KGAnalyticsStrings.KGAnalyticsContextPageName);

        // The section key is written only when the source returns a section for this page.
        if (ds.sectionForPageNumber(page) != null) {
          String section = ds.sectionForPageNumber(pageControl.pageNumber());
          context.setObject(section, KGAnalyticsStrings.KGAnalyticsContextSection);
        }
      }
    }
    return context;
  }

  // ---
  // context notifications
  void syncContext() {
    // Do nothing
  }

  /**
   * A null name from KGAnalyticsUtils leaves the previous connectivity value in place and skips
   * syncContext.
   */
  void updateConnectivity() {
    final String conn = KGAnalyticsUtils.nameForConnection();
    if (conn != null) {
      context().setObject(conn, KGAnalyticsStrings.KGAnalyticsContextConnectivity);
      syncContext();
    }
  }

  /**
   * The notification argument is not read. Any orientation other than portrait, including an
   * undefined one, is recorded as Landscape.
   */
  void updateDeviceOrientation(Notification notification) {
    int orientation = Application.orientation();
    final String orient = orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait"
        : "Landscape";
    context().setObject(orient, KGAnalyticsStrings.KGAnalyticsContextOrientation);
    syncContext();
  }

  void updateContextForPage(final PagedDocControl pageControl, final Document doc) {
    // Merge first, then strip: contextForPage adds keys only for what is present, so the uuid,
    // name and cost keys of an earlier document, or the page keys of an earlier page, are removed
    // here when doc or pageControl is null.
    mergeDictionaries(context(), contextForPage(pageControl, doc));

    if (doc == null) {
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
    }
    if (pageControl == null) {
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
      context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
    }
  }

  // ----
  // context
  @Override
  public void setVersion(String version) {
    // These plain context setters write straight into the dictionary and do not call syncContext.
    context().setObject(version, KGAnalyticsStrings.KGAnalyticsContextAppVersion);
  }

  @Override
  public void setAppName(String appName) {
    context().setObject(appName, KGAnalyticsStrings.KGAnalyticsContextAppName);
  }

  @Override
  public void setFeedName(String feedName) {
    context().setObject(feedName, KGAnalyticsStrings.KGAnalyticsContextFeed);
  }

  @Override
  public void setCustomUserProperties(Dictionary props) {
    // A null map becomes an empty one, so customUserProperties() never returns null.
    _customUserProperties = props == null ? new Dictionary() : props;
  }

  // current screen
  @Override
  public void setScreen(final String screen) {
    // Clears both the edition and the page keys before switching screen.
    updateContextForPage(null, null);
    setCurrentScreen(screen);
  }

  @Override
  public void setScreen(final String screen, final Document doc) {
    // Keeps the edition details for doc but clears the page keys, since no page control is given.
    updateContextForPage(null, doc);
    setCurrentScreen(screen);
  }

  @Override
  public void setScreen(final String screen, final Scrapbook scrapbook) {
    // XXX passed scrapbook parameter not used
    updateContextForPage(null, null);
    setCurrentScreen(screen);
  }

  @Override
  public void setPageViewInPageControl(final PagedDocControl pageControl) {
    // Leaves the current screen unchanged and clears the edition uuid, name and cost because no
    // document is passed.
    updateContextForPage(pageControl, null);
  }

  @Override
  public void setPageViewInPageControl(final PagedDocControl pageControl, final Document doc) {
    updateContextForPage(pageControl, doc);
    // Uses the same prefix that screenNameForPage builds on.
    setCurrentScreen("/Edition/PageView");
  }

  @Override
  public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
    // XXX passed scrapbook parameter not used
    updateContextForPage(pageControl, null);
  }

  // ---
  // device notifications
  @Override
  public void trackBackgroundPushReceived() {
  }

  // ---
  // library notifications
  @Override
  public void trackOPDSFeedChecked(String feedUrl) {
  }

  // ---
  // download/preview actions
  @Override
  public void trackDownloadStart(Document doc) {
  }

  @Override
  public void trackDownloadEnd(Document doc) {
  }

  @Override
  public void trackDownloadFailed(Document doc) {
  }

  @Override
  public void trackAutoDownloadStart(Document doc) {
  }

  @Override
  public void trackAutoDownloadEnd(Document doc) {
  }

  @Override
  public void trackAutoDownloadFailed(Document doc) {
  }

  @Override
  public void trackPreviewAction(Document doc) {
  }

  // XXX THIS SEEMS TO HAVE THE SAME IMPL AS trackPreviewAction
  @Override
  public void trackPreviewOpen(Document doc) {
  }

  // ----
  // UI actions
  @Override
  public void trackTextResize(final String newSize) {
  }

  @Override
  public void trackFilterClicked(final String filterName) {
  }

  // ----
  // purchase events
  @Override
  public void trackLogin() {
    // Login always sets ExistingSubscriber, replacing any purchase-based status, then mirrors it
    // into the context.
    setActiveSubscriberType(KGSubscriberTypeExisting);
    context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
    syncContext();
  }

  @Override
  public void trackLoginFailedWithError(final AuthError error) {
  }

  @Override
  public void trackLogout() {
  }

  @Override
  public void trackSubscriptionAction() {
  }

  @Override
  public void trackSubscriptionChosen(final String productId) {
  }

  @Override
  public void trackSingleIssuePurchase(final String productId, final String currency,
      final double amount, final String transactionId, final String storeProvider) {
    // Only upgrades from None, so any other status is kept; for example store provider Store gives
    // StoreSinglePurchase.
    if (activeSubscriberType().equals(KGSubscriberTypeNone)) {
      setActiveSubscriberType(storeProvider + "SinglePurchase");
      context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
      syncContext();
    }
  }

  @Override
  public void trackSubscriptionPurchase(final String productId, final String currency,
      double amount, String transactionId, final String storeProvider) {
    // Unlike a single purchase, a subscription always overwrites the status, even
    // ExistingSubscriber; for example provider Store gives StoreSubscriber.
    setActiveSubscriberType(storeProvider + "Subscriber");
    context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
    syncContext();
  }

  // ----
  // library activity
  @Override
  public void trackArchive(Document doc) {
  }

  @Override
  public void trackDownloadAction(Document doc) {
  }

  @Override
  public void trackUpdateAction(Document doc) {
  }

  @Override
  public void trackDocumentOpen(Document doc) {
  }

  @Override
  public void trackBuyAction(Document doc) {
  }

  @Override
  public void trackRefreshAction(Document doc) {
  }

  // ---
  // specific reader actions
  @Override
  public void trackExternalLinkOpened(String url) {
  }

  @Override
  public void trackFullScreenImage(String fullScreenURL) {
  }

  @Override
  public void trackTableOfContentsHidden(boolean hidden) {
  }

  @Override
  public void trackTableOfContentsItemClicked() {
  }

  @Override
  public void trackNavigatorHidden(boolean hidden) {
  }

  @Override
  public void trackNavigatorItemClicked() {
  }

  @Override
  public void trackAddToScrapbook(Scrapbook scrapbook) {
  }

  @Override
  public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
  }

  // ---
  // custom HTML interations
  @Override
  public void trackCustomHTMLInteraction(final String params) {
  }

  // ---
  // share events
  @Override
  public void trackShareOpened() {
  }

  @Override
  public void trackShare(PagedDocControl pageControl, String activityType, boolean successful) {
  }

  // ---
  // search events
  @Override
  public void trackSearchOpened() {
  }

  @Override
  public void trackSearchPerformed(SearchControl searchControl) {
  }

  // ---
  // playing media
  @Override
  public void trackSoundPlayerOpened() {
  }

  @Override
  public void trackSoundStarted(String soundURL) {
  }

  @Override
  public void trackSoundStopped(String soundURL) {
  }

  // ---
  // commerce events
  // promos
  @Override
  public void trackPromoClicked(String promoURL) {
  }

  // store
  @Override
  public void trackProductShared(String productURL) {
  }

  @Override
  public void trackProductShopped(String productURL) {
  }

  @Override
  public void trackProductTapped(String productURL) {
  }

  // wishlist
  @Override
  public void trackWishlistAdd(String productURL) {
  }

  @Override
  public void trackWishlistRemove(String productURL) {
  }

  @Override
  public void trackWishlistClear(String productURL) {
  }

  @Override
  public void trackWishlistShare(String productURL) {
  }

  // ---
  // data tracking events
  @Override
  public void trackUserDataCapture() {
  }

  @Override
  public void trackUserDataCaptureSkipped() {
  }

  @Override
  public void trackUserDataCaptureFailedWithError(Exception error) {
  }

  // ---
  // current screen event tracking
  @Override
  public void trackCurrentScreenEvent(String eventName, String eventValue,
      ArrayList<String> arguments) {
  }

  @Override
  public void trackCurrentScreenEvent(String eventName, ArrayList<String> arguments) {
  }

  // ---
  // background event tracking
  @Override
  public void trackBackgroundEvent(final String name, final ArrayList<String> arguments) {
    // Passes a null document so both overloads end in the same method.
    trackBackgroundEvent(name, null, arguments);
  }

  @Override
  public void trackBackgroundEvent(final String name, final Document doc,
      ArrayList<String> arguments) {
  }

  // ---
  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public void trackApplicationWillEnterForeground() {
    // Foreground and view-appear events retry observer registration, which covers an init that ran
    // before an Activity existed.
    addObservers();
  }

  @Override
  public void trackApplicationDidEnterBackground() {
  }

  @Override
  public void trackViewWillAppear(ViewController controller) {
    addObservers();
  }

  @Override
  public void trackViewWillDisappear(ViewController controller) {
  }

  // ---
  // helper methods
  private static Dictionary mergeDictionaries(Dictionary into, Dictionary from) {
    // Copies every key of from into into, overwriting existing values; keys are cast to String, so
    // from must hold only String keys. into is changed in place and also returned.
    for (Object key : from.allKeys())
      into.setObject(from.objectForKey((String) key), (String) key);

    return into;
  }

  /**
   * Returns the last segment of a path, ignoring one trailing slash: /a/b/page.html gives
   * page.html, /a/b/ gives b, and both / and the empty string give an empty string.
   */
  private static String lastPathComponent(final String path) {
    if (path == null)
      return null;

    int start = path.length() - 1;
    if (start > 0 && path.endsWith("/"))
      start--;
    // end is the index just past the last slash at or before start, or 0 when there is none, so a
    // path with no slash comes back whole.
    int end = path.lastIndexOf('/', start) + 1;

    return path.substring(end, start + 1);
  }
}
