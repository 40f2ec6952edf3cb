package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The reader a table of contents sends the reader to a chosen page through.
 */
public interface PPContentViewTableOfContentsInterface {

    /**
     * Providers receive their reader through initWithContentView.
     */
    void selectPageWithToken(PPUniquePageToken uniquePageToken);
}
