package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

/**
 * A page in a table of contents: its title, summary, number within its section and the token
 * that opens it.
 */
public class Article extends TableOfContentsItem {

    private final String title;
    private final String summary;
    private final int index;
    private final String section;
    private final PPUniquePageToken uniquePageToken;

    public Article(String title, String summary, int index, String section, URL url, int pageNumber, PPUniquePageToken uniquePageToken) {
        this.title = title;
        this.summary = summary;
        this.index = index;
        this.section = section;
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

    public int index() {
        return index;
    }

    public String section() {
        return section;
    }

    public PPUniquePageToken uniquePageToken() {
        return uniquePageToken;
    }
}
