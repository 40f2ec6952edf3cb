package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

/**
 * A section header in a table of contents, equal to any other section of the same title. A
 * section known only by title (from a saved order) has no url until init gives it its first page.
 */
public class Section extends TableOfContentsItem {

    private String title;
    /**
     * True by default, so a section known only by title starts expanded.
     */
    private boolean expanded = true;

    public Section(String title) {
        this.title = title;
    }

    public Section(String title, URL url, int pageNumber, boolean expanded) {
        init(title, url, pageNumber, expanded);
    }

    public void init(String title, URL url, int pageNumber, boolean expanded) {
        this.title = title;
        this.url = url;
        this.pageNumber = pageNumber;
        this.expanded = expanded;
    }

    public String title() {
        return title;
    }

    public boolean expanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean equals(Object other) {
        // Sections are equal by title alone, whatever their url or page. A section without a title
        // equals no section.
        return other instanceof Section && title != null && title.equals(((Section) other).title);
    }

    @Override
    public int hashCode() {
        // This matches equals: equal titles give equal hashes.
        return title != null ? title.hashCode() : 0;
    }
}
