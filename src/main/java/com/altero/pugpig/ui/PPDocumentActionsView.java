package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;

/**
 * The line under the thumbnails that names the page they are on: "title (n/count)".
 */
public class PPDocumentActionsView extends TextView {

    private DocumentExtendedDataSource dataSource;
    private int pageNumber = -1;

    public PPDocumentActionsView(Context context) {
        super(context);
        setPadding(16, 8, 16, 8);
    }

    public void setCurrentDocument(Document document) {
        // The line is made from the data source set below.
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
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            setText(null);
            return;
        }
        String title = dataSource.titleForPageNumber(pageNumber);
        setText((title != null ? title + " " : "") + "(" + (pageNumber + 1) + "/" + dataSource.numberOfPages() + ")");
    }
}
