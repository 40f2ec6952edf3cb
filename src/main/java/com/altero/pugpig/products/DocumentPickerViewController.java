/*
 * Runs the storefront screen: it binds a document picker, a filter drawer and a toolbar from the
 * layout, restores the picker position and filter index saved in the app delegate, and reloads the
 * picker when a filter is clicked, the auth status or document set changes, or promo slots change.
 * A refresh fades the current views out over 100 ms, then refreshDocumentPickerImpl hands the
 * filter's documents and promo slots to the picker. While the picker renders, each view is
 * collected, and once the last document renders the on-screen views fade in one after another. The
 * static _animateRefresh flag and the _documentViews list carry state between the refresh code and
 * the render callback. Picker position and filter index are written back to the app delegate on
 * selection, on filter clicks and on unload.
 */
package com.altero.pugpig.products;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotTypes;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.ControlActions;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registers itself as both the picker's delegate and the promo slot manager's delegate in
 * viewDidLoad, and clears the promo delegate again in viewDidUnload.
 */
public class DocumentPickerViewController extends AppCompatViewController implements DocumentPickerDelegate, PromoSlotsManagerDelegate {

    private PPDocumentPicker _docPicker;
    private ImageView _backgroundImage;
    private PPDocumentPickerFilterManager _filterManager;
    private PPToolbar _toolbar;
    private Document _selectedDocument;
    private DocumentManager _documentManager;

    private DrawerLayout _filtersDrawer;

    private AppDelegate _appDelegate;
    /**
     * Guards against adding the reachability observer twice; updateConnectivity resets it when the
     * observer fires.
     */
    private boolean _observingNetwork;
    private View _container;

    /**
     * Static, so it is shared by every instance of this class; set before a refresh and cleared by
     * the render callback once the last document has rendered.
     */
    private static boolean _animateRefresh;

    /**
     * Views rendered since the last refresh, used for the fade-out and the staggered fade-in; it
     * is null until refreshDocumentPickerImpl first runs and is replaced with a new list on each
     * of its runs.
     */
    private ArrayList<View> _documentViews;

    public DocumentPickerViewController() {
        super(R.layout.documentpickerview);
    }

    /**
     * setup must run before the orientation lock so the managers and observers exist when the view
     * loads.
     */
    public void init() {
        super.init();
        setup();
        PPTheme.currentTheme().setOrientation(this, "Picker.LockOrientation");
    }

