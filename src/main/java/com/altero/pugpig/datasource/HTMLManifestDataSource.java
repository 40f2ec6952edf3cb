package com.altero.pugpig.datasource;

import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of a document delivered as an HTML manifest (or as one HTML file): the HTML files it
 * lists, in order.
 */
public class HTMLManifestDataSource implements DocumentDataSource {
    private final ArrayList<URL> pages = new ArrayList<>();

    public HTMLManifestDataSource(ArrayList<URL> urls) {
        for (URL url : urls) {
            // Only .html and .htm files become pages, compared without case; other listed assets
            // are skipped, so page numbers count HTML files only.
            String path = url.getPath().toLowerCase();
            if (path.endsWith(".html") || path.endsWith(".htm")) {
                pages.add(url);
            }
        }
    }

    public int numberOfPages() {
        return pages.size();
    }

    public URL urlForPageNumber(int pageNumber) {
        return (pageNumber >= 0 && pageNumber < pages.size()) ? pages.get(pageNumber) : null;
    }

    public int pageNumberForURL(URL url) {
        if (url != null) {
            for (int i = 0; i < pages.size(); i++) {
                // Only the path is compared; the first matching page wins.
                if (pages.get(i).getPath().equals(url.getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
