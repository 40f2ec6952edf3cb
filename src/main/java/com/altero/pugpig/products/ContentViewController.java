/*
 * Builds and runs the reading screen around a PagedDocControl. viewDidLoad assembles the views in
 * drawing order, creates the table of contents provider and starts observing the page control.
 * From then on, page and mode changes update the document actions strip, the contents selection
 * and the toolbar icon states. Toolbar icons, search results and contents selections all steer the
 * page control, and back presses close an open panel before leaving. openDataSource hands one data
 * source to the page control, search and audio, and sharing and scrapbooking act on the page
 * control's current page.
 */
package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPAudioControl;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPaywallView;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.tableofcontents.stacked.StackedTableOfContents;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Locale;

/**
 * The reader's base: a toolbar over a paged document control, with the table of contents (from
 * Config.plist "TableOfContentsProviders", stacked by default) in a panel at the left, search,
 * the sound player, the line of document actions under the thumbnails, and a paywall over pages
 * that need a purchase. Subclasses open a data source and react to the page control's changes.
 */
public class ContentViewController extends StandardViewController implements PagedDocControl.Delegate, PPContentViewTableOfContentsInterface {

    protected View _addToLayout;
    protected PPAudioControl _audioControl;
    protected Document _currentDocument;
    /**
     * Kept across clearDataSource, which reopens the page control with this manager and no data
     * source.
     */
    protected DocumentPaneManagement _paneManager;
    protected PPPaywallView _paywall;
    protected SearchControl _searchControl;
    protected boolean canZoomPages;
    /**
     * Both flags are read from PPConfig in init; viewDidLoad relies on hasPicker being set by
     * then.
     */
    protected boolean hasPicker;
    protected int trackedPageShuffleGap;
    protected URL trackedShuffleUrl;

    /**
     * When null, appDelegate() falls back to the application's delegate.
     */
    private AppDelegate appDelegate;
    private PPToolbar toolbar;
    private FrameLayout container;
    private ImageView backgroundImage;
    private PagedDocControl pageControl;
    private PPDocumentActionsView documentActionsView;
    private LinearLayout tableOfContentsPanel;
    private PPToolbar tableOfContentsToolbar;
    private PPAbstractTableOfContentsProvider tableOfContentsProvider;
    private LinearLayout searchPanel;
    private URL currentPageURL;

    public ContentViewController() {
        super(R.layout.plainview);
    }

    public ContentViewController(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void init() {
        super.init();
        hasPicker = PPConfig.sharedConfig().enableDocPicker();
        canZoomPages = PPConfig.sharedConfig().enableCanZoomPages();
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        ViewGroup root = view();

        // A toolbar from the layout is used when present; otherwise one is inflated and appended
        // to the root.
        toolbar = (PPToolbar) root.findViewById(R.id.content_toolbar);
        if (toolbar == null) {
            toolbar = (PPToolbar) LayoutInflater.from(this).inflate(R.layout.document_toolbar, root, false);
            root.addView(toolbar);
        }
        // One delegate serves both the main toolbar and the contents toolbar, so icons from either
        // go through handleToolbarIcon.
        PPToolbarDelegate toolbarDelegate = new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String icon) {
                return handleToolbarIcon(icon);
            }
        };
        toolbar.setDelegate(toolbarDelegate);

        FrameLayout body = new FrameLayout(this);
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The body is placed below the view whose id is content_toolbar.
        bodyParams.addRule(RelativeLayout.BELOW, R.id.content_toolbar);
        root.addView(body, bodyParams);

