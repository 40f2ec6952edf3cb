package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A table of contents that the reader shows beside its pages (the classes named in Config.plist
 * "TableOfContentsProviders").
 */
public interface PPAbstractTableOfContentsProvider {

    /**
     * Returns a provider, so creating one and binding it to its reader can be chained in one
     * expression.
     */
    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    PPContentViewTableOfContentsInterface contentView();

    float tableOfContentsWidth();

    View tableOfContentsView();

    DocumentExtendedDataSource dataSource();

    void setDataSource(DocumentExtendedDataSource dataSource);

    void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken);

    boolean hasEditMode();

    boolean editMode();

    void setEditMode(boolean editMode);

    int drawerLayoutLockMode();
}
