package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A data source that also describes its pages. Every method answers null for a page number out
 * of range or a value the page does not have.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {
    String titleForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    /**
     * Null when the page names no author.
     */
    String authorForPageNumber(int pageNumber);

    Date dateForPageNumber(int pageNumber);

    /**
     * Null when the page belongs to no section.
     */
    String sectionForPageNumber(int pageNumber);

    /** The page's address on the web, for sharing. */
    URL externalURLForPageNumber(int pageNumber);

    String uniqueIdForPageNumber(int pageNumber);

    /**
     * Null when the page has no page type.
     */
    String pageTypeForPageNumber(int pageNumber);

    /** Category scheme to the ArrayList of the page's terms in that scheme. */
    Dictionary propertiesForPageNumber(int pageNumber);

    /** The page's terms in one category scheme. */
    ArrayList propertiesForPageNumber(int pageNumber, String propertyName);

    /** Link rel to URL (the first link of each rel). */
    Dictionary linksForPageNumber(int pageNumber);

    /**
     * The first link of the page whose rel is exactly relName, or null.
     */
    URL linkForPageNumber(int pageNumber, String relName);
}
