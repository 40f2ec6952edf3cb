package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, numbered from 0.
 */
public interface DocumentDataSource {
    /**
     * Valid page numbers run from 0 to one less than this; 0 means there are no pages.
     */
    int numberOfPages();

    /** The page's URL, or null for a number out of range. */
    URL urlForPageNumber(int pageNumber);

    /** The number of the page with this URL (path and query compared), or -1. */
    int pageNumberForURL(URL url);
}
