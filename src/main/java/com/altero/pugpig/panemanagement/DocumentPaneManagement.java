package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import com.altero.pugpig.datasource.DocumentDataSource;

import java.util.HashMap;

/**
 * Splits a data source's pages into panes (screens) and keeps a snapshot of each pane. The base
 * class gives every page a single pane; subclasses count panes from a page's laid-out size.
 */
public class DocumentPaneManagement {

    private DocumentDataSource dataSource;
    /**
     * Measured pane counts by page number; a page never measured counts as one pane.
     */
    private final SparseIntArray paneCounts = new SparseIntArray();
    /**
     * Snapshots are keyed by pane number and the orientation's string form, such as "3:" +
     * orientation.
     */
    private final HashMap<String, Bitmap> snapshots = new HashMap<>();

    /**
     * A pane manager of the class, made through its no-argument constructor, for the data source;
     * null when it can't be made.
     */
    public static DocumentPaneManagement withClass(Class paneManagerClass, DocumentDataSource dataSource) {
        try {
            // The class needs a public no-argument constructor and must extend this one. Any
            // failure, a failed cast included, gives null.
            DocumentPaneManagement paneManager = (DocumentPaneManagement) paneManagerClass.newInstance();
            paneManager.setDataSource(dataSource);
            return paneManager;
        } catch (Exception e) {
            return null;
        }
    }

    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
        // A new data source drops every measurement and snapshot of the old one.
        resetAllPages();
    }

    /**
     * Forgets every measured pane count and snapshot, so pages are measured again as they load.
     */
    public void resetAllPages() {
        paneCounts.clear();
        snapshots.clear();
    }

    /**
     * Number of panes a page of the given content size takes in a view of the given size.
     */
    protected int panesForContentSize(int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
        return 1;
    }

    static int screensFor(int content, int view) {
        // This rounds up: content 2500 in a view of 1000 gives 3. Content that fits, or a view of
        // 0 or less, gives 1.
        return (view <= 0 || content <= view) ? 1 : (content + view - 1) / view;
    }

    public void setContentSizeForPageNumber(int pageNumber, int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
        // At least one pane is stored even when a subclass returns 0 or less.
        paneCounts.put(pageNumber, Math.max(1, panesForContentSize(contentWidth, contentHeight, viewWidth, viewHeight)));
    }

    public int numberOfPanesForPageNumber(int pageNumber) {
        return paneCounts.get(pageNumber, 1);
    }

    public int numberOfPanes() {
        int pages = dataSource != null ? dataSource.numberOfPages() : 0;
        // The total is the last page's first pane plus its own panes. Pages of 1, 3 and 1 panes
        // start at 0, 1 and 4, giving 5; no pages give 0.
        return pages == 0 ? 0 : paneNumberForPageNumber(pages - 1) + numberOfPanesForPageNumber(pages - 1);
    }

    public int paneNumberForPageNumber(int pageNumber) {
        int pane = 0;
        // The counts of all earlier pages are summed, so the cost grows with the page number.
        for (int page = 0; page < pageNumber; page++) {
            pane += numberOfPanesForPageNumber(page);
        }
        return pane;
    }

    /**
     * The page that holds a pane; panes past the end belong to the last page.
     */
    public int pageNumberForPaneNumber(int paneNumber) {
        int pages = dataSource != null ? dataSource.numberOfPages() : 0;
        int pane = 0;
        for (int page = 0; page < pages; page++) {
            pane += numberOfPanesForPageNumber(page);
            // A negative pane number lands on page 0.
            if (paneNumber < pane) {
                return page;
            }
        }
        // With no pages this is -1.
        return pages - 1;
    }

    public void setSnapshot(Bitmap snapshot, int paneNumber, Object orientation) {
        snapshots.put(paneNumber + ":" + orientation, snapshot);
    }

    /**
     * The snapshot taken of a pane in the given orientation, or null when none was taken yet;
     * a width above 0 gives it scaled down to that width.
     */
    public Bitmap snapshotForPaneNumber(Integer paneNumber, Object orientation, int width) {
        Bitmap snapshot = snapshots.get(paneNumber + ":" + orientation);
        // Snapshots are only scaled down. A width at or above the stored one returns the stored
        // bitmap itself.
        if (snapshot != null && width > 0 && width < snapshot.getWidth()) {
            // The aspect ratio is kept: 800x1200 at width 200 gives 200x300, and the height is at
            // least 1.
            snapshot = Bitmap.createScaledBitmap(snapshot, width, Math.max(1, snapshot.getHeight() * width / snapshot.getWidth()), true);
        }
        return snapshot;
    }
}
