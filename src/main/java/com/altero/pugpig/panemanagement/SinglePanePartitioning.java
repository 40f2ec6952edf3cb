package com.altero.pugpig.panemanagement;

/**
 * One pane per page: a page taller than the screen scrolls inside its pane.
 */
public class SinglePanePartitioning extends DocumentPaneManagement {
}
