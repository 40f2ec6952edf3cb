/*
 * Shows a scrapbook's saved pages, with a details view filling the container above a thumbnail
 * strip in the lower part of the screen. viewDidLoad themes the screen, builds the details view
 * and then calls openScrapbook, which feeds the page control the scrapbook's data source and a
 * pane manager chosen by counting each page's pane model. observeValueForKeyPath keeps the details
 * view's page number and visibility in step with the page control and reports screens and page
 * views to analytics. Removing a page goes through a one-item action sheet and then reopens the
 * scrapbook to rebuild the pages. Closing steps back through the first page or the thumbnail view
 * before actually closing.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {

    public ScrapbookingViewController () {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void init() {
        super.init();
        // The orientation lock comes from the theme key, so a theme can fix this screen's
        // orientation without code changes.
        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Hide Document Actions
        if (documentActionsView() != null) {
            documentActionsView().setVisibility(View.GONE);
        }

        setAppDelegate((AppDelegate)Application.delegate());

        PPTheme theme = PPTheme.currentTheme();
        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
        int backgroundImage = theme.imageForKey("Scrapbook.BackgroundImage");
        // A zero resource id is skipped, leaving whatever image the layout already shows.
        if (backgroundImage != 0) backgroundImage().setImageResource(backgroundImage);

        // Create and initialize _scrapbookDetailsView
        Rect topRect = PPViewUtils.getViewFrame((View)containerView().getParent());
        // The details view must exist before openScrapbook runs below, because openScrapbook calls
        // scrapbookDetailsView() without a null check.
        _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        _scrapbookDetailsView.initWithFrame(topRect);
        // The details view fills the whole container over the page control's cover, with
        // thumbnails taking the lower area reserved further down.
        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FLEXIBLE_WIDTH | PPViewUtils.FLEXIBLE_HEIGHT, -1);

        // Root controller has thumbnails at bottom of screen (as scrapbook details are displayed above)
        float subsectionHeight = 0.275f;
        // With 0.275 the thumbnails start at 1.0 - 0.275 = 0.725 of the height, and the details
        // view reserves the same area from 0.725 down, so the two do not overlap.
        float thumbTop = 1.0f - subsectionHeight;
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        pageControl().setThumbnailPositionWithTop(subsectionHeight, thumbTop);
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(thumbTop);

        // Configure search bar
        if (_searchControl != null) theme.styleSearchControl(_searchControl, "Scrapbook");

        // Theme sound player
        if (_audioControl != null) theme.styleSoundPlayer(_audioControl, "Scrapbook");

        // The current scrapbook may be null here; openScrapbook then still refreshes the details
        // view and toolbar but leaves the page control untouched.
        openScrapbook(currentScrapbook());
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // The scrapbook navigator screen is reported to analytics each time the view appears, not
        // just on first load.
        becomeScreen();
    }

    private void becomeScreen() {
        PPAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object ofObject, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, ofObject, change, context);

        // Notifications from other objects are already passed to super above; only page control
        // keys are handled here.
        if (ofObject == pageControl()) {
            switch (keyPath) {
                case "thumbPageNumber":
                    scrapbookDetailsView().setCurrentPageNumber((int) pageControl().thumbPageNumber());
                    break;
                case "fullPageMode":
                    // The details view is hidden in full page mode; leaving full page mode reports
                    // the navigator screen again instead of a page view.
                    scrapbookDetailsView().setVisibility(pageControl().isFullPageMode() ? View.GONE : View.VISIBLE);
                    if (pageControl().isFullPageMode()) {
                        PPAnalyticsManager.sharedInstance().setPageViewInPageControl(
                                pageControl().innerPagedDocControlEx(),
                                currentScrapbook());
                    }
                    else {
                        becomeScreen();
                    }
                    break;
                case "pageNumber":
                    // Page turns count as page views only in full page mode, so browsing
                    // thumbnails is not tracked per page.
                    if (pageControl().isFullPageMode()) {
                        PPAnalyticsManager.sharedInstance().setPageViewInPageControl(
                                pageControl().innerPagedDocControlEx(),
                                currentScrapbook());
                    }
                    break;
            }
        }
    }

    public void openScrapbook(Scrapbook scrapbook) {
        // Stored first because the next line reads it back through currentScrapbook().
        _currentScrapbook = scrapbook;
        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());

        // Display new scrapbook
        if (pageControl() != null) {
            // The default cover is set only when no drawable is present, so a cover already set is
            // kept.
            if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null) {
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }

            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);
                pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));
                Class paneManager = paneManagerForScrapbook(scrapbook);
                DocumentDataSource dataSource = scrapbook.dataSource();
                // The page is reset to 0 before the new data source is opened and set again below
                // once the requested page is known.
                pageControl().setPageNumber(0);
                openDataSource(dataSource, scrapbook.imageStore(), scrapbook.paneManagerWithClass(paneManager));
                searchControl().setDataSource(dataSource);

                int pageNum = 0;
                // A requested page URL is mapped to its index; for example, a URL not in the
                // scrapbook gives -1, which falls back to page 0.
                if (currentPageURL() != null && dataSource != null) {
                    // Attempt to turn to the requested page
                    pageNum = dataSource.pageNumberForURL(currentPageURL());
                    if (pageNum == -1) pageNum = 0;
                }
                pageControl().setPageNumber(pageNum);
                // The URL is cleared once used, so later reopens start from the first page unless
                // a new URL is set.
                setCurrentPageURL(null);
                pageControl().setFullPageMode(false);
            }
        }

        refreshToolbarIcons();
        _scrapbookDetailsView.updateDescriptionsAsync();
    }

    @Override
    boolean scrapbookPage() {

        // The sheet has a single item, so index 0 in actionSheetClickedButtonAtIndex means remove.
        CharSequence[] itemArray = new CharSequence[] {
                PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook")
        };
        createActionSheet(itemArray).show();

        return true;
    }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] itemArray, int index) {

        if (index == 0) {
            // Remove
            pageControl().setFullPageMode(false, true);
            // The page index is read after leaving full page mode and is used to remove that page
            // from the app delegate's scrapbook.
            int page = pageControl().pageNumber();
            appDelegate().scrapbook().removePageAtIndex(page);
            if (canZoomPages) {
                pageControl().setFullPageMode(false, true);
            }
            else if (thumbnailControl() != null) {
                thumbnailControl().setHidden(true);
            }
            // Reopening rebuilds the data source and page control so the removed page disappears
            // from the thumbnails.
            openScrapbook(currentScrapbook());
            PPAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }

        return;
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl sender, URL link) {
        PPAnalyticsManager.sharedInstance().trackExternalLinkOpened(link.toString());
        return false;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl sender, URL command) {
        // browseProductList commands are ignored on this screen; every other command goes to the
        // base controller.
        if (!command.getHost().equals("browseProductList")) {
            super.documentDidExecuteCommand(sender, command);
        }
    }


    @Override
    void closeViewController() {
        // Back steps one level at a time: without zoom, any page after the first animates to page
        // 0; with zoom, full page mode returns to thumbnails; otherwise the controller closes. For
        // example, on page 3 without zoom, the first back goes to page 0 and the second closes.
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        }
        else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
            returnToThumbnailView();
        }
        else {
            super.closeViewController();
        }
    }

    static private boolean showAllPanesForScrapbook(Scrapbook scrapbook) {

        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        // Only a Horizontal model shows all panes; Vertical and Scrolling scrapbooks do not.
        return paneModel == PPPaneModel.Horizontal;
    }

    static private Class paneManagerForScrapbook(Scrapbook scrapbook) {

        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        // Horizontal maps to VariablePanePartitioning, Vertical to
        // VerticalVariablePanePartitioning, and Scrolling to SinglePanePartitioning.
        return paneModel == PPPaneModel.Horizontal ? VariablePanePartitioning.class : paneModel == PPPaneModel.Vertical ? VerticalVariablePanePartitioning.class : SinglePanePartitioning.class;

    }


// Obtain the pane model for the whole data source - returns PPPaneModel.Vertical if more pages are vertical than horizontal, otherwise PPPaneModel.Horizontal if any page is horizontal, or PPPaneModel.Scrolling if there are no panes at all
    static private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource) {
        // For example, 3 vertical and 2 horizontal pages give Vertical, a 1 and 1 tie gives
        // Horizontal, and all-scrolling pages give Scrolling. The cast below requires the data
        // source to be a DocumentExtendedDataSource.
        int horizontalPages = 0;
        int verticalPages = 0;
        for (int i = 0; i < dataSource.numberOfPages(); i++) {
            PPPaneModel model = paneModelForPage(i, (DocumentExtendedDataSource) dataSource);
            if (model == PPPaneModel.Horizontal) {
                horizontalPages++;
            }
            else if (model == PPPaneModel.Vertical) {
                verticalPages++;
            }
        }
        return (verticalPages > horizontalPages) ? PPPaneModel.Vertical : (horizontalPages > 0) ? PPPaneModel.Horizontal : PPPaneModel.Scrolling;
    }

    // Obtain the pane model for a specific page index
    static private PPPaneModel paneModelForPage(int pageIndex, DocumentExtendedDataSource dataSource) {
        ArrayList properties = dataSource.propertiesForPageNumber(pageIndex, "http://schema.pugpig.com/pane_model");
        // Only the first property value is used; a missing or empty list means Scrolling.
        String modelString = (properties == null || properties.size() == 0) ? null : (String)properties.get(0);
        PPPaneModel model = PPPaneModel.Scrolling;
        if (modelString != null) {
            // Matching is case-insensitive with a fixed locale, so "horizontal" and "Horizontal"
            // both match; any other text stays Scrolling.
            if (modelString.toUpperCase(Locale.US).equals("HORIZONTAL")) {
                model = PPPaneModel.Horizontal;
            }
            else if (modelString.toUpperCase(Locale.US).equals("VERTICAL")) {
                model = PPPaneModel.Vertical;
            }
        }
        return model;
    }

    private Scrapbook currentScrapbook() {
        return _currentScrapbook;
    }

    private PPScrapbookDetailsView scrapbookDetailsView() {
        return _scrapbookDetailsView;
    }

    @Override
    public void viewDidUnload() {

        // The details view is destroyed and dropped here, so a later viewDidLoad builds a fresh
        // one.
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }

        super.viewDidUnload();
    }

    public boolean showScrapbookIcon() {
        // The icon shows only for a scrapbook whose data source has at least one page.
        return currentScrapbook() != null
                && currentScrapbook().dataSource() != null
                && currentScrapbook().dataSource().numberOfPages() > 0;
    }

    /**
     * Set by openScrapbook; null until a scrapbook is opened.
     */
    private Scrapbook _currentScrapbook;
    private PPScrapbookDetailsView _scrapbookDetailsView;
}
