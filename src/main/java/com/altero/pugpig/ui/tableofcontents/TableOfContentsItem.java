package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

/**
 * What Article and Section share: the page they open, their image and the colours a page's
 * feed entry gives them (0x010101 when not set).
 */
public abstract class TableOfContentsItem {

    protected URL url;
    protected int pageNumber;
    private URL imageUrl;
    private int textColor = 0x010101;
    private int backgroundColor = 0x010101;

    public URL url() {
        return url;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public URL imageUrl() {
        return imageUrl;
    }

    public void setImageUrl(URL imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int textColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