        // FrameLayout draws later children on top: first the background, then the pages, then the
        // actions strip at the bottom, and finally the paywall over everything in the container.
        container = new FrameLayout(this);
        body.addView(container, matchParent());
        backgroundImage = new ImageView(this);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(backgroundImage, matchParent());
        pageControl = new PagedDocControl(this);
        pageControl.setDelegate(this);
        container.addView(pageControl.view(), matchParent());
        documentActionsView = new PPDocumentActionsView(this);
        documentActionsView.setVisibility(View.GONE);
        container.addView(documentActionsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        _paywall = new PPPaywallView(this);
        _paywall.setVisibility(View.GONE);
        // Tapping purchase on the paywall opens the account screen through the app delegate.
        _paywall.setOnPurchaseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appDelegate().showAccount();
            }
        });
        container.addView(_paywall, matchParent());

        _audioControl = new PPAudioControl(this);
        _audioControl.setVisibility(View.GONE);
        // The audio control is the container's sibling in the body, so when shown it sits over the
        // pages and the actions strip.
        body.addView(_audioControl, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        searchPanel = new LinearLayout(this);
        searchPanel.setOrientation(LinearLayout.VERTICAL);
        searchPanel.setBackgroundColor(0xFFFFFFFF);
        searchPanel.setVisibility(View.GONE);
        PPSearchToolbar searchToolbar = (PPSearchToolbar) LayoutInflater.from(this).inflate(R.layout.search_toolbar, searchPanel, false);
        searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String icon) {
                // The search toolbar handles only back, which closes the panel; other icons report
                // false.
                if (!icon.equals("back")) {
                    return false;
                }
                searchPanel.setVisibility(View.GONE);
                return true;
            }
        });
        searchPanel.addView(searchToolbar);
        _searchControl = new SearchControl(this);
        searchToolbar.setSearchControl(_searchControl);
        _searchControl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                SearchControl.Result result = (SearchControl.Result) parent.getItemAtPosition(position);
                // A result jumps to its page and switches to full-page mode before the panel
                // closes.
                pageControl.setPageNumber(result.pageNumber, true);
                pageControl.setFullPageMode(true, true);
                searchPanel.setVisibility(View.GONE);
            }
        });
        searchPanel.addView(_searchControl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.addView(searchPanel, matchParent());

        tableOfContentsPanel = new LinearLayout(this);
        tableOfContentsPanel.setOrientation(LinearLayout.VERTICAL);
        // A generated id lets the fragment transaction in setTableOfContentsProvider place the
        // provider inside this panel.
        tableOfContentsPanel.setId(View.generateViewId());
        tableOfContentsToolbar = (PPToolbar) LayoutInflater.from(this).inflate(R.layout.tableofcontents_toolbar, tableOfContentsPanel, false);
        tableOfContentsToolbar.setDelegate(toolbarDelegate);
        tableOfContentsPanel.addView(tableOfContentsToolbar);
        // Without a picker the contents show when the issues were last refreshed.
        if (!hasPicker) {
            appDelegate().refreshedAgoLabel = new TextView(this);
            tableOfContentsToolbar.addView(appDelegate().refreshedAgoLabel);
            appDelegate().updateRefreshedAgoLabel();
        }
        tableOfContentsPanel.setBackgroundColor(0xFFFFFFFF);
        tableOfContentsPanel.setVisibility(View.GONE);
        // Added last, so the contents panel draws above search and audio; it sits at the start
        // edge.
        body.addView(tableOfContentsPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        // Must follow addView, because the provider's width is written into the panel's layout
        // params, which exist only once the panel has been added.
        setTableOfContentsProvider();

        // Observers need the page control created above; the icon refresh then reflects its
        // initial state.
        addObservers();
        refreshToolbarIcons();
    }

    /**
     * Returns a fresh params object for each child, since each added view keeps the object it was
     * given.
     */
    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        refreshToolbarIcons();
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    @Override
    public void viewDidUnload() {
        // Observers are removed and the sound is stopped before the superclass tears the view
        // down.
        removeObservers();
        if (_audioControl != null) {
            _audioControl.stop();
        }
        super.viewDidUnload();
    }

    @Override
    public void onBackPressed() {
        // Back closes the contents panel first, then the search panel, and leaves the screen only
        // when neither is open.
        if (tableOfContentsPanel != null && tableOfContentsPanel.getVisibility() == View.VISIBLE) {
            hideTableOfContents(true);
        } else if (searchPanel != null && searchPanel.getVisibility() == View.VISIBLE) {
            searchPanel.setVisibility(View.GONE);
        } else {
            closeViewController();
        }
    }

    void closeViewController() {
        dismissViewController();
    }

    protected void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    public void returnToThumbnailView() {
        // Switches, animated, from full-page mode to thumbnails; nothing happens before
        // viewDidLoad has made the page control.
        if (pageControl != null) {
            pageControl.setFullPageMode(false, true);
        }
    }

    /* Accessors */

    public AppDelegate appDelegate() {
        return appDelegate != null ? appDelegate : (AppDelegate) Application.delegate();
    }

    public void setAppDelegate(AppDelegate appDelegate) {
        this.appDelegate = appDelegate;
    }

    public PagedDocControl pageControl() {
        return pageControl;
    }

    public View containerView() {
        return container;
    }

    public ImageView backgroundImage() {
        return backgroundImage;
    }

    public PPDocumentActionsView documentActionsView() {
        return documentActionsView;
    }

    public PagedDocControl.ThumbnailStrip thumbnailControl() {
        return pageControl != null ? pageControl.thumbnailControl() : null;
    }

    public SearchControl searchControl() {
        return _searchControl;
    }

    public Document currentDocument() {
        return _currentDocument;
    }

    /**
     * Downloaded means the document's pages are on disk: state 5, or 1 for one that opens while
     * it downloads.
     */
    public boolean currentDocumentIsDownloaded() {
        return _currentDocument != null && (_currentDocument.state() == 5 || _currentDocument.state() == 1);
    }

    public URL currentPageURL() {
        return currentPageURL;
    }

    public void setCurrentPageURL(URL currentPageURL) {
        this.currentPageURL = currentPageURL;
    }

    /* Data source */

    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        // One data source goes to every view that shows pages, and a null one clears them all. The
        // actions strip then takes the page control's page number after the switch.
        pageControl.setDataSource(dataSource, imageStore, paneManager);
        if (_searchControl != null) {
            _searchControl.setDataSource(dataSource);
        }
        if (_audioControl != null) {
            _audioControl.setDataSource(dataSource);
        }
        if (documentActionsView != null) {
            documentActionsView.setCurrentPageNumber(pageControl.pageNumber());
        }
    }

    public void clearDataSource() {
        // The pane manager is kept, while the data source and the contents are cleared.
        openDataSource(null, null, _paneManager);
        setTableOfContentsDataSource(null);
    }

    public boolean showAllPanesForDocument(Document document) {
        // Identity comparison: only exactly VariablePanePartitioning counts, not a subclass of it.
        return PPConfig.sharedConfig().paneManagerClassForDocument(document) == VariablePanePartitioning.class;
    }

    public void refreshProducts() {
        // Product data is refreshed only when a document is open.
        if (_currentDocument != null) {
            ShoppingViewController.refreshProductsForDocument(_currentDocument);
        }
    }

    boolean pageNumberIsFree(int pageNumber) {
        // The base class treats every page as free.
        return true;
    }

    /* Observing */

    protected void addObservers() {
        // The page control reports changes to these keys through observeValueForKeyPath.
        pageControl.addObserver(this, "pageNumber", 0, null);
        pageControl.addObserver(this, "fullPageMode", 0, null);
        pageControl.addObserver(this, "thumbPageNumber", 0, null);
    }

    protected void removeObservers() {
        // pageControl is null until viewDidLoad, so removal is skipped then.
        if (pageControl != null) {
            pageControl.removeObserver(this, "pageNumber");
            pageControl.removeObserver(this, "fullPageMode");
            pageControl.removeObserver(this, "thumbPageNumber");
        }
    }

    public void observeValueForKeyPath(String keyPath, Object ofObject, Dictionary change, Object context) {
        // Changes from any other object, and keys other than pageNumber and fullPageMode, are
        // ignored.
        if (ofObject != pageControl) {
            return;
        }
        if (keyPath.equals("pageNumber")) {
            if (documentActionsView != null) {
                documentActionsView.setCurrentPageNumber(pageControl.pageNumber());
            }
            if (tableOfContentsProvider != null) {
                // The contents highlight follows the page through its unique token, so it matches
                // by id or URL rather than by position.
                tableOfContentsProvider.updateContentsSelectionForPageWithToken(pageControl.uniqueTokenForCurrentPage());
            }
            refreshToolbarIconStates();
        } else if (keyPath.equals("fullPageMode")) {
            // The document actions strip shows only in thumbnail mode.
            documentActionsView.setVisibility(pageControl.isFullPageMode() ? View.GONE : View.VISIBLE);
            refreshToolbarIconStates();
        }
    }

    /* PagedDocControl.Delegate */

    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        return false;
    }

    /**
     * pugpig://browseProductList?url=<products.json>&launch=<url> opens the shopping page.
     */
    public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
        // Other command hosts are ignored, as is a browseProductList without a parseable url
        // parameter.
        if ("browseProductList".equals(command.getHost())) {
            Dictionary query = URLUtils.URLQueryParameters(command);
            final URL productsURL = URLUtils.URLWithString((String) query.objectForKey("url"));
            final URL launchURL = URLUtils.URLWithString((String) query.objectForKey("launch"));
            if (productsURL != null) {
                ViewLauncher launcher = ViewLauncher.launcherForClass(ShoppingViewController.class);
                launcher.onInitRunnable = new RunnableWith<ShoppingViewController>() {
                    @Override
                    public void run(ShoppingViewController vc) {
                        // Runs when the launcher initialises the new controller, so
                        // _currentDocument is read then, not when the command arrives; a missing
                        // launch URL reuses the products URL.
                        vc.initWithURL(_currentDocument, productsURL, launchURL != null ? launchURL : productsURL);
                    }
                };
                presentViewController(launcher);
            }
        }
    }

    /* Navigation */

    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        // -1 stands for no token, no data source or no matching page, and in that case the page
        // control is left where it is.
        int pageNumber = (token != null && pageControl.dataSource() != null) ? PPUniquePageToken.pageNumberForUniquePageToken(token, pageControl.dataSource()) : -1;
        if (pageNumber == -1) {
            return false;
        }
        pageControl.setPageNumber(pageNumber, animated);
        return true;
    }

    @Override
    public void selectPageWithToken(PPUniquePageToken uniquePageToken) {
        if (goToPageForUniqueToken(uniquePageToken, true)) {
            // Only a successful jump switches to full-page mode and closes the contents panel.
            pageControl.setFullPageMode(true, true);
            hideTableOfContents(true);
        }
    }

    /* Table of contents */

    /**
     * The provider named by "Class" in Config.plist "TableOfContentsProviders", or the stacked one.
     */
    private void setTableOfContentsProvider() {
        Dictionary providers = PPConfig.sharedConfig().tocProviders();
        String className = providers != null ? (String) providers.objectForKey("Class") : null;
        // The class name is trimmed and passed with the tableofcontents package to
        // PPCustomClassHelper; a null result falls back to the stacked provider.
        PPAbstractTableOfContentsProvider provider = className != null
                ? (PPAbstractTableOfContentsProvider) PPCustomClassHelper.instanceFromName(className.trim(), "com.altero.pugpig.ui.tableofcontents", PPAbstractTableOfContentsProvider.class)
                : null;
        tableOfContentsProvider = (provider != null ? provider : new StackedTableOfContents()).initWithContentView(this);
        // The provider's width is rounded to whole pixels for the layout.
        tableOfContentsPanel.getLayoutParams().width = Math.round(tableOfContentsProvider.tableOfContentsWidth());
        // The provider is added as a fragment, so it must be a Fragment; commitNow attaches it
        // before the Edit icon state is set.
        getFragmentManager().beginTransaction().add(tableOfContentsPanel.getId(), (Fragment) tableOfContentsProvider).commitNow();
        tableOfContentsToolbar.setIconVisibleState("Edit", tableOfContentsProvider.hasEditMode());
    }

    public PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return tableOfContentsProvider;
    }

    public void setTableOfContentsForDocument(Document document) {
        // The base version ignores the document and empties the contents.
        setTableOfContentsDataSource(null);
    }

    public void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
        tableOfContentsProvider.setDataSource(dataSource);
        // Selection is synced only when both the contents and the page control have a data source.
        if (dataSource != null && pageControl.dataSource() != null) {
            tableOfContentsProvider.updateContentsSelectionForPageWithToken(pageControl.uniqueTokenForCurrentPage());
        }
    }

    public void hideTableOfContents(boolean hide) {
        tableOfContentsPanel.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (!hide) {
            // Brought to the front when shown, so it covers any panel added or raised after it.
            tableOfContentsPanel.bringToFront();
        }
    }

    public boolean isTableOfContentsHidden() {
        return tableOfContentsPanel.getVisibility() != View.VISIBLE;
    }

    /* Toolbar */

    public void hideToolbar(boolean hide, boolean animated) {
        toolbar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void refreshToolbarIcons() {
        if (toolbar != null) {
            // Icons are reset first, then their enabled and selected states are recomputed from
            // the current page.
            toolbar.resetIcons();
            refreshToolbarIconStates();
        }
    }

    public void refreshToolbarIconStates() {
        if (toolbar == null || pageControl == null) {
            return;
        }
        DocumentDataSource ds = pageControl.dataSource();
        int page = pageControl.pageNumber();
        Scrapbook scrapbook = appDelegate() != null ? appDelegate().scrapbook() : null;
        // With no data source or a negative page, url stays null, which disables both page icons.
        URL url = (ds != null && page >= 0) ? ds.urlForPageNumber(page) : null;
        // Example: in thumbnail mode inPage is false, so Share and ScrapbookToggle are disabled
        // and Thumbnails shows as selected.
        boolean inPage = pageControl.isFullPageMode() && url != null;
        // Selected when the current page's URL is already among the scrapbook's pages.
        toolbar.setIconSelectedState("ScrapbookToggle", scrapbook != null && url != null && scrapbook.dataSource().pageNumberForURL(url) != -1);
        toolbar.setIconEnabledState("ScrapbookToggle", inPage && PPDataSourceUtils.canScrapbookPageNumber(ds, page));
        toolbar.setIconEnabledState("Share", inPage && PPDataSourceUtils.canShareForPageNumber(ds, page));
        toolbar.setIconSelectedState("Thumbnails", !pageControl.isFullPageMode());
    }

    private boolean handleToolbarIcon(String icon) {
        // Icon names are matched case-insensitively; names not listed report false.
        switch (icon.toLowerCase(Locale.getDefault())) {
            case "tableofcontents":
                hideTableOfContents(!isTableOfContentsHidden());
                return true;
            case "thumbnails":
                // Thumbnails toggles between full-page and thumbnail modes.
                if (pageControl.isFullPageMode()) {
                    returnToThumbnailView();
                } else {
                    pageControl.setFullPageMode(true, true);
                }
                return true;
            case "share":
                return sharePage();
            case "scrapbooktoggle":
                return scrapbookPage();
            case "search":
                // The search and audio icons toggle their panels' visibility.
                searchPanel.setVisibility(searchPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            case "audio":
                _audioControl.setVisibility(_audioControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            case "back":
                closeViewController();
                return true;
            case "home":
                returnToDocumentPicker();
                return true;
            case "edit":
            // Edit and Done both toggle the provider's edit mode, and the Edit icon mirrors the
            // new state.
            case "done":
                tableOfContentsProvider.setEditMode(!tableOfContentsProvider.editMode());
                tableOfContentsToolbar.setIconSelectedState("Edit", tableOfContentsProvider.editMode());
                return true;
            default:
                return false;
        }
    }

    /* Page actions */

    /**
     * Shares the current page: its web address when the feed gives one, else its own URL.
     */
    boolean sharePage() {
        DocumentDataSource ds = pageControl.dataSource();
        int page = pageControl.pageNumber();
        // No data source or no current page means there is nothing to share.
        if (ds == null || page < 0) {
            return false;
        }
        URL url = ds.urlForPageNumber(page);
        String title = null;
        if (ds instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extended = (DocumentExtendedDataSource) ds;
            title = extended.titleForPageNumber(page);
            // A page's external URL replaces its own URL when present; only extended sources give
            // a title, so other sources share with a null title.
            if (extended.externalURLForPageNumber(page) != null) {
                url = extended.externalURLForPageNumber(page);
            }
        }
        // Shares exactly one page, under the chooser title "Share via".
        ShareManager shareManager = new ShareManager("Share via");
        shareManager.addPage(title, url);
        shareManager.share();
        return true;
    }

    /**
     * Saves the current page to the scrapbook, or takes it out when it is already there.
     */
    boolean scrapbookPage() {
        Scrapbook scrapbook = appDelegate() != null ? appDelegate().scrapbook() : null;
        DocumentDataSource ds = pageControl.dataSource();
        int page = pageControl.pageNumber();
        // Adding needs an extended data source, so plain sources are refused even when the page
        // would only be removed.
        if (scrapbook == null || !(ds instanceof DocumentExtendedDataSource) || page < 0) {
            return false;
        }
        // The page's URL is looked up in the scrapbook's own data source; a hit removes that
        // scrapbook entry, and a miss adds the page.
        int saved = scrapbook.dataSource().pageNumberForURL(ds.urlForPageNumber(page));
        if (saved != -1) {
            scrapbook.removePageAtIndex(saved);
        } else {
            scrapbook.addPage((DocumentExtendedDataSource) ds, page);
        }
        // Refreshes the ScrapbookToggle icon so its selected state follows the change.
        refreshToolbarIconStates();
        return true;
    }

    public Dialog createActionSheet(final CharSequence[] items) {
        // The items are passed on with the tapped index, so a handler can read the chosen label.
        return new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionSheetClickedButtonAtIndex(items, which);
            }
        }).create();
    }

    /**
     * Does nothing here; every tap on the action sheet ends at this method.
     */
    public void actionSheetClickedButtonAtIndex(CharSequence[] items, int index) {
    }
}
