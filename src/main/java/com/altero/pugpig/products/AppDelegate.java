/*
 * Wires up configuration-driven services at launch, picks and remembers the active OPDS feed
 * endpoint, refreshes the document list from it, and routes the user between the splash, picker,
 * reader, account, settings and scrapbook screens. didFinishLaunching runs init once and then
 * subscribes to auth and feed-change notifications, which drive later refreshes and navigation.
 * The active endpoint lives in user defaults and is mirrored in cachedActiveEndpoint. Several
 * steps are invoked by method name through PPDispatchUtils or NotificationCenter, so those methods
 * must keep their names. Reset runs as a timed chain: reset, clearAllDocuments, finishReset, then
 * pickEndpoint.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ParcelableIntentExtra;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.PPRewritingFileURLCache;
import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPUserDefaults;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppDelegate implements ApplicationDelegate {
    
    public static boolean isAutomatedTesting = false;
    
    public TextView refreshedAgoLabel;
    
    /**
     * User-defaults key for the UUID of the newest document. It is written when a refresh adds
     * documents, read by newDocument, and removed when that document is opened.
     */
    private static final String newDocumentKey = "PPNewDocumentUUID";
    /**
     * Key for the millisecond timestamp written by setLastUpdated and read by
     * updateRefreshedAgoLabel.
     */
    private static final String kLastUpdatedAtKey = "lastUpdatedAt";

    /**
     * Copied from config in init. It decides whether navigation goes through
     * DocumentPickerViewController or straight to the first document via the splash screen.
     */
    public boolean hasDocumentPicker;
    /**
     * Set only at the very end of init. If init throws part-way, a later call runs every step
     * again.
     */
    private boolean initialised = false;
    /**
     * Credentials most recently seen from PPPurchasesManager. authChangeNotification compares
     * against this value to detect a change, and authorisedURLfromURL injects it into URLs.
     */
    private String activeGlobalAuthCredentials;
    private Scrapbook _scrapbook;
    private int _docPickerFilterIndex = 0;
    private Dictionary _docPickerPosition;
    /**
     * True only while an OPDS feed request started by refreshDocumentsAndDownload is outstanding.
     * The completion callback clears it.
     */
    private boolean loading;
    private boolean shouldAutomaticallyOpenLatestDocument;
    public KGPushProvider pushProvider;
    private boolean resetting = false;

    /**
     * In-memory copy of the "KGActiveEndpoint" default. While it is null, activeEndpoint rereads
     * and revalidates the stored value on every call.
     */
    private String cachedActiveEndpoint = null;

    @Override
    public void didBecomeActive() {
    }

    @Override
    public void didEnterBackground() {
        PPAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    @Override
    public void didFinishLaunching() {
        // Runs before init, so a relaunch carrying a null init method can queue the splash screen
        // before anything else.
        handleRestartingFromCrash();

        init();

        // Observers are bound by method name, so renaming authChangeNotification or
        // feedChangedNotification would silently stop these callbacks.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);

        DocumentManager.sharedManager().resumeDownloads();

        SandboxReset.sharedInstance();
    }

    /**
     * Idempotent set-up of push, analytics, purchases, themes, scrapbook and download settings
     * from PPConfig. Order matters: the push provider is created before the analytics rules
     * manager, because that manager is only added when the provider implements PPUserData.
     */
    public void init() {
        if (initialised) {
            return;
        }

        hasDocumentPicker = PPConfig.sharedConfig().enableDocPicker();
        shouldAutomaticallyOpenLatestDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

        PPAppUtils.registerProtocolHandler("tel");
        PPAppUtils.registerProtocolHandler("pugpig");
        
        PPConfig config = PPConfig.sharedConfig();
        Helper.Log("Pugpig v.%s", PPConfig.versionName());

        // setup the push-providers
        KGPushProviderManager pushManager = KGPushProviderManager.sharedInstance();
        Dictionary pushClasses = config.pushProviderDictionary();

        // The push config is a dictionary whose "Class" entry names the provider class. The
        // remaining entries are its parameters.
        if ((pushClasses != null) && !pushClasses.map().isEmpty()) {

            String className = (String) pushClasses.objectForKey("Class");
            if ((className != null) && (!className.equals(""))) {
                className = StringUtils.stringByTrimmingWhitespaceCharacters(className);
                String classNS = "com.altero.pugpig.net.pushnotification";

                // The "Class" entry is removed before the dictionary goes to the provider's init,
                // so the provider receives only its own settings.
                pushClasses.removeObjectForKey("Class");
                // Resolves the class name, with the pushnotification package as the namespace for
                // short names. A null result skips registration entirely.
                pushProvider = PPCustomClassHelper.<KGPushProvider>instanceFromName(className, classNS, KGPushProvider.class);
                if (pushProvider != null) {
                    pushProvider.init(pushClasses);
                    pushManager.addPushProvider(pushProvider);
                }
            }
        }
        
        resetUserPreferencesToGlobalName();

        // setup the analytics
        PPAnalyticsManager am = PPAnalyticsManager.sharedInstance();
        // Analytics is enabled only when opt-out is disabled in config. Otherwise the manager
        // keeps its current enabled state.
        if (!config.enableAnalyticsOptOut()) {
            am.setEnabled(true);
        }

        PPPurchasesManager.sharedManager().setup();
        // Captures the starting credentials after purchases setup, so the first auth-change
        // notification compares against a real baseline.
        activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();
        DocumentManager.setCacheClass(PPRewritingFileURLCache.class);

        PPTheme.currentTheme().registerContentFonts();

        if (config.enableScrapbooking()) {
            _scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
        }
        
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(PPAnalyticsManager.sharedInstance());

        Dictionary analyticsClasses = config.analyticsDictionary();

        if ((analyticsClasses != null) && (!analyticsClasses.map().isEmpty())) {
            // Each key of the analytics dictionary is a class name, and its value is that
            // tracker's parameter dictionary. Trackers the helper cannot build come back null and
            // are skipped.
            for (Object aKey : analyticsClasses.allKeys()) {

                String className = StringUtils.stringByTrimmingWhitespaceCharacters((String) aKey);

                KGAnalytics newAnalytics = KGAnalyticsHelper.customAnalyticsClass(className, (Dictionary) analyticsClasses.objectForKey((String) aKey));

                if (newAnalytics != null) {
                    am.addAnalytics(newAnalytics);
                }
            }
        }

        // Add analytics rules manager
        if ((config.userDetails() != null) && (pushProvider instanceof PPUserData)) {
            // The "Rules" entry of the userDetails config feeds a UserCaptureRulesManager, which
            // is registered as just another analytics sink.
            am.addAnalytics((new UserCaptureRulesManager()).initWithParameters((Dictionary) config.userDetails().objectForKey("Rules")));
        }

        KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
        KGAnalyticsManager.sharedInstance().setVersion(PPStringUtils.machineFormat("%s (Android PP %s)", PPAppUtils.versionName(), PPConfig.versionString()));

        PromoSlotsManager.sharedInstance();

        DocumentManager.setUseCacheAge(true);
        
        // Increase connection limit
        setSimultaneousConnectionLimit(8);

        // use custom download delegate
        DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
        PPBrowserHelper.linksOpenInExternalBrowser = config.openLinksInExternalBrowser();

        initialised = true;
    }

    /**
     * Reflection points the static preferences field of Application at the shared preferences
     * named "Pugpig.Application", in private mode. If the field is absent or inaccessible, the
     * failure is ignored and the existing preferences stay in use.
     */
    private void resetUserPreferencesToGlobalName() {
        Field prefs;
        try {
            prefs = Application.class.getDeclaredField("preferences");
            prefs.setAccessible(true);
            prefs.set(null, Application.context().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void willResignActive() {
    }

    @Override
    public void willEnterForeground() {
        PPAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();
    }

    /**
     * Returns null when no new-document UUID is stored. It also returns whatever documentWithUuid
     * gives for a stored UUID the manager no longer knows.
     */
    public Document newDocument() {
        String uuid = (new UserDefaults()).stringForKey(newDocumentKey);
        return ((uuid != null) ? DocumentManager.sharedManager().documentWithUuid(uuid) : null);
    }

    public void refreshDocuments() {
        refreshDocumentsAndDownload(false);
    }

    /**
     * Fetches the active endpoint's OPDS feed and then navigates. The alert shows only when config
     * lists no endpoints and the active URL is null or has no host. If endpoints exist but none is
     * active, url is null and the method does nothing.
     */
    public void refreshDocumentsAndDownload(final boolean download) {
        final URL url = URLUtils.URLWithString(activeEndpoint());
        
        if ((PPConfig.sharedConfig().endpoints() != null && PPConfig.sharedConfig().endpoints().size() != 0) || ((url != null) && (url.getHost().length() != 0))) {
            if (url != null) {
                loading = true;
                DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, false, true, new RunnableWith<Integer>() {

                    @Override
                    public void run(Integer newDocsAdded) {
                        // After a fetch that added documents, the first entry of the manager's
                        // list is recorded as the new document. This assumes the list is ordered
                        // newest first.
                        if (newDocsAdded > 0) {
                            ArrayList documents = DocumentManager.sharedManager().documents();
                            UserDefaults userDefaults = new UserDefaults();
                            userDefaults.setObject(((Document) documents.get(0)).uuid(), newDocumentKey);
                            userDefaults.synchronize();
                        }

                        KGAnalyticsHelper.sharedInstance().updateTrackedDocumentDownloads();
                        KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());

                        NotificationCenter.postNotification("PPDocumentSetChanged", null);

                        // Re-applied on every completed fetch, so the analytics feed name follows
                        // the endpoint actually used.
                        setActiveEndpointName(url.toString());
                        loading = false;
                        // Without a picker, the splash screen is shown again to pick up the new
                        // feed. With a picker, the picker is shown and may also open the newest
                        // document.
                        if (!hasDocumentPicker) {
                            showSplashScreen();
                        } else {
                            if (shouldAutomaticallyOpenLatestDocument && NetworkReachability.isNetworkReachable()) {
                                final Document doc = newDocument();
                                if (doc != null) {
                                    // The download is posted to the main queue with a delay, so
                                    // returnToDocumentPicker below starts the picker first.
                                    Dispatch.mainQueue().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            doc.authoriseAndDownload();
                                        }
                                    }, 2);
                                }
                            }
                            returnToDocumentPicker();
                        }

                        // Runs after navigation, so the most recent document downloads whether or
                        // not one was opened automatically.
                        if (download) {
                            DocumentManager.sharedManager().downloadMostRecentDocument();
                        }
                    }
                });
            }
        } else {
            AlertView alert = new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.", null, PPStringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null);
            alert.show();
        }
    }

    public void openDocument(Document document) {
        openDocument(document, null);
    }

    /**
     * Opening a document clears the new-document marker when it is that document. Custom data
     * sources open their first page in a browser from the picker. All others go to
     * DocumentViewController.
     */
    public void openDocument(final Document document, final URL pageURL) {
        UserDefaults userDefaults = new UserDefaults();
        String newDocumentUUID = userDefaults.stringForKey(newDocumentKey);
        if (document.uuid().equals(newDocumentUUID)) {
            userDefaults.remove(newDocumentKey);
            userDefaults.synchronize();
        }
        if (PPDataSourceUtils.isCustomDataSource(document.dataSource())) {
            final DocumentDataSource ds = document.dataSource();
            returnToDocumentPicker(new RunnableWith<ViewController>() {

                @Override
                public void run(ViewController vc) {
                    // Page 0 of the custom data source supplies the URL. It is opened only once
                    // the picker is up, via the start callback.
                    PPBrowserHelper.openURL(ds.urlForPageNumber(0));
                }
            });
        } else {
            PPAppUtils.startViewController(DocumentViewController.class, new RunnableWith<DocumentViewController>() {

                @Override
                public void run(DocumentViewController vc) {
                    vc.openDocument(document, pageURL);
                    // In no-picker mode, opening while online counts as a refresh: it stamps the
                    // time and restarts the label updates.
                    if (!hasDocumentPicker && NetworkReachability.isNetworkReachable()) {
                        setLastUpdated();
                        updateRefreshedAgoLabel();
                    }
                }
            });
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Rebuilds the filter list from config and keeps the user's selected index across the rebuild.
     * If config names no filter providers, the defaults are All, Downloaded and any dynamic
     * grouped filters. If nothing at all is added, the All filter is the fallback.
     */
    public void addFiltersToManager(PPDocumentPickerFilterManager filterManager) {
        int lastSelectedFilterIdx = filterManager.currentFilterIndex();
        // Index is read before reset, because reset may clear it. It is restored at the end even
        // if the filter count has changed.
        filterManager.reset();
        boolean didAddFilter = false;
        ArrayList<Dictionary> filterProviders = PPConfig.sharedConfig().filterProviders();
        if (filterProviders == null) {
            filterManager.addFilter(new PPAllDocumentFilter());
            filterManager.addFilter(new PPDownloadedDocumentFilter());
            PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
            didAddFilter = true;
        } else {
            for (Dictionary filter : filterProviders) {
                String filterClassName = (String) filter.objectForKey("Class");
                if (filterClassName != null) {
                    filterClassName = filterClassName.trim();
                }
                PPDocumentFilter newFilter = PPCustomClassHelper.<PPDocumentFilter>instanceFromName(filterClassName, PPDocumentFilter.class);
                if (newFilter != null) {
                    // A grouped-filter entry with a single key, which is just its "Class", expands
                    // into dynamic group filters. An entry that has parameters is initialised like
                    // any other filter.
                    if ((newFilter instanceof PPGroupedDocumentFilter) && (filter.count() == 1)) {
                        boolean didAddDynamicFilter = PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
                        // Once any filter has been added, the flag stays true, so an empty dynamic
                        // expansion later cannot undo it.
                        if (!didAddFilter) {
                            didAddFilter = didAddDynamicFilter;
                        }
                    } else {
                        newFilter.initWithParameters(filter);
                        filterManager.addFilter(newFilter);
                        didAddFilter = true;
                    }
                }
            }
        }

        if (!didAddFilter) {
            filterManager.addFilter(new PPAllDocumentFilter());
        }
        filterManager.setCurrentFilterIndex(lastSelectedFilterIdx);
    }

    public String activeGlobalAuthCredentials() {
        return activeGlobalAuthCredentials;
    }

    public int docPickerFilterIndex() {
        return _docPickerFilterIndex;
    }

    public Dictionary docPickerPosition() {
        return _docPickerPosition;
    }

    public URL authorisedURLfromURL(URL url) {
        if (activeGlobalAuthCredentials == null) {
            return url;
        }
        URL activeEndpointURL = URLUtils.URLWithString(activeEndpoint());

        if ((activeEndpointURL == null) || (activeEndpointURL.getUserInfo() != null)) {
            return url;
        }
        if (url.getHost().equals(activeEndpointURL.getHost())) {
            String[] creds = activeGlobalAuthCredentials.split(":");
            if (creds.length != 2) {
                return url;
            }
            // The URL is rebuilt by hand: protocol, credentials and host, then the port only when
            // explicit, then path with query via getFile, then the fragment.
            String newUrl = url.getProtocol() + "://" + activeGlobalAuthCredentials + "@" + url.getHost();
            if (url.getPort() != -1) {
                newUrl += ":" + url.getPort();
            }
            newUrl += url.getFile();
            if (url.getRef() != null) {
                newUrl += "#" + url.getRef();
            }
            return URLUtils.URLWithString(newUrl);
        } else {
            return url;
        }
    }

    public boolean showSettings() {
        PPAppUtils.startViewController(SettingsViewController.class);
        if (!PPTheme.currentTheme().isTablet()) {
            // Screen tracking is skipped on tablets.
            PPAnalyticsManager.sharedInstance().setScreen("/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings"));
        }
        return true;
    }

    public boolean showAccount() {
        return showAccount(-1);
    }

    /**
     * The index picks an entry in the account screen's menu. -1 is passed when none is requested.
     */
    public boolean showAccount(int menuOptionIndex) {
        Intent intent = PPAppUtils.getViewControllerIntent(Application.context(), ViewLauncher.launcherForClass(AccountViewController.class));
        intent.putExtra("MENU_OPTION_INDEX", menuOptionIndex);
        PPAppUtils.startViewController(Application.context(), intent);
        if (!PPTheme.currentTheme().isTablet()) {
            PPAnalyticsManager.sharedInstance().setScreen("/" + StringUtils.getLocalizedString("pugpig_title_account", "Account"));
        }
        return true;
    }

    /**
     * The provider name is matched case-insensitively against pugpigAuths. Its position there
     * becomes the account menu index. A null or unmatched name opens the account screen with no
     * preselection.
     */
    public void showAccountForProvider(String provider) {
        if (provider != null) {
            int idx = 0;
            boolean found = false;
            for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths) {
                if (provider.equalsIgnoreCase(auth.providerName)) {
                    showAccount(idx);
                    found = true;
                    break;
                }
                idx++;
            }
            if (found) {
                return;
            }
        }
        showAccount();
    }

    public boolean openScrapbook() {
        PPAppUtils.startViewController(ScrapbookingViewController.class, new RunnableWith<ScrapbookingViewController>() {
            @Override
            public void run(ScrapbookingViewController vc) {
                vc.openScrapbook(_scrapbook);
            }
        });
        return true;
    }

    public Scrapbook scrapbook() {
        return _scrapbook;
    }

    public boolean returnToDocumentPicker() {
        return returnToDocumentPicker(null);
    }

    /**
     * With a picker, it starts the picker and runs the callback once it is up. Without one, the
     * callback is not used. The first document opens directly when its state is 5 or 1; otherwise
     * the splash-screen refresh runs.
     */
    private boolean returnToDocumentPicker(RunnableWith<ViewController> runnable) {
        if (hasDocumentPicker) {
            PPAppUtils.startViewController(DocumentPickerViewController.class, runnable);
        } else {
            Document document = null;
            if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0) {
                document = DocumentManager.sharedManager().documents().get(0);
            }
            if (document == null || (document.state() != 5 && document.state() != 1)) {
                updateCurrentDocument();
            } else {
                openDocument(document);
            }
        }
        return true;
    }

    public void setDocPickerFilterIndex(int index) {
        _docPickerFilterIndex = index;
    }

    public void setDocPickerPosition(Dictionary position) {
        _docPickerPosition = position;
    }

    /**
     * Relative "updated ..." text for refreshedAgoLabel. The next run is scheduled by name every
     * 10 seconds before the null check, so the cycle continues while the label is null.
     */
    public void updateRefreshedAgoLabel() {

        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgoLabel", null, 10d);

        if (refreshedAgoLabel != null) {

            PPUserDefaults userDefaults = new PPUserDefaults();

            Calendar lastUpdated = Calendar.getInstance();
            lastUpdated.setTime(new Date(userDefaults.longForKey(kLastUpdatedAtKey)));

            Calendar now = Calendar.getInstance();
            now.setTime(new Date(System.currentTimeMillis()));

            Calendar interval = Calendar.getInstance();
            // The elapsed milliseconds are read as a date counted from the epoch. DAY_OF_YEAR - 1
            // therefore acts as whole days, and the hour, minute and second fields as the
            // remainder. With a UTC default zone, 3 days 5 hours elapsed reads as day-of-year 4
            // and hour 5.
            interval.setTime(new Date(now.getTimeInMillis() - lastUpdated.getTimeInMillis()));

            // Branches run from longest to shortest: over 14 days uses the months text with the
            // last-update date as dd/MM/yyyy; 7 to 14 days uses weeks, DAY_OF_YEAR / 7, so 10
            // elapsed days give day-of-year 11 and 1 week; 1 to 6 days uses days; then hours,
            // minutes, seconds.
            if (interval.get(Calendar.DAY_OF_YEAR) - 1 > 14) {
                refreshedAgoLabel.setText(Application.context().getResources().getQuantityString(R.plurals.updated_months, interval.get(Calendar.WEEK_OF_YEAR), PPStringUtils.userFormat("%02d/%02d/%04d", lastUpdated.get(Calendar.DAY_OF_MONTH), lastUpdated.get(Calendar.MONTH) + 1, lastUpdated.get(Calendar.YEAR))));
            } else if (interval.get(Calendar.DAY_OF_YEAR) - 1 >= 7 && interval.get(Calendar.DAY_OF_YEAR) - 1 <= 14) {
                refreshedAgoLabel.setText(Application.context().getResources().getQuantityString(R.plurals.updated_weeks, interval.get(Calendar.DAY_OF_YEAR) / 7, interval.get(Calendar.DAY_OF_YEAR) / 7));
            } else if (interval.get(Calendar.DAY_OF_YEAR) - 1 < 7 && interval.get(Calendar.DAY_OF_YEAR) - 1 >= 1) {
                refreshedAgoLabel.setText(Application.context().getResources().getQuantityString(R.plurals.updated_days, interval.get(Calendar.DAY_OF_YEAR) - 1, interval.get(Calendar.DAY_OF_YEAR) - 1));
            } else if (interval.get(Calendar.HOUR_OF_DAY) - 1 > 0 && interval.get(Calendar.HOUR_OF_DAY) < 24) {
                if (now.get(Calendar.YEAR) == lastUpdated.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == lastUpdated.get(Calendar.DAY_OF_YEAR)) {
                    // Within the same calendar day, an interval reading of 1 hour prints the count
                    // "1". Larger readings print the last-update time as HH:mm.
                    refreshedAgoLabel.setText(Application.context().getResources().getQuantityString(R.plurals.updated_hours, interval.get(Calendar.HOUR_OF_DAY) - 1, (interval.get(Calendar.HOUR_OF_DAY) - 1 == 1 ? PPStringUtils.userFormat("%d", interval.get(Calendar.HOUR_OF_DAY) - 1) : PPStringUtils.userFormat("%02d:%02d", lastUpdated.get(Calendar.HOUR_OF_DAY), lastUpdated.get(Calendar.MINUTE)))));
                } else {
                    refreshedAgoLabel.setText(Application.context().getResources().getQuantityString(R.plurals.updated_days, interval.get(Calendar.DAY_OF_YEAR), interval.get(Calendar.DAY_OF_YEAR)));
                }
            } else if (interval.get(Calendar.MINUTE) > 0 && interval.get(Calendar.MINUTE) < 60) {
                refreshedAgoLabel.setText(Application.context().getResources().getQuantityString(R.plurals.updated_minutes, interval.get(Calendar.MINUTE), interval.get(Calendar.MINUTE)));
            } else {
                // Seconds are rounded down to tens. For example, 37 seconds shows "Updated 30
                // seconds ago", and anything under 10 shows "Updated Just Now".
                refreshedAgoLabel.setText(interval.get(Calendar.SECOND) < 10 ? PPStringUtils.getLocalizedCharSequence("refresh_label_updated_justnow", "Updated Just Now") : PPStringUtils.userFormat(PPStringUtils.getLocalizedString("refresh_label_updated_secondsago", "Updated %d seconds ago"), (interval.get(Calendar.SECOND) / 10) * 10));
            }
        }
    }

    /**
     * With no valid active endpoint, it falls back to endpoint selection. Otherwise it logs a
     * refresh for the document being read, drops the label reference so the old screen's view is
     * no longer updated, and reloads through the splash screen.
     */
    public boolean updateCurrentDocument() {
        if (URLUtils.URLWithString(activeEndpoint()) == null) {
            pickEndpoint();
        } else {
            Document document = DocumentManager.sharedManager().currentlyReadingDocument();
            if (document != null) {
                KGAnalyticsManager.sharedInstance().trackRefreshAction(document);
            }

            refreshedAgoLabel = null;
            showSplashScreen();
        }
        return true;
    }

    private void setLastUpdated() {
        PPUserDefaults userDefaults = new PPUserDefaults();
        userDefaults.setLong(new Date().getTime(), kLastUpdatedAtKey);
        userDefaults.synchronize();
    }

    private static void setSimultaneousConnectionLimit(int limit) {
        try {
            // Reflection reaches a non-public Library method, so a rename there fails here at run
            // time, not at compile time.
            Method setConnectionCountLimitMethod = Library.class.getDeclaredMethod("setActiveConnectionCountLimit", new Class[] { int.class });
            setConnectionCountLimitMethod.setAccessible(true);
            setConnectionCountLimitMethod.invoke(Library.sharedLibrary(), limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification object must be the changed OPDSFeed. Purchases are reconfigured from it
     * before navigation, so the next screen sees the feed's products.
     */
    protected void feedChangedNotification(Notification notification) {
        OPDSFeed feed = (OPDSFeed) notification.object();
        PPPurchasesManager.sharedManager().setupWithFeed(feed);
        if (!hasDocumentPicker) {
            setLastUpdated();
            updateRefreshedAgoLabel();
            showSplashScreen();
        } else {
            returnToDocumentPicker();
        }
    }

    protected void authChangeNotification() {
        final String globalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();
        // Null-safe equality: two nulls count as the same, and a single null counts as a change.
        boolean credentialsAreTheSame = (globalAuthCredentials == null && activeGlobalAuthCredentials == null) || (globalAuthCredentials != null && activeGlobalAuthCredentials != null && globalAuthCredentials.equals(activeGlobalAuthCredentials));

        if (!credentialsAreTheSame) {
            activeGlobalAuthCredentials = globalAuthCredentials;
            // The refresh is deferred 2 seconds and invoked by name. Analytics user properties are
            // updated on every notification, changed or not.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2d);
        }
        PPAnalyticsManager.sharedInstance().setCustomUserProperties(PPPurchasesManager.sharedManager().userInfo());
    }

    /**
     * Picks an endpoint when none is active: a single configured endpoint is used directly. With
     * several, an endpoint whose "Autoselect Conditions" contains the locale's country code wins
     * at once; otherwise the last one containing "*" is used; otherwise the feed picker opens. For
     * example, with [A "*", B "GB,IE"], a GB locale picks B and a US locale picks A.
     */
    public void pickEndpoint() {
        if (activeEndpoint() == null) {
            ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
            if (endpoints != null && endpoints.size() > 0) {
                if (endpoints.size() != 1) {
                    Locale currentLocale = Application.context().getResources().getConfiguration().locale;
                    String countryCode = currentLocale.getCountry().toUpperCase(Locale.getDefault());
                    Dictionary autoMatchedEndpoint = null;
                    for (Dictionary endpoint : endpoints) {
                        String condition = (String) endpoint.objectForKey("Autoselect Conditions");
                        if (condition != null) {
                            if (condition.contains(countryCode)) {
                                autoMatchedEndpoint = endpoint;
                                break;
                            } else if (condition.contains("*")) {
                                autoMatchedEndpoint = endpoint;
                            }
                        }
                    }
                    if (autoMatchedEndpoint != null) {
                        setActiveEndpoint((String) autoMatchedEndpoint.objectForKey("URL"));
                    } else {
                        PPAnalyticsManager.sharedInstance().setScreenFeedPicker();
                        showFeedPicker();
                    }
                } else {
                    setActiveEndpoint((String) endpoints.get(0).objectForKey("URL"));
                }
            }
        }

        // Runs for an endpoint set just now and for one that was already active. refreshDocuments
        // below then fetches its feed either way.
        if (activeEndpoint() != null) {
            setActiveEndpointName(activeEndpoint());
            returnToDocumentPicker();
        }

        refreshDocuments();
    }

    public void resetActiveEndpoint(String activeEndpoint) {
        setActiveEndpoint(activeEndpoint);

        // Setting the endpoint alone loads nothing. The splash screen triggers the reload against
        // the new feed.
        showSplashScreen();
    }

    public void setActiveEndpoint(String activeEndpoint) {
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(activeEndpoint, "KGActiveEndpoint");
        defaults.synchronize();
        // Keeps the cache in step with defaults. Passing null clears both, so the next
        // activeEndpoint call rereads storage.
        cachedActiveEndpoint = activeEndpoint;
    }

    /**
     * With one configured endpoint, its name is used whatever URL is passed. With several, the
     * first endpoint whose URL equals the argument supplies the name, and "Default" covers no
     * match. Config endpoints must be non-null, and every endpoint checked must have a "URL", or
     * this throws.
     */
    private void setActiveEndpointName(String activeEndpoint) {
        ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        String endpointName = null;
        if (endpoints.size() == 1) {
            endpointName = (String) endpoints.get(0).objectForKey("Name");
        } else {
            for (Dictionary d : endpoints) {
                if (d.objectForKey("URL").equals(activeEndpoint)) {
                    endpointName = (String) d.objectForKey("Name");
                    break;
                }
            }
        }
        PPAnalyticsManager.sharedInstance().setFeedName(endpointName == null ? "Default" : endpointName);
    }

    /**
     * A stored endpoint is returned only while it still matches a configured endpoint URL. A stale
     * value, for example one from an endpoint removed from config, is erased from defaults and
     * null is returned.
     */
    public String activeEndpoint() {
        if (cachedActiveEndpoint == null) {
            UserDefaults defaults = new UserDefaults();
            cachedActiveEndpoint = defaults.stringForKey("KGActiveEndpoint");
            if (cachedActiveEndpoint != null) {
                ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
                if (endpoints != null) {
                    for (Dictionary endpoint : endpoints) {
                        String endpointURL = (String) endpoint.objectForKey("URL");
                        if (endpointURL != null && cachedActiveEndpoint.equals(endpointURL)) {
                            return cachedActiveEndpoint;
                        }
                    }
                }
                setActiveEndpoint(null);
            }
        }
        return cachedActiveEndpoint;
    }

    public boolean isResetting() {
        return resetting;
    }

    /**
     * Flags the reset, forgets the endpoint, rebuilds authorisation and shows the splash screen.
     * After 2 seconds, clearAllDocuments runs by name, so the splash screen is up before content
     * is removed.
     */
    public void reset() {
        resetting = true;
        setActiveEndpoint(null);
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();
        showSplashScreen();

        PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2d);
    }

    private void clearAllDocuments() {
        // Iterates over a copy, so changes the manager makes to its own list while content is
        // cleared do not disturb the loop.
        ArrayList documents = (ArrayList) DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documents.size(); i++) {
            Document document = (Document) documents.get(i);
            document.clearContent();
        }

        finishReset();
    }

    /**
     * Polls every 2 seconds by name while any document is still in state 6. After that it removes
     * all documents and promos and, if a view controller is showing, picks an endpoint again. Only
     * then is resetting cleared.
     */
    private void finishReset() {
        if (clearingDocuments()) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2d);
        } else {
            DocumentManager.sharedManager().removeAllDocuments();
            PromoSlotsManager.sharedInstance().removeAllPromos();
            if (Application.topViewController() != null) {
                PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2d);
            }
            resetting = false;
        }
    }

    /**
     * True as soon as any document in a snapshot of the list has state 6.
     */
    private boolean clearingDocuments() {
        boolean result = false;
        ArrayList documents = (ArrayList) DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documents.size(); i++) {
            Document document = (Document) documents.get(i);
            if (document.state() == 6) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void captureUserDetails() {
        ViewLauncher viewLauncher = ViewLauncher.launcherForClass(UserDetailsViewController.class);
        Application.context().startActivity(PPAppUtils.getViewControllerIntent(Application.context(), viewLauncher));
    }

    public void showSplashScreen() {
        PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>() {

            @Override
            public void run(StartViewController vc) {
                vc.refreshDocumentPicker();
            }
        });
    }

    public void showSubscribe() {
        returnToDocumentPicker(new RunnableWith<ViewController>() {
            @Override
            public void run(ViewController vc) {
                // Runs after the picker starts. buySubscription is then invoked by name on the
                // purchases manager half a second later.
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5d);
            }
        });
    }

    public void showFeedPicker() {
        PPAppUtils.startViewController(FeedPickerViewController.class);
    }
    
    /**
     * Expects a top activity to exist when launch finishes. If its intent carries both init extras
     * and the stored method unparcels to null, the splash screen is shown.
     */
    private void handleRestartingFromCrash() {
        Activity activity = Application.topActivity();
        Intent intent = activity.getIntent();
        if (intent.hasExtra("initMethod") && intent.hasExtra("initArguments")) {
            ParcelableIntentExtra extra = intent.getParcelableExtra("initMethod");

            Method initMethod = (Method)extra.object();
            if (initMethod == null) {
                showSplashScreen();
            }
        }
    }
    
    /**
     * Shows and returns a confirmation dialog only for documents in state 5 or 1. For any other
     * state it returns null and shows nothing. archiveAction runs after the dialog is dismissed
     * and may be null.
     */
    public AlertDialog archiveDialog(Document document, final Runnable archiveAction) {
        AlertDialog dialog = null;
        if (document.state() == 5 || document.state() == 1) {
            dialog = new AlertDialog.Builder(Application.topActivity())
                    .setTitle(PPStringUtils.getLocalizedString("pugpig_alert_title_archive", "Archive this issue?"))
                    .setMessage(PPStringUtils.getLocalizedString("pugpig_alert_message_archive", "This will remove the content from your device. You will still be able to download this issue at a later date."))
                    .setCancelable(false)
                    .setPositiveButton(PPStringUtils.getLocalizedString("pugpig_alert_button_archive", "Archive"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (archiveAction != null) {
                                        archiveAction.run();
                                    }
                                }
                            })
                    .setNegativeButton(PPStringUtils.getLocalizedString("pugpig_button_cancel", ""),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * A negative fontSize steps through sizes: a stored 0 counts as 1.0, each call adds 0.5, and a
     * result divisible by 2.5 wraps to 1.0, so the cycle is 1.0, 1.5, 2.0, 1.0. Analytics receives
     * the size before the step. A non-negative value is stored as given.
     */
    public boolean textResize(float fontSize) {
        // Render state is cleared before the setting changes, so pages redraw with the new size
        // when the notification goes out.
        DocumentManager.sharedManager().clearRenderState();

        UserDefaults settings = new UserDefaults();

        if (fontSize < (float) 0.0) {
            float currentSize = (float) ((settings.floatForKey("fontSize") == (float) 0.0) ? 1.0 : settings.floatForKey("fontSize"));
            float sizeToSet = currentSize + (float) 0.5;
            if (sizeToSet % (float) 2.5 == 0.0)
                sizeToSet = (float) 1.0;
            settings.setFloat(sizeToSet, "fontSize");
            fontSize = currentSize;
        } else {
            settings.setFloat(fontSize, "fontSize");
        }

        settings.synchronize();

        PPAnalyticsManager.sharedInstance().trackTextResize(PPStringUtils.machineFormat("%.1f", fontSize));
        NotificationCenter.postNotification("PPTextSizeChangeNotification", null);
        return true;
    }

    public boolean toggleNightMode(boolean isChecked) {
        // Clears render state first so pages re-render in the new mode after the notification.
        DocumentManager.sharedManager().clearRenderState();
        UserDefaults settings = new UserDefaults();

        settings.setBool(isChecked, "KGNightMode");

        settings.synchronize();

        NotificationCenter.postNotification("PPNightModeChangeNotification", null);
        return true;
    }

    public boolean allowMobileAutomaticDownloads() {
        UserDefaults settings = new UserDefaults();

        // An absent key counts as allowed, so mobile automatic downloads are on until the user
        // turns them off.
        return !settings.keyExists("PPMobileAutomaticDownloads") || settings.boolForKey("PPMobileAutomaticDownloads");
    }

    public void setAllowMobileAutomaticDownloads(boolean allowMobileAutomaticDownloads) {
        UserDefaults settings = new UserDefaults();

        settings.setBool(allowMobileAutomaticDownloads, "PPMobileAutomaticDownloads");

        settings.synchronize();

    }

    /**
     * Only records the click. It returns true without following the link, unlike promoSlotExecute.
     */
    public boolean promoSlotClick(PromoSlot promoSlot) {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        return true;
    }

    public void promoSlotExecute(PromoSlot promoSlot) {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        handleDeepLink(promoSlot.link());
    }

    public boolean handleDeepLink(URL url) {
        // A null URL returns false. Otherwise the URL is reparsed as an Android Uri and dispatched
        // on its host.
        return (url != null) && handleDeepLink(Uri.parse(url.toExternalForm()));
    }

    public boolean handleDeepLink(Uri deepLink) {
        if (deepLink == null || deepLink.getHost() == null) {
            return false;
        }
        switch (deepLink.getHost()) {
        case "download":
            Intent serviceIntent = new Intent(Application.context(), DownloadService.class);
            serviceIntent.setData(deepLink);
            Application.context().startService(serviceIntent);
            break;
        case "content":
            PPLog.Log("AppDelegate: handleDeepLink: content %s", deepLink.toString());
            if (appAlreadyRunning(deepLink)) {
                // Expects editionID and pageURL query parameters. An unknown edition is ignored.
                String editionID = deepLink.getQueryParameter("editionID");
                String pageURL = deepLink.getQueryParameter("pageURL");
                Document document = DocumentManager.sharedManager().documentWithUuid(editionID);
                if (document != null) {
                    openDocument(document, URLUtils.URLWithString(pageURL));
                }
            }
            break;
        case "login":
            PPLog.Log("AppDelegate: handleDeepLink: login %s", deepLink.toString());
            if (appAlreadyRunning(deepLink)) {
                showAccountForProvider(deepLink.getQuery());
            }
            break;
        case "settings":
            PPLog.Log("AppDelegate: handleDeepLink: settings %s", deepLink.toString());
            if (appAlreadyRunning(deepLink)) {
                showSettings();
            }
            break;
        case "subscribe":
            PPLog.Log("AppDelegate: handleDeepLink: subscribe %s", deepLink.toString());
            if (appAlreadyRunning(deepLink)) {
                showSubscribe();
            }
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Returns false when no activity is showing and, in that case, starts StartViewController
     * holding the deep link. That screen must then handle the link once the app is up.
     */
    private boolean appAlreadyRunning(final Uri deepLink) {
        boolean result = true;
        if (Application.topActivity() == null) {
            PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {

                @Override
                public void run(StartViewController vc) {
                    vc.deepLink = deepLink;
                }
            });
            result = false;
        }
        return result;
    }
}
