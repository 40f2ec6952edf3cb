/*
 * Every page query looks up the entry at that index in the list taken at construction and answers
 * null when the index is out of range. Text fields come from XPath queries on the entry, dates are
 * parsed by the feed, and URLs come from the entry's atom:link elements chosen by rel. Category
 * lookups are keyed by scheme URI, and pageNumberForURL scans the pages in order.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * The pages of an issue feed: one atom:entry a page, read from its alternate text/html link,
 * title, summary, author, updated date, id and categories.
 */
public class AtomFeedDataSource implements DocumentExtendedDataSource {
    /**
     * Category scheme whose first term names the page's section; pageTypeScheme does the same for
     * the page type.
     */
    private static final String sectionScheme = "http://schema.pugpig.com/section";
    private static final String pageTypeScheme = "http://schema.pugpig.com/pagetype";

    private final AtomFeed feed;
    /**
     * Read once in the constructor; numberOfPages and every index lookup use this list, so page n
     * is the nth entry in feed order.
     */
    private final ArrayList<AtomEntry> entries;

    public AtomFeedDataSource(AtomFeed feed) {
        this.feed = feed;
        this.entries = feed.entries();
    }

    public AtomEntry entryForPageNumber(int pageNumber) {
        // This bounds check is why every per-page method answers null on a bad number: with 3
        // entries, pages 0 to 2 resolve, while -1 and 3 give null.
        return (pageNumber >= 0 && pageNumber < entries.size()) ? entries.get(pageNumber) : null;
    }

    private String string(int pageNumber, String query) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.stringFromQuery(query) : null;
    }

    private String firstTerm(int pageNumber, String scheme) {
        ArrayList<String> terms = propertiesForPageNumber(pageNumber, scheme);
        // Answers the first term in the entry's order, or null when the page number is out of
        // range.
        return terms != null ? terms.get(0) : null;
    }

    public int numberOfPages() {
        return entries.size();
    }

    public URL urlForPageNumber(int pageNumber) {
        return linkForPageNumber(pageNumber, "alternate");
    }

    public int pageNumberForURL(URL url) {
        if (url != null) {
            for (int i = 0; i < entries.size(); i++) {
                URL pageURL = urlForPageNumber(i);
                // Only path and query are compared, so host and protocol may differ; "/a.html?x=1"
                // matches "/a.html?x=1" but not "/a.html", and two null queries count as equal.
                if (pageURL != null && pageURL.getPath().equals(url.getPath())
                        && (pageURL.getQuery() == null ? url.getQuery() == null : pageURL.getQuery().equals(url.getQuery()))) {
                    return i;
                }
            }
        }
        // Reached for a null URL or when no page matches; the first matching page wins otherwise.
        return -1;
    }

    public String titleForPageNumber(int pageNumber) {
        return string(pageNumber, "atom:title");
    }

    public String summaryForPageNumber(int pageNumber) {
        return string(pageNumber, "atom:summary");
    }

    public String authorForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.author() : null;
    }

    public Date dateForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        // The date is parsed by the feed from the entry's atom:updated element.
        return entry != null ? feed.dateFromQuery("atom:updated", entry.node()) : null;
    }

    public String sectionForPageNumber(int pageNumber) {
        return firstTerm(pageNumber, sectionScheme);
    }

    public URL externalURLForPageNumber(int pageNumber) {
        return linkForPageNumber(pageNumber, "bookmark");
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        return string(pageNumber, "atom:id");
    }

    public String pageTypeForPageNumber(int pageNumber) {
        return firstTerm(pageNumber, pageTypeScheme);
    }

    public Dictionary propertiesForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        if (entry == null) {
            return null;
        }
        Dictionary properties = new Dictionary();
        // One scheme node per category, so a scheme used twice appears twice and its key is set
        // again with the same term list.
        Node[] schemes = feed.nodesFromQuery("atom:category/@scheme", entry.node());
        if (schemes != null) {
            for (Node scheme : schemes) {
                properties.setObject(entry.categoriesWithScheme(scheme.getNodeValue()), scheme.getNodeValue());
            }
        }
        return properties;
    }

    public ArrayList propertiesForPageNumber(int pageNumber, String propertyName) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.categoriesWithScheme(propertyName) : null;
    }

    public Dictionary linksForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        if (entry == null) {
            return null;
        }
        Dictionary links = new Dictionary();
        Node[] rels = feed.nodesFromQuery("atom:link/@rel", entry.node());
        if (rels != null) {
            for (Node rel : rels) {
                // Skipping rels already present stores each rel once and avoids repeating the link
                // query for duplicates.
                if (links.objectForKey(rel.getNodeValue()) == null) {
                    links.setObject(linkForPageNumber(pageNumber, rel.getNodeValue()), rel.getNodeValue());
                }
            }
        }
        return links;
    }

    public URL linkForPageNumber(int pageNumber, String relName) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        // Picks a link whose rel equals relName exactly; "alternate" gives the page URL and
        // "bookmark" the external one.
        return entry != null ? entry.urlFromQuery("atom:link[@rel='" + relName + "']/@href") : null;
    }
}
