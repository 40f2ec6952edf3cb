package com.altero.pugpig.panemanagement;

/**
 * Pages cut into panes downwards, a page as tall as several screens giving one pane per screen.
 */
public class VerticalVariablePanePartitioning extends DocumentPaneManagement {

    @Override
    protected int panesForContentSize(int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
        // Only the height counts, so a page wider than the view still takes one pane across.
        return screensFor(contentHeight, viewHeight);
    }
}
