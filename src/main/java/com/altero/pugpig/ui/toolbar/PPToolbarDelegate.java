package com.altero.pugpig.ui.toolbar;

/**
 * Told first when a toolbar icon is clicked; returns true when it handled the click.
 */
public interface PPToolbarDelegate {
    /**
     * Returning false leaves the click to be handled elsewhere.
     */
    boolean handleIconClick(String iconName);
}
