/*
 * Holds one table-of-contents page's title, summary and page token, all fixed at construction. The
 * page url and number go into the fields inherited from TableOfContentsItem, so rows and styling
 * read them the same way as for sections.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

/**
 * A page in a table of contents: its title, summary and the token that opens it.
 */
public class Article extends TableOfContentsItem {

    private final String title;
    private final String summary;
    private final PPUniquePageToken uniquePageToken;

    public Article(String title, String summary, int index, String section, URL url, int pageNumber, PPUniquePageToken uniquePageToken) {
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.pageNumber = pageNumber;
        this.uniquePageToken = uniquePageToken;
    }

    public String title() {
        return title;
    }

    public String summary() {
        return summary;
    }

    /**
     * The stacked adapter passes this token on when the article's row is tapped.
     */
    public PPUniquePageToken uniquePageToken() {
        return uniquePageToken;
    }
}
