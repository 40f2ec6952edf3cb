/*
 * Builds a vertical scroll of promo slots followed by one tile per document, and keeps each tile's
 * button and progress bar in step with its document. documentViews maps each tile to its document.
 * It drives observer removal, refreshes and documentForView, and is cleared before the tiles are
 * rebuilt. setHeroPromo, setPromoSlots and setBlankErrorMessage only store values that the next
 * setDocuments uses. The static showAction, act and offersPurchase are shared with
 * PPDocumentActionsView, so both show and perform the same action for a given state.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The issue picker: the hero promo, the other promo slots, then a tile for each document with its
 * cover (tag 1), name (tag 3), a buy (showing the price), download or archive button (tag 4)
 * and its download progress (tag 5). Choosing a tile selects its document and fires the "value changed" (2) actions.
 */
public class PPDocumentPicker extends AbstractDocumentPicker {
    private final LinearLayout content;
    /**
     * This map keeps insertion order, so clearDocumentViews and observeValueForKeyPath visit tiles
     * in the order they are shown.
     */
    private final LinkedHashMap<View, Document> documentViews = new LinkedHashMap<View, Document>();
    private final ControlActions actions = new ControlActions();
    /**
     * Holds a copy of the list passed to setDocuments, so later changes to the caller's list do
     * not alter what the next equals check compares against.
     */
    private ArrayList documents;
    private Document selectedDocument;
    private DocumentPickerDelegate delegate;
    private PromoSlot heroPromo;
    private ArrayList<PromoSlot> promoSlots;
    private String blankErrorMessage;

