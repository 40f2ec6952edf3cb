package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.Document;

/**
 * Covers a page that needs a purchase: a faded snapshot of the page with its section, title,
 * authors and summary, and a button that leads to buying. While it shows, the page cannot be
 * touched, but swipes over it still turn the page.
 */
public class PPPaywallView extends FrameLayout {

    private final ImageView snapshotView;
    private final TextView intentInfoView;
    private final TextView titleView;
    private final TextView authorsView;
    private final TextView summaryView;
    private final Button purchaseButton;

    public PPPaywallView(Context context) {
        super(context);
        // Nearly opaque white (alpha 0xF0) over everything beneath, so the page behind shows only
        // faintly.
        setBackgroundColor(0xF0FFFFFF);
        // Being clickable, this view takes taps itself, so they never reach the page below.
        setClickable(true);
        snapshotView = new ImageView(context);
        // The snapshot is drawn at 30% opacity under the text block.
        snapshotView.setAlpha(0.3f);
        snapshotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(snapshotView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(32, 32, 32, 32);
        intentInfoView = new TextView(context);
        titleView = new TextView(context);
        titleView.setTextSize(22);
        authorsView = new TextView(context);
        summaryView = new TextView(context);
        purchaseButton = new Button(context);
        purchaseButton.setText("Subscribe");
        text.addView(intentInfoView);
        text.addView(titleView);
        text.addView(authorsView);
        text.addView(summaryView);
        text.addView(purchaseButton);
        // The text block keeps its content height and is centred vertically over the snapshot.
        addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setDocument(Document document) {
        // The texts come through the setters below; nothing else of the document is shown.
    }

    public void setOnPurchaseClickListener(View.OnClickListener listener) {
        purchaseButton.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setAuthors(String authors) {
        authorsView.setText(authors);
    }

    /**
     * The section and page title, shown as "section: title".
     */
    public void setFormattedIntentInfo(String[] info) {
        // Null and empty parts are skipped, and ": " goes only between kept parts, so {"News", "",
        // "Budget"} gives "News: Budget". The array itself must not be null.
        StringBuilder text = new StringBuilder();
        for (String part : info) {
            if (part != null && part.length() > 0) {
                text.append(text.length() > 0 ? ": " : "").append(part);
            }
        }
        intentInfoView.setText(text);
    }

    public void setSnapshot(Bitmap snapshot) {
        snapshotView.setImageBitmap(snapshot);
    }

    public void layoutSubviews() {
        requestLayout();
        invalidate();
    }

    /**
     * Lets the page be touched only while the paywall is not showing; swipes over the paywall
     * still move the page control on.
     */
    public void setWebViewUserInteraction(PagedDocControl pageControl) {
        // A null control leaves the page and the touch handling as they were.
        if (pageControl != null) {
            // This reads the visibility now. Nothing here follows later visibility changes, so
            // call again after showing or hiding the paywall.
            pageControl.webView().setEnabled(getVisibility() != View.VISIBLE);
            // Touches on the paywall go to the control's swipe detector, so a swipe still moves
            // the pane while the page is covered.
            setOnTouchListener(pageControl.swipeListener());
        }
    }
}
