package com.altero.pugpig.panemanagement;

/**
 * Pages laid out side by side, a page as wide as several screens giving one pane per screen.
 */
public class VariablePanePartitioning extends DocumentPaneManagement {

    @Override
    protected int panesForContentSize(int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
        // Only the width counts: a 2048-wide page in a 1024-wide view gives 2 panes, however tall
        // it is.
        return screensFor(contentWidth, viewWidth);
    }
}
