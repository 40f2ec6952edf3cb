/*
 * Keeps the current page and pane and shows them: showPane loads the page's URL into the WebView
 * only when it differs from the one already loaded, scrolls by the pane's offset within the page,
 * notifies observers and marks the matching thumbnail. With a pane manager, pages and panes are
 * mapped through it; without one each page is a single pane. Page loads end in PageClient, which
 * reapplies body classes and custom data, reports the content size to the pane manager and takes a
 * snapshot once startSnapshotting has been called. Navigation does nothing until setDataSource
 * gives pages.
 */
package com.altero.pugpig.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.KeyValueObservable;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;

/**
 * Shows the pages of a data source (the HTML files of a downloaded issue) one pane at a time in a
 * WebView, moving a pane on each horizontal swipe; in thumbnail mode it shows the cover and a strip
 * of the pages instead. Observers can watch "pageNumber", "paneNumber", "fractionalPageNumber",
 * "fractionalPaneNumber", "thumbPageNumber" and "fullPageMode". Links clicked in a page and
 * pugpig: command URLs go to the delegate.
 */
public class PagedDocControl extends KeyValueObservable {

    /**
     * documentDidClickLink returns true when it handled the link, which keeps the WebView from
     * loading it; command URLs never load.
     */
    public interface Delegate {
        boolean documentDidClickLink(PagedDocControl doc, URL url);

        void documentDidExecuteCommand(PagedDocControl doc, URL command);
    }

    private final FrameLayout view;
    private final WebView webView;
    private final ImageView coverView;
    private final ThumbnailStrip thumbnailScroller;
    private final LinearLayout thumbnailStrip;
    private final View.OnTouchListener swipeListener;
    private Delegate delegate;

    private DocumentDataSource dataSource;
    private DocumentImageStore imageStore;
    private DocumentPaneManagement paneManager;
    /**
     * -1 means no page is shown; setDataSource and uniqueTokenForCurrentPage test for it.
     */
    private int pageNumber = -1;
    private int paneNumber = 0;
    /**
     * The last URL given to the WebView: showPane compares against it so moving between panes of
     * one page does not reload, and links to it are never passed to the delegate.
     */
    private URL loadedURL;
    private boolean fullPageMode = true;
    private boolean showAllPanes;
    private boolean snapshotting;
    /**
     * Fractions of the control's height; with the defaults the strip fills the bottom quarter.
     */
    private float thumbnailHeight = 0.25f;
    private float thumbnailTop = 0.75f;
    private EdgeInsets pageSeparation;
    private Dictionary customDataDictionary = new Dictionary();
    /**
     * Keeps insertion order and drops duplicates, so each class is replayed once, in order, after
     * every page load.
     */
    private final LinkedHashSet<String> bodyClasses = new LinkedHashSet<>();

