package com.altero.pugpig.ui.toolbar;

/**
 * Supplies toolbar icons by name: whether each shows, its label, image, selected image, where it
 * goes (bar or overflow) and what a click on it does. A resource ID of 0 means "not mine".
 */
public interface PPToolbarIconsProvider {
    void init(PPToolbar toolbar);

    /**
     * Returning false hides the icon.
     */
    boolean iconVisible(String iconID);

    /**
     * 0 when the icon is not this provider's.
     */
    int textResourceID(String iconID);

    int iconResourceID(String iconID);

    int selectedIconResourceID(String iconID);

    boolean handleClick(String iconID);

    /**
     * Turns an entry's ACTION text into a MenuItem show-as-action value.
     */
    int iconAction(String action);
}