    public PPDocumentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
    }

    public void setDelegate(DocumentPickerDelegate delegate) {
        this.delegate = delegate;
    }

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        actions.add(target, action, controlEvents);
    }

    public ArrayList documents() {
        return documents;
    }

    /**
     * Builds the views again, unless the same documents are shown already.
     */
    public void setDocuments(ArrayList docs) {
        // An equal list skips the rebuild and keeps the existing tiles and observers. A null list
        // always rebuilds, and so does the same set of documents in another order.
        if (docs != null && docs.equals(documents)) {
            return;
        }
        // Observers and delegate removals run on the old tiles before the documents and views are
        // replaced.
        clearDocumentViews();
        documents = (docs == null) ? null : new ArrayList(docs);
        content.removeAllViews();
        // Promos are added before any documents, so the blank message appears below them.
        addPromo(heroPromo);
        if (promoSlots != null) {
            for (PromoSlot promo : promoSlots) {
                addPromo(promo);
            }
        }
        // With no documents, the blank message is shown and no observers are registered.
        if (documents == null || documents.isEmpty()) {
            TextView blank = new TextView(getContext());
            blank.setText(blankErrorMessage);
            content.addView(blank);
            return;
        }
        for (int i = 0; i < documents.size(); i++) {
            Document document = (Document) documents.get(i);
            View view = tileForDocument(document);
            documentViews.put(view, document);
            content.addView(view);
            document.addObserver(this, "state", 0, null);
            document.addObserver(this, "downloadProgress", 0, null);
            if (delegate != null) {
                delegate.documentPickerDidAddControlsForDocument(this, document, view);
                // The document's index is passed as its page position, so the third document gets
                // 2.0.
                delegate.documentPickerWillRenderDocument(this, document, view, i);
            }
        }
    }

    private void addPromo(PromoSlot promo) {
        if (promo != null) {
            // A view can have only one parent, so the promo is detached from its old layout before
            // being added here. The cast expects that parent to be a LinearLayout.
            if (promo.getParent() != null) {
                ((LinearLayout) promo.getParent()).removeView(promo);
            }
            content.addView(promo);
        }
    }

    private View tileForDocument(final Document document) {
        Context context = getContext();
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);

        ImageView cover = new ImageView(context);
        // The tags 1, 3, 4 and 5 let refreshTile and the delegate find each part with
        // findViewWithTag.
        cover.setTag(1);
        cover.setAdjustViewBounds(true);
        cover.setImageBitmap(document.coverImage());
        tile.addView(cover);

        TextView label = new TextView(context);
        label.setTag(3);
        label.setText(document.name());
        tile.addView(label);

        Button button = new Button(context);
        button.setTag(4);
        tile.addView(button);

        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setTag(5);
        progress.setMax(100);
        tile.addView(progress);

        tile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDocument = document;
                // The selection is stored before the actions are sent, and they run later on the
                // main queue, so targets that read selectedDocument see the tapped document.
                actions.send(PPDocumentPicker.this, ControlActions.VALUE_CHANGED);
            }
        });
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                act(document, new Runnable() {
                    @Override
                    public void run() {
                        ((AppDelegate) Application.delegate()).archiveDialog(document, new Runnable() {
                            @Override
                            public void run() {
                                document.clearContent();
                            }
                        });
                    }
                });
            }
        });
        refreshTile(tile, document);
        return tile;
    }

    private void refreshTile(View tile, Document document) {
        showAction((Button) tile.findViewWithTag(4), (ProgressBar) tile.findViewWithTag(5), document,
                PPStringUtils.getLocalizedString("pugpig_button_archive", "Archive"));
    }

    /**
     * Shows a document's action on its button: its price while it needs a purchase, the given label
     * once it is downloaded, Download, or Downloading with its progress.
     */
    static void showAction(Button button, ProgressBar progress, Document document, String downloadedLabel) {
        // States as they are read here: 0 shows Download, 1 and 5 show the downloaded label, and 3
        // and 4 show progress. Any other state shows Downloading.
        int state = document.state();
        if (offersPurchase(document)) {
            // The purchase check comes first, so a downloaded document that has not been bought
            // still shows its price.
            button.setText(PPPurchasesManager.sharedManager().priceStringForDocument(document));
        } else if (state == 5 || state == 1) {
            button.setText(downloadedLabel);
        } else if (state == 0) {
            button.setText(PPStringUtils.getLocalizedString("pugpig_button_download", "Download"));
        } else {
            button.setText(PPStringUtils.getLocalizedString("pugpig_button_downloading", "Downloading"));
        }
        // Only states 0, 1 and 5 enable the button. A price shown in any other state stays
        // disabled.
        button.setEnabled(state == 0 || state == 1 || state == 5);
        progress.setVisibility(state == 3 || state == 4 ? View.VISIBLE : View.GONE);
        // Progress is clamped to 0..1 and scaled to 100: 0.456 gives 45, -0.1 gives 0 and 1.2
        // gives 100.
        progress.setProgress((int) (100 * Math.min(Math.max(0, document.downloadProgress()), 1)));
    }

    /**
     * Does the action that showAction shows: buys the document, downloads it, or runs the given
     * action once it is downloaded.
     */
    static void act(Document document, Runnable downloadedAction) {
        // Checks run in the same order as in showAction, so a tap does what the button says.
        // Outside states 0, 1 and 5, with no purchase on offer, nothing happens.
        if (offersPurchase(document)) {
            PPDocumentUtils.buyDocument(document);
        } else if (document.state() == 5 || document.state() == 1) {
            downloadedAction.run();
        } else if (document.state() == 0) {
            document.authoriseAndDownload();
        }
    }

    /**
     * A document that needs a purchase the user hasn't made, while it is not downloading, is
     * bought from the store (its preview, once downloaded, stays on offer).
     */
    private static boolean offersPurchase(Document document) {
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        // States 3 and 4 never offer a purchase, so a download in progress keeps its Downloading
        // label and progress bar.
        return document.state() != 3 && document.state() != 4 && purchases.canBuySingleIssues() && !purchases.hasPurchasedDocument(document);
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        for (Map.Entry<View, Document> entry : documentViews.entrySet()) {
            // Documents are matched by identity, not equals. A document shown in two tiles
            // refreshes both.
            if (entry.getValue() == object) {
                refreshTile(entry.getKey(), entry.getValue());
                if (delegate != null) {
                    delegate.documentPickerDidRefreshDocument(this, entry.getValue(), entry.getKey());
                }
            }
        }
    }

    private void clearDocumentViews() {
        for (Map.Entry<View, Document> entry : documentViews.entrySet()) {
            entry.getValue().removeObserver(this, "state");
            entry.getValue().removeObserver(this, "downloadProgress");
            if (delegate != null) {
                delegate.documentPickerDidRemoveDocument(this, entry.getValue(), entry.getKey());
            }
        }
        // The map is cleared only after every entry has had its observers removed and the delegate
        // told.
        documentViews.clear();
    }

    public Document documentForView(View view) {
        return documentViews.get(view);
    }

    public Document selectedDocument() {
        return selectedDocument;
    }

    public void setSelectedDocument(Document document) {
        selectedDocument = document;
    }

    public View heroPromo() {
        return heroPromo;
    }

    public void setHeroPromo(PromoSlot promo) {
        heroPromo = promo;
    }

    public Collection<? extends View> promoSlots() {
        return promoSlots;
    }

    public void setPromoSlots(ArrayList<PromoSlot> promos) {
        promoSlots = promos;
    }

    public void setBlankErrorMessage(String message) {
        blankErrorMessage = message;
    }

    /**
     * The selected document and the scroll offset, for restorePosition.
     */
    public Dictionary currentPosition() {
        Dictionary position = new Dictionary();
        if (selectedDocument != null) {
            position.setObject(selectedDocument, "document");
        }
        // The scroll offset is stored as a Point under "location", beside the selected document.
        position.setObject(new Point(getScrollX(), getScrollY()), "location");
        return position;
    }

    public void restorePosition(Dictionary position) {
        if (position != null) {
            // Only the selection is restored; "location" is not read here. A position without
            // "document" clears the selection.
            selectedDocument = (Document) position.objectForKey("document");
        }
    }

    public void setContentOffset(Point offset) {
        // The offset is truncated to whole pixels.
        scrollTo((int) offset.x, (int) offset.y);
    }

    public void destroy() {
        // Observers and delegate removals run first, then the actions and delegate are dropped, so
        // nothing calls back afterwards.
        clearDocumentViews();
        actions.clear();
        delegate = null;
    }
}