    @SuppressLint("SetJavaScriptEnabled")
    public PagedDocControl(Context context) {
        view = new FrameLayout(context);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new PageClient());
        final GestureDetector swipes = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling more vertical than horizontal is not a pane turn.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A negative velocityX is a leftward swipe and goes to the next pane: velocityX
                // -1200, velocityY 300 gives pane + 1. setPaneNumber ignores moves past either
                // end.
                setPaneNumber(paneNumber + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        swipeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipes.onTouchEvent(event);
            }
        };
        // The same listener is handed out by swipeListener(), so views covering the page can turn
        // panes too.
        webView.setOnTouchListener(swipeListener);
        view.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        thumbnailScroller = new ThumbnailStrip(context);
        thumbnailStrip = new LinearLayout(context);
        thumbnailScroller.addView(thumbnailStrip);
        // Height 0 until layoutThumbnails sizes it from the control's height.
        view.addView(thumbnailScroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Only a height change re-places the strip, as its size and position are fractions
                // of the height.
                if (b - t != ob - ot) {
                    layoutThumbnails();
                }
            }
        });
        showMode();
    }

    public View view() {
        return view;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public WebView webView() {
        return webView;
    }

    /**
     * Moves a pane on each horizontal swipe of the touches it is given.
     */
    public View.OnTouchListener swipeListener() {
        return swipeListener;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public PagedDocControl innerPagedDocControlEx() {
        return this;
    }

    public ImageView coverView() {
        return coverView;
    }

    public ThumbnailStrip thumbnailControl() {
        return thumbnailScroller;
    }

    /**
     * The strip of page thumbnails shown in thumbnail mode.
     */
    public static class ThumbnailStrip extends HorizontalScrollView {

        ThumbnailStrip(Context context) {
            super(context);
        }

        public void setHidden(boolean hidden) {
            setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /* Data source */

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public DocumentPaneManagement paneManager() {
        return paneManager;
    }

    public void setDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        this.dataSource = dataSource;
        this.imageStore = imageStore;
        this.paneManager = paneManager;
        if (paneManager != null) {
            paneManager.setDataSource(dataSource);
        }
        // Cleared so the next page shown is loaded even if its URL matches the old one.
        loadedURL = null;
        // The page shown stays (the last one of fewer pages); with none shown yet none is picked
        // or announced, as the caller sets the page next.
        int page = Math.min(pageNumber, numberOfPages() - 1);
        boolean shown = pageNumber >= 0;
        // Reset so showPane sees a page change and notifies observers even when the number is the
        // same.
        pageNumber = -1;
        // Built before the page is set so showPane can mark the selected cell.
        rebuildThumbnails();
        if (page >= 0) {
            setPageNumber(page);
        } else {
            webView.loadUrl("about:blank");
            // Observers hear of the change only when a page was shown before and now none is.
            if (shown) {
                changed();
            }
        }
    }

    private int numberOfPages() {
        return dataSource != null ? dataSource.numberOfPages() : 0;
    }

    /* Pages and panes */

    public int pageNumber() {
        return pageNumber;
    }

    public float fractionalPageNumber() {
        return pageNumber;
    }

    public float thumbPageNumber() {
        return pageNumber;
    }

    public int paneNumber() {
        return paneNumber;
    }

    public float fractionalPaneNumber() {
        return paneNumber;
    }

    public int numberOfPanes() {
        return paneManager != null ? paneManager.numberOfPanes() : numberOfPages();
    }

    private int firstPaneOfPage(int page) {
        return paneManager != null ? paneManager.paneNumberForPageNumber(page) : page;
    }

    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, false);
    }

    public void setPageNumber(int pageNumber, boolean animated) {
        // Out-of-range pages are ignored, which means every page when there is no data source.
        if (pageNumber < 0 || pageNumber >= numberOfPages()) {
            return;
        }
        showPane(pageNumber, firstPaneOfPage(pageNumber));
    }

    /**
     * Moves to a pane, and to the page holding it; panes outside the document are ignored.
     */
    public void setPaneNumber(int pane) {
        if (pane < 0 || pane >= numberOfPanes()) {
            return;
        }
        showPane(paneManager != null ? paneManager.pageNumberForPaneNumber(pane) : pane, pane);
    }

    private void showPane(int page, int pane) {
        boolean pageChanged = page != pageNumber;
        boolean paneChanged = pane != paneNumber;
        pageNumber = page;
        paneNumber = pane;
        URL url = dataSource.urlForPageNumber(page);
        // Only a different URL reloads; a move between panes of one page just scrolls.
        if (url != null && !url.equals(loadedURL)) {
            loadedURL = url;
            webView.loadUrl(url.toString());
        }
        scrollToPane();
        // Observers hear once per actual change, with all five keys.
        if (pageChanged || paneChanged) {
            changed();
        }
        // Cells are tagged with their page, so only a page change alters the selection, and every
        // cell of the page is selected together.
        if (!pageChanged) {
            return;
        }
        for (int i = 0; i < thumbnailStrip.getChildCount(); i++) {
            View cell = thumbnailStrip.getChildAt(i);
            cell.setSelected(((Integer) cell.getTag()) == page);
        }
    }

    /**
     * All keys are announced together because each getter derives from pageNumber or paneNumber.
     */
    private void changed() {
        didChangeValueForKey("fractionalPaneNumber");
        didChangeValueForKey("paneNumber");
        didChangeValueForKey("fractionalPageNumber");
        didChangeValueForKey("thumbPageNumber");
        didChangeValueForKey("pageNumber");
    }

    private void scrollToPane() {
        // The pane's position within its page: a page starting at pane 10 with pane 12 gives
        // offset 2, so a 900 px tall WebView scrolls to y 1800 under vertical partitioning, else
        // to x = 2 × width.
        int offset = paneNumber - firstPaneOfPage(pageNumber);
        if (paneManager instanceof VerticalVariablePanePartitioning) {
            webView.scrollTo(0, offset * webView.getHeight());
        } else {
            webView.scrollTo(offset * webView.getWidth(), 0);
        }
    }

    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return (dataSource != null && pageNumber >= 0) ? PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, dataSource) : null;
    }

    /* Modes */

    public boolean isFullPageMode() {
        return fullPageMode;
    }

    public void setFullPageMode(boolean fullPageMode) {
        setFullPageMode(fullPageMode, false);
    }

    public void setFullPageMode(boolean fullPageMode, boolean animated) {
        // Setting the current mode again changes nothing and sends no event.
        if (this.fullPageMode != fullPageMode) {
            this.fullPageMode = fullPageMode;
            if (!fullPageMode) {
                // The strip comes back with the pages snapshotted since it was built.
                rebuildThumbnails();
            }
            showMode();
            didChangeValueForKey("fullPageMode");
        }
    }

    private void showMode() {
        webView.setVisibility(fullPageMode ? View.VISIBLE : View.GONE);
        coverView.setVisibility(fullPageMode ? View.GONE : View.VISIBLE);
        thumbnailScroller.setVisibility(fullPageMode ? View.GONE : View.VISIBLE);
    }

    public void setShowAllPanes(boolean showAllPanes) {
        this.showAllPanes = showAllPanes;
        rebuildThumbnails();
    }

    public void setPageSeparation(EdgeInsets pageSeparation) {
        this.pageSeparation = pageSeparation;
        rebuildThumbnails();
    }

    /**
     * Places the thumbnail strip: its height and its top edge as fractions of the control's height.
     */
    public void setThumbnailPositionWithTop(float height, float top) {
        thumbnailHeight = height;
        thumbnailTop = top;
        layoutThumbnails();
    }

    private void layoutThumbnails() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnailScroller.getLayoutParams();
        // A 1000 px control with the defaults gives a strip 250 px tall starting at 750. Before
        // the first layout the height is 0; the layout change listener reruns this once it is
        // known.
        params.height = Math.round(view.getHeight() * thumbnailHeight);
        params.topMargin = Math.round(view.getHeight() * thumbnailTop);
        thumbnailScroller.setLayoutParams(params);
    }

    /**
     * One cell a page (a cell a pane with showAllPanes), labelled with the page title; a tap opens
     * that page in full page mode.
     */
    private void rebuildThumbnails() {
        thumbnailStrip.removeAllViews();
        Context context = view.getContext();
        int pages = numberOfPages();
        for (int page = 0; page < pages; page++) {
            // With showAllPanes a page of 3 panes gets 3 cells, each opening its own pane; without
            // a pane manager every page gets one cell.
            int cells = (showAllPanes && paneManager != null) ? paneManager.numberOfPanesForPageNumber(page) : 1;
            for (int c = 0; c < cells; c++) {
                TextView cell = new TextView(context);
                String title = (dataSource instanceof DocumentExtendedDataSource) ? ((DocumentExtendedDataSource) dataSource).titleForPageNumber(page) : null;
                cell.setText(title != null ? title : String.valueOf(page + 1));
                cell.setPadding(16, 16, 16, 16);
                // Images come from snapshots stored in the image store; a page without one shows
                // only its label.
                Bitmap image = imageStore != null ? imageStore.imageForPageNumber(page) : null;
                if (image != null) {
                    cell.setBackground(new BitmapDrawable(context.getResources(), image));
                }
                // The tag is the page, not the pane, which is what showPane matches on.
                cell.setTag(page);
                final int pane = firstPaneOfPage(page) + c;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pane is set before full page mode returns, so the WebView reappears
                        // on the chosen pane.
                        setPaneNumber(pane);
                        setFullPageMode(true, true);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (pageSeparation != null) {
                    params.setMargins(pageSeparation.left, pageSeparation.top, pageSeparation.right, pageSeparation.bottom);
                }
                thumbnailStrip.addView(cell, params);
            }
        }
    }

    /* Snapshots */

    public void startSnapshotting() {
        snapshotting = true;
        snapshotCurrentPane();
    }

    private void snapshotCurrentPane() {
        // Skipped until snapshotting is on, a pane manager exists and the WebView has a size;
        // Bitmap.createBitmap rejects a zero width or height.
        if (!snapshotting || paneManager == null || webView.getWidth() == 0 || webView.getHeight() == 0) {
            return;
        }
        Bitmap snapshot = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(snapshot));
        // Orientation follows the control's size: 1280 by 800 gives landscape.
        paneManager.setSnapshot(snapshot, paneNumber, PPViewUtils.orientationForSize(new Size(getWidth(), getHeight())));
        // Only the first pane of a page feeds the page's thumbnail, scaled to a quarter with at
        // least 1 px each way: 1080 by 1920 becomes 270 by 480.
        if (imageStore != null && paneNumber == firstPaneOfPage(pageNumber)) {
            imageStore.setImageForPageNumber(Bitmap.createScaledBitmap(snapshot, Math.max(1, snapshot.getWidth() / 4), Math.max(1, snapshot.getHeight() / 4), true), pageNumber);
        }
    }

    /* Page scripting */

    public Dictionary customDataDictionary() {
        return customDataDictionary;
    }

    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        // null becomes an empty dictionary, so a map can always be serialised.
        this.customDataDictionary = customDataDictionary != null ? customDataDictionary : new Dictionary();
        sendCustomData();
    }

    private void sendCustomData() {
        // Assigned as a JSON object to window.ppCustomData; onPageFinished sends it again because
        // a newly loaded page starts without it.
        webView.evaluateJavascript("window.ppCustomData = " + new JSONObject(customDataDictionary.map()) + ";", null);
    }

    public void addBodyClass(String bodyClass) {
        // add returns false for a class already present, so the page is scripted once per class;
        // the set is kept so later page loads get the classes too.
        if (bodyClasses.add(bodyClass)) {
            webView.evaluateJavascript("document.body.classList.add('" + bodyClass + "');", null);
        }
    }

    public void removeBodyClass(String bodyClass) {
        if (bodyClasses.remove(bodyClass)) {
            webView.evaluateJavascript("document.body.classList.remove('" + bodyClass + "');", null);
        }
    }

    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload defers to the string one so both paths share the same rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // pugpig: URLs never load in the WebView; they reach the delegate only when URLUtils
            // can parse them.
            if (urlString.startsWith("pugpig:")) {
                URL command = URLUtils.URLWithString(urlString);
                if (command != null && delegate != null) {
                    delegate.documentDidExecuteCommand(PagedDocControl.this, command);
                }
                return true;
            }
            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                // A string java.net.URL cannot parse, such as one with a scheme it does not know,
                // is left for the WebView to load.
                return false;
            }
            // The page's own URL loads normally; any other link loads in the WebView unless the
            // delegate returns true.
            return !url.equals(loadedURL) && delegate != null && delegate.documentDidClickLink(PagedDocControl.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            for (String bodyClass : bodyClasses) {
                webView.evaluateJavascript("document.body.classList.add('" + bodyClass + "');", null);
            }
            sendCustomData();
            if (paneManager != null && pageNumber >= 0) {
                // Content height is in density-independent units; times the rounded density it is
                // in pixels like the width and height. At density 2.75 the scale is 3, so 3000
                // becomes 9000.
                int scale = Math.round(webView.getResources().getDisplayMetrics().density);
                paneManager.setContentSizeForPageNumber(pageNumber, webView.getWidth(), webView.getContentHeight() * scale, webView.getWidth(), webView.getHeight());
            }
            // Each finished load is a snapshot point, which takes effect only after
            // startSnapshotting.
            snapshotCurrentPane();
        }
    }
}
