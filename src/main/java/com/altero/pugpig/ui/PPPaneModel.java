package com.altero.pugpig.ui;

/**
 * How the pages of a document are cut into panes: each page one scrolling pane, or pages as wide
 * (Horizontal) or as tall (Vertical) as several screens, one screen per pane.
 */
public enum PPPaneModel {
    /**
     * Scrolling is one pane for each page, however long the page is.
     */
    Scrolling,
    Horizontal,
    Vertical
}
