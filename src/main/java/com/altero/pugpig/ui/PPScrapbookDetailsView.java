/*
 * Shows the section, title and summary of the scrapbook page at the current page number, or an
 * empty-scrapbook line. setCurrentScrapbook only stores the scrapbook; the texts change when
 * setCurrentPageNumber or updateDescriptionsAsync posts a refresh to the view's message queue,
 * where repeated requests collapse into one run. onMeasure caps the height at the reserved
 * fraction so the details stay above the thumbnails, and destroy cancels any queued refresh before
 * detaching the view.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.scrapbooking.Scrapbook;

/**
 * Above the scrapbook's thumbnails: the section, title and summary of the saved page the
 * thumbnails are on, or a line saying the scrapbook is empty.
 */
public class PPScrapbookDetailsView extends LinearLayout {

    private final TextView sectionView;
    private final TextView titleView;
    private final TextView summaryView;
    private Scrapbook scrapbook;
    private int pageNumber;
    /**
     * 1 leaves the whole height available until setReservedThumbnailAreaWithTop gives a smaller
     * fraction.
     */
    private float reservedTop = 1f;
    /**
     * One shared instance, so removeCallbacks can find and drop a refresh that is still queued.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            updateDescriptions();
        }
    };

    public PPScrapbookDetailsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(32, 32, 32, 32);
        sectionView = new TextView(context);
        titleView = new TextView(context);
        titleView.setTextSize(22);
        summaryView = new TextView(context);
        addView(sectionView);
        addView(titleView);
        addView(summaryView);
    }

    public void initWithFrame(Rect frame) {
        // A null frame or size gives a minimum height of 0; a height of 120.6 rounds to 121.
        setMinimumHeight(frame != null && frame.size != null ? Math.round(frame.size.height) : 0);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        this.scrapbook = scrapbook;
    }

    public void setCurrentPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        updateDescriptionsAsync();
    }

    /**
     * Keeps the details above the given fraction of the height, where the thumbnails start.
     */
    public void setReservedThumbnailAreaWithTop(float top) {
        reservedTop = top;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height carries no bound to take a fraction of, so it is passed on
        // unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Example: a parent offering exactly 800 px with reservedTop 0.75 gives AT_MOST 600,
            // so the view may be shorter than 600 but never taller.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(height * reservedTop), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void updateDescriptionsAsync() {
        // Dropping a queued refresh before posting makes a burst of page changes produce one
        // update, which reads the latest pageNumber when it runs.
        removeCallbacks(update);
        post(update);
    }

    private void updateDescriptions() {
        DocumentDataSource ds = scrapbook != null ? scrapbook.dataSource() : null;
        // No scrapbook, no data source or no pages all give the empty message.
        if (ds == null || ds.numberOfPages() == 0) {
            sectionView.setText(null);
            titleView.setText("Your scrapbook is empty");
            summaryView.setText(null);
        } else if (ds instanceof DocumentExtendedDataSource && pageNumber >= 0 && pageNumber < ds.numberOfPages()) {
            DocumentExtendedDataSource extended = (DocumentExtendedDataSource) ds;
            sectionView.setText(extended.sectionForPageNumber(pageNumber));
            titleView.setText(extended.titleForPageNumber(pageNumber));
            summaryView.setText(extended.summaryForPageNumber(pageNumber));
        }
    }

    public void destroy() {
        // Cancelled first so a queued refresh does not run after the scrapbook is cleared.
        removeCallbacks(update);
        scrapbook = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