    private void setup() {
        setDocumentManager(DocumentManager.sharedManager());
        setAppDelegate((AppDelegate) Application.delegate());
        // The observer method is given by name, so renaming refreshAuthStatus or
        // refreshDocumentPicker has to be matched here; both observers are removed in
        // viewDidUnload.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "refreshDocumentPicker", "PPDocumentSetChanged", null);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPAnalyticsManager.sharedInstance().setScreenStorefront();
        PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(com.altero.pugpig.products.lib.R.id.container);
        _filtersDrawer = (DrawerLayout) findViewById(com.altero.pugpig.products.lib.R.id.drawer_layout);

        setDocPicker((PPDocumentPicker) findViewById(com.altero.pugpig.products.lib.R.id.documentPicker));
        setFilterManager((PPDocumentPickerFilterManager) findViewById(com.altero.pugpig.products.lib.R.id.filtersMenu));
        setToolbar((PPToolbar) findViewById(com.altero.pugpig.products.lib.R.id.documentPickerToolbar));
        // Only the "filters" icon is handled, by opening the drawer from its start edge; any other
        // icon name returns false and is left unhandled here.
        toolbar().setDelegate(new PPToolbarDelegate() {

            @Override
            public boolean handleIconClick(String name) {

                boolean clickHandled = false;

                switch (name) {

                    case "filters":

                        clickHandled = true;
                        if (_filtersDrawer != null) {
                            _filtersDrawer.openDrawer(Gravity.START);
                        }
                        break;
                }

                return clickHandled;
            }
        });

        toolbar().setLogo(com.altero.pugpig.products.lib.R.drawable.logo);
        setBackgroundImage((ImageView) findViewById(com.altero.pugpig.products.lib.R.id.documentPickerBackground));

        resetToolbarIcons();

        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));
        // A zero resource id means no background image is configured, so the image view keeps its
        // layout default.
        if (theme.imageForKey("Picker.BackgroundImage") != 0) {
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));
        }

        // Both delegates are set before filters are added and the position restored, so callbacks
        // fired during that work reach this controller.
        PromoSlotsManager.sharedInstance().setDelegate(this);
        docPicker().setDelegate(this);

        appDelegate().addFiltersToManager(filterManager());

        // After the restore, the picker's selected document is mirrored into _selectedDocument;
        // with no selection, a saved "location" point is used as the scroll offset instead.
        docPicker().restorePosition(appDelegate().docPickerPosition());

        setSelectedDocument(docPicker().selectedDocument());
        if (docPicker().selectedDocument() == null && appDelegate().docPickerPosition() != null && appDelegate().docPickerPosition().objectForKey("location") != null) {
            docPicker().setContentOffset((Point)appDelegate().docPickerPosition().objectForKey("location"));
        }

        // Restore filter index, falling back to the first filter if it no longer holds the selected document
        int idx = appDelegate().docPickerFilterIndex();
        // Example: a saved index of 2 whose filter list no longer contains the selected document
        // falls back to index 0, so the restored selection stays visible.
        if (_selectedDocument != null && !filterManager().documentsForFilterIndex(idx).contains(_selectedDocument)) idx = 0;

        filterManager().setCurrentFilterIndex(idx);

        // Selection and filter changes
        docPicker().addActionForControlEvents(this, "documentSelectionChanged", ControlActions.VALUE_CHANGED);
        // Action names are matched to the public filterClicked and documentSelectionChanged
        // methods, so those names must stay as they are.
        filterManager().addActionForControlEvents(this, "filterClicked", ControlActions.VALUE_CHANGED);

        // Runs the first refresh 200 ms later on this thread's looper instead of synchronously
        // inside viewDidLoad.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDocumentPicker();
            }
        }, 200);
    }

    private void resetToolbarIcons() {
        if (toolbar() != null) {
            toolbar().resetIcons();
        }
    }

    /**
     * Takes the old hero and slot views out of documentViews, picks the new ones, adds their views
     * back, and finally clears the picker's documents so the next setDocuments renders from
     * scratch.
     */
    private void updatePromoSlots(boolean show) {

        if (docPicker() == null) return;

        if (documentViews() != null) {
            if (docPicker().heroPromo() != null) {
                documentViews().remove(docPicker().heroPromo());
            }
            if (docPicker().promoSlots() != null) {
                documentViews().removeAll(docPicker().promoSlots());
            }
        }

        // Set here so the render callback collects the promo views and the documents rendered
        // after this.
        _animateRefresh = true;

        if (show) {

            PromoSlotsManager psm = PromoSlotsManager.sharedInstance();
            // Only the first hero that passes shouldShowPromo is used; later qualifying heroes are
            // ignored.
            ArrayList<PromoSlot> heroes = psm.promosWithPlacement("hero");
            PromoSlot hero = null;
            if (heroes != null) {
                for (PromoSlot promo : heroes) {
                    if (shouldShowPromo(promo)) {
                        hero = promo;
                        break;
                    }
                }
            }
            docPicker().setHeroPromo(hero);
            docPicker().setPromoSlots(psm.promosWithBlock(new Predicate<PromoSlot>() {
                @Override
                public boolean apply(PromoSlot promo) {
                    // Slots without a placement go in the regular slot list; placed ones such as
                    // "hero" are excluded.
                    return (promo.placement() == null && shouldShowPromo(promo));
                }
            }));
            if (documentViews() != null) {
                if (docPicker().heroPromo() != null) {
                    documentViews().add(docPicker().heroPromo());
                }
                if (docPicker().promoSlots() != null) {
                    documentViews().addAll(docPicker().promoSlots());
                }
            }

        } else {
            docPicker().setHeroPromo(null);
            docPicker().setPromoSlots(null);
        }

        // The flag stays set, and clearing the documents makes the next setDocuments render every
        // view again, which the fade-in relies on.
        docPicker().setDocuments(null);
    }

    /**
     * Subscription promos use their link's host as a command: "subscribe" shows only while a
     * subscription can be bought, and any other command is hidden from subscribers. A FreeIssue
     * promo depends on the first document that needs no authorisation; any other type is always
     * shown.
     */
    private boolean shouldShowPromo(PromoSlot promo) {

        boolean shouldShow = true;

        if (promo.type() == PromoSlotTypes.Subscription) {

            String command = promo.link().getHost();
            if ("subscribe".equals(command)) {
                shouldShow = PPPurchasesManager.sharedManager().canBuySubscription();
            } else {
                if (PPPurchasesManager.sharedManager().isSubscriber()) {
                    shouldShow = false;
                }
            }

        } else if (promo.type() == PromoSlotTypes.FreeIssue) {

            Document freeDocument = null;
            for (Document doc:DocumentManager.sharedManager().documents()) {
                if (!doc.requiresAuthorisation()) {
                    freeDocument = doc;
                    break;
                }
            }
            // False when no free document exists or the first free one is in state 5.
            shouldShow = (freeDocument != null && freeDocument.state() != 5);
        }

        return shouldShow;
    }

    /**
     * Re-adds the filters, then picks a path: an empty picker is refreshed at once; a non-empty
     * one clears its selection and fades out only if its documents differ from the current
     * filter's list, otherwise nothing is re-rendered.
     */
    private void refreshDocumentPicker() {
        if (filterManager() != null) {
            appDelegate().addFiltersToManager(filterManager());
        }
        if (filterManager() != null && docPicker() != null) {
            // See if there are any existing views
            if (docPicker().documents() != null && docPicker().documents().size() > 0) {
                docPicker().setSelectedDocument(null);
                // Only animate refresh if anything is indeed refreshing
                if (!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()))) {

                    PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation(100, new RunnableWith<Float>() {
                        @Override
                        public void run(Float interpolatedTime) {

                            for (View view:documentViews()) {
                                // Mid-animation every view gets alpha 1 - t, for example 0.75 at t
                                // = 0.25; at t = 1 only views already below full alpha are set to
                                // 0.
                                if (view.getAlpha() < 1 || interpolatedTime < 1) {
                                    view.setAlpha(1 - interpolatedTime);
                                }
                            }

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            for (View view:documentViews()) {
                                // Alpha is restored before re-rendering so reused views do not
                                // stay hidden; animateViewsIn then hides and fades the on-screen
                                // ones.
                                view.setAlpha(1);
                            }
                            refreshDocumentPickerImpl();

                        }
                    });
                    docPicker().startAnimation(animation);
                }
            } else {
                refreshDocumentPickerImpl();
            }
        }
    }

    /*****************************************************************************************
     *  Filter changed/clicked
     *****************************************************************************************/


    public void filterClicked() {

        // Analytics get the display name of the filter that is now current.
        PPAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());

        ArrayList<Document> filteredDocuments = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
        if (filteredDocuments != null && filteredDocuments.size() == 1) {
            Document doc = filteredDocuments.get(0);
            // A filter that yields exactly one document carrying the pinned filter-group category
            // opens that document directly and returns before any position is saved or the picker
            // is refreshed.
            if (doc.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") != null) {
                appDelegate().openDocument(doc);
                return;
            }
        }

        // The filter index and picker position are saved before the refresh, then the picker is
        // scrolled back to its origin for the new list.
        setFilterPosition();
        setPickerPosition();
        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0, 0));
    }

    /**
     * Saves the position before opening, so returning to the picker restores the chosen document.
     */
    public void documentSelectionChanged() {

        Document doc = docPicker().selectedDocument();
        setPickerPosition();
        if (doc != null) {
            appDelegate().openDocument(doc);
        }
    }

    private void setFilterPosition() {

        if (filterManager() != null) {
            appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());
            // With no selection, the first document of the current filter is selected so the
            // position saved next refers to a real document.
            if (docPicker().selectedDocument() == null && filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0) {
                docPicker().setSelectedDocument(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
            }
        }
    }

    private void setPickerPosition() {

        if (docPicker() != null) {
            // Falls back to the first document of the whole document manager when nothing is
            // selected yet.
            if (docPicker().selectedDocument() == null && documentManager().documents().size() > 0) {
                docPicker().setSelectedDocument(documentManager().documents().get(0));
            }
            appDelegate().setDocPickerPosition(docPicker().currentPosition());
        }
    }

    @Override
    public void viewDidUnload() {
        // The position must be saved before setDocPicker(null) destroys the picker.
        setPickerPosition();
        if (_observingNetwork) {
            NetworkReachability.removeObserver(this);
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
        PromoSlotsManager.sharedInstance().setDelegate(null);
        setDocPicker(null);
        setBackgroundImage(null);
        setFilterManager(null);

        super.viewDidUnload();

    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // Asks the picker for a new layout 0.1 seconds after appearing instead of at once.
        Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);
    }

    @Override
    public void didReceiveMemoryWarning() {

        PPLog.Log("DPVC: didReceiveMemoryWarning");

        super.didReceiveMemoryWarning();
    }

    @Override
    public void viewWillDisappear() {
        PPLog.Log("DPVC: viewWillDisappear");
        super.viewWillDisappear();
    }

    @Override
    public void viewDidDisappear() {
        PPLog.Log("DPVC: viewDidDisappear");
        super.viewDidDisappear();
    }



    /*****************************************************************************************
     *  Refresh
     *****************************************************************************************/

    private void refreshDocumentPickerImpl() {

        if (filterManager() != null) {

            // A fresh list keeps views from an earlier render out of the coming fade-in.
            _animateRefresh = true;
            setDocumentViews(new ArrayList<View>());

            PPDocumentFilter currentFilter = filterManager().currentFilter();
            if (currentFilter != null) {

                // Each filter type gets its own empty-state message; promo slots are shown only
                // for the all-documents filter, and other filter types leave the message and slots
                // as they were.
                if (currentFilter instanceof PPAllDocumentFilter) {

                    docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_allissues", ""));
                    updatePromoSlots(true);

                } else if (currentFilter instanceof PPDownloadedDocumentFilter) {

                    docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_downloaded", ""));
                    updatePromoSlots(false);

                } else if (currentFilter instanceof PPGroupedDocumentFilter) {

                    docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_filtered", ""));
                    updatePromoSlots(false);

                }
            }

            ArrayList<Document> docs = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
            // Retry later while there is nothing to show yet
            if (docs == null || (appDelegate().isLoading() && docs.size() == 0)) {
                docs = null;
                PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocumentPickerImpl", null, 2.0);
            }

            docPicker().setDocuments(docs);


            // With nothing shown and no network, one reachability observer is added so documents
            // are fetched once the connection returns.
            if (docPicker().documents() == null || docPicker().documents().size() == 0) {
                if (!NetworkReachability.isNetworkReachable() && !_observingNetwork) {
                    _observingNetwork = true;
                    NetworkReachability.addObserver(this, "updateConnectivity");
                }
            }
        }
    }

    /**
     * Removes the observer before asking the app delegate to refresh, so a further change cannot
     * trigger a second request.
     */
    private void updateConnectivity() {

        _observingNetwork = false;
        NetworkReachability.removeObserver(this);
        _appDelegate.refreshDocumentsAndDownload(false);
    }

    /**
     * Auth changes alter subscriber status, which shouldShowPromo reads, so promo slots are
     * rebuilt and toolbar icons reset.
     */
    private void refreshAuthStatus() {

        promoSlotsChanged();
        resetToolbarIcons();
    }

    /**
     * Sets the same alpha on four children of the view found by tag; each lookup must find a
     * child, as the result is used without a null check.
     */
    private void setAlpha(float alpha, View view) {

        View cover = view.findViewWithTag(1);
        cover.setAlpha(alpha);

        View label = view.findViewWithTag(3);
        label.setAlpha(alpha);

        View button = view.findViewWithTag(4);
        button.setAlpha(alpha);

        View progress = view.findViewWithTag(5);
        progress.setAlpha(alpha);

    }


    /*****************************************************************************************
     *  Basic delegate methods
     *****************************************************************************************/

    @Override
    public void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float pagePosition) {

        // Views are collected only while a refresh is animating; renders outside a refresh, such
        // as later scrolling, are ignored.
        if (_animateRefresh && docPicker() != null) {

            documentViews().add(view);
            ArrayList documents = docPicker().documents();
            if (documents != null) {
                int idx = documents.indexOf(document);
                // Rendering the last document, for example index 3 of 4, triggers the fade-in; the
                // flag is then cleared and _selectedDocument reset so later refreshes fade every
                // view in.
                if (idx == documents.size()-1) {
                    animateViewsIn(orderedViews());
                    _animateRefresh = false;

                    setSelectedDocument(null);
                }
            }

        }
    }

    /**
     * Each view's bounds are converted into picker coordinates to test visibility; visible views
     * other than the selected document fade in for 0.4 s, the first after 0.15 s, the second after
     * 0.30 s and so on, while off-screen views keep their alpha.
     */
    private void animateViewsIn(ArrayList views) {

        int fadeIndex = 1;
        for (int index = 0; index < views.size(); index++) {

            View view = (View)views.get(index);
            Rect frame = PPViewUtils.convertRect(docPicker(), new Rect(0, 0, view.getWidth(), view.getHeight()), view);

            boolean onScreen = view.getVisibility() == View.VISIBLE && PPViewUtils.rectIntersectsRect(new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), frame);
            if (docPicker().documentForView(view) == _selectedDocument) {
                onScreen = false;
            }

            if (onScreen) {

                fadeInView(view, 0.4f, .15f * fadeIndex);
                fadeIndex++;

            }
        }
    }

    private void fadeInView(View view, float duration, float delay) {

        view.setAlpha(0);
        final View finalView = view;
        // Duration is converted to milliseconds; alpha rises linearly with interpolated time from
        // 0 to 1.
        PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation((long)(duration * 1000), new RunnableWith<Float>() {
            @Override
            public void run(Float interpolatedTime) {
                finalView.setAlpha(1f * interpolatedTime);
            }
        }, null);

        Handler handler = new Handler();
        // Alpha is already 0, so the view stays hidden until its delayed start posts the
        // animation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalView.startAnimation(animation);
            }
        }, (long)(delay * 1000));
    }

    private ArrayList orderedViews() {
        // Sorting a clone leaves the order of documentViews itself unchanged.
        ArrayList orderedViews = (ArrayList)documentViews().clone();
        Collections.sort(orderedViews, new ViewComparator());
        return orderedViews;
    }

    /**
     * Orders views column by column: smaller left first, then smaller top within the same left.
     * Example: left 0/top 100 against left 0/top 0 returns 1, putting the second view first; equal
     * left and top return 0.
     */
    private class ViewComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {

            int result = 1;
            final View leftView = (View)lhs;
            final View rightView = (View)rhs;
            if (leftView.getLeft() <= rightView.getLeft()) {
                // this can become 0 == 0 - in which case the order remains the same
                if (leftView.getLeft() < rightView.getLeft()) {
                    result = -1;
                } else if (leftView.getTop() <= rightView.getTop()) {
                    result = leftView.getTop() < rightView.getTop() ? -1: 0;
                }
            }
            return result;
        }
    }

    /*****************************************************************************
     *  Promo slot delegate
     *****************************************************************************/

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {

        // Whether the click was handled is decided by the app delegate and returned to the promo
        // slot manager.
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {

        appDelegate().promoSlotExecute(promoSlot);
    }


    @Override
    public void promoSlotsChanged() {
        // Slots stay on when there is no filter manager or no current filter; otherwise only the
        // all-documents filter shows them.
        boolean shouldUpdateSlots = true;

        if (filterManager() != null) {
            PPDocumentFilter currentFilter = filterManager().currentFilter();
            if (currentFilter != null) {
                shouldUpdateSlots = currentFilter instanceof PPAllDocumentFilter;
            }
        }
        updatePromoSlots(shouldUpdateSlots);
        // Re-renders straight away without the fade-out that refreshDocumentPicker uses.
        refreshDocumentPickerImpl();
    }


    /*****************************************************************************************
     *  DocumentPicker delegate methods
     *****************************************************************************************/

    @Override
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view) { }

    @Override
    public void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view) { }

    @Override
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view) { return true; }



    private PPDocumentPickerFilterManager filterManager() {
        return _filterManager;
    }

    private void setFilterManager(PPDocumentPickerFilterManager filterManager) {
        _filterManager = filterManager;
    }

    private PPDocumentPicker docPicker() {
        return _docPicker;
    }

    private void setDocPicker(PPDocumentPicker docPicker) {
        // Replacing the picker destroys the previous instance; setting the same instance again
        // does nothing.
        if (_docPicker != docPicker) {
            if (_docPicker != null) {
                _docPicker.destroy();
            }
            _docPicker = docPicker;
        }
    }

    private AppDelegate appDelegate() {
        return _appDelegate;
    }

    private void setAppDelegate(AppDelegate appDelegate) {
        _appDelegate = appDelegate;
    }

    private DocumentManager documentManager() {
        return _documentManager;
    }

    private void setDocumentManager(DocumentManager documentManager) {
        _documentManager = documentManager;
    }

    private PPToolbar toolbar() {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    private ImageView backgroundImage() {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    private void setSelectedDocument(Document selectedDocument) {
        _selectedDocument = selectedDocument;
    }

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation) {

        super.willRotateToInterfaceOrientation(toOrientation);

        // The container is resized for the system bars of the target orientation before rotation.
        PPWindowUtils.resizeContainerForSystemBars(_container, toOrientation);
    }

    private ArrayList<View> documentViews() {
        return _documentViews;
    }

    private void setDocumentViews(ArrayList documentViews) {
        _documentViews = documentViews;
    }

    /*****************************************************************************************
     *  Static methods
     *****************************************************************************************/
    /**
     *  Invoke a method based on a declaration in a view's 'tag'
     * @param view {View} - View which has declared the ClassName.MethodName in its tag identifying which
     *             method should be dynamically called
     */
    public static void handleOnclick(View view) {

        // The tag must hold "ClassName.methodName" with at least one dot; for example "Foo.bar"
        // calls bar on a new com.altero.pugpig.products.Foo created by its public no-argument
        // constructor.
        String tag = view.getTag().toString();

        try {

            // The method name follows the last dot; a class name without a package is looked up
            // in this class's package.
            String className = tag.substring(0, tag.lastIndexOf("."));
            if (!className.contains(".")) {
                className = DocumentPickerViewController.class.getPackage().getName() + "." + className;
            }
            // getDeclaredMethod finds only a no-argument method declared on that class itself, not
            // an inherited one; setAccessible also lets private methods be called.
            Class<?> handler = Class.forName(className);
            Constructor<?> handlerConstructor = handler.getConstructor();
            Method handle;
            handle = handler.getDeclaredMethod(tag.substring(tag.lastIndexOf(".") + 1, tag.length()));
            handle.setAccessible(true);

            handle.invoke(handlerConstructor.newInstance());

        } catch (NoSuchMethodException exception) {
            // Reflection failures are logged and swallowed, so a bad tag makes the click do
            // nothing.
            Helper.Log("NoSuchMethodException: %s", exception.getMessage());
        } catch (IllegalAccessException exception) {
            Helper.Log("IllegalAccessException: %s", exception.getMessage());
        } catch (InstantiationException exception) {
            Helper.Log("InstantiationException: %s", exception.getMessage());
        } catch (InvocationTargetException exception) {
            Helper.Log("InvocationTargetException: %s", exception.getMessage());
        } catch (ClassNotFoundException exception) {
            Helper.Log("ClassNotFoundException: %s", exception.getMessage());
        }
    }

    /**
     * No call to super, so the base class does not restore any saved state here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // intentionally does nothing
    }
}
