/*
 * Shows a line naming the current page, plus a button and a progress bar for one document's
 * action. The page line follows setDataSource and setCurrentPageNumber. The button follows the
 * document's "state" and "downloadProgress" through observers, and each change redraws it via
 * PPDocumentPicker.showAction. Tapping it runs PPDocumentPicker.act, which opens the document
 * through the app delegate once it is downloaded.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

/**
 * Under the thumbnails: the line that names the page they are on, "title (n/count)", and the
 * document's action as the picker's tile shows it (its price while it needs a purchase, Download,
 * with its progress while it downloads), and Read once downloaded.
 */
public class PPDocumentActionsView extends LinearLayout {

    private final TextView line;
    private final Button actionButton;
    private final ProgressBar progress;
    private Document document;
    private DocumentExtendedDataSource dataSource;
    /**
     * -1 means no page has been set, so update leaves the line empty until a page in range
     * arrives.
     */
    private int pageNumber = -1;

    public PPDocumentActionsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(16, 8, 16, 8);
        line = new TextView(context);
        addView(line);
        actionButton = new Button(context);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PPDocumentPicker.act(document, new Runnable() {
                    @Override
                    public void run() {
                        ((AppDelegate) Application.delegate()).openDocument(document);
                    }
                });
            }
        });
        addView(actionButton);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        addView(progress);
    }

    public void setCurrentDocument(Document document) {
        // The previous document's observers are removed first, so its later changes no longer
        // redraw this view.
        if (this.document != null) {
            this.document.removeObserver(this, "state");
            this.document.removeObserver(this, "downloadProgress");
        }
        this.document = document;
        document.addObserver(this, "state", 0, null);
        document.addObserver(this, "downloadProgress", 0, null);
        updateAction();
    }

    /**
     * Any change to either observed key causes a full redraw; keyPath and change are not read.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        updateAction();
    }

    private void updateAction() {
        // Here the downloaded label is Read, whereas the picker's tiles show Archive for the same
        // state.
        PPDocumentPicker.showAction(actionButton, progress, document, PPStringUtils.getLocalizedString("pugpig_button_read", "Read"));
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        update();
    }

    public void setCurrentPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        update();
    }

    private void update() {
        // A missing data source or an out-of-range page empties the line instead of reading a
        // title.
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            line.setText(null);
            return;
        }
        String title = dataSource.titleForPageNumber(pageNumber);
        // Page numbers are zero-based but shown from one. Page 2 of 10 titled "News" gives "News
        // (3/10)", and a null title leaves just "(3/10)".
        line.setText((title != null ? title + " " : "") + "(" + (pageNumber + 1) + "/" + dataSource.numberOfPages() + ")");
    }
}
