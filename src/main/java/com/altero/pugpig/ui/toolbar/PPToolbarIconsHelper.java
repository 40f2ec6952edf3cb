package com.altero.pugpig.ui.toolbar;

import android.view.MenuItem;

import java.util.Locale;

/**
 * Parsing shared by the toolbar icon providers. An icon entry is "Name", "Name:ACTION",
 * "Name(argument)" or "Name(argument):ACTION", where ACTION is ALWAYS or NEVER (anything else, or
 * none, means if there is room); a colon inside the brackets belongs to the argument.
 */
class PPToolbarIconsHelper {

    /**
     * Matched ignoring case. Null or any other word gives SHOW_AS_ACTION_IF_ROOM.
     */
    static int iconAction(String action) {
        if (action != null) {
            switch (action.toLowerCase(Locale.getDefault())) {
                case "always": return MenuItem.SHOW_AS_ACTION_ALWAYS;
                case "never":  return MenuItem.SHOW_AS_ACTION_NEVER;
            }
        }
        return MenuItem.SHOW_AS_ACTION_IF_ROOM;
    }

    /**
     * The entry's name (with any bracketed argument) and its action, or null for no action.
     */
    static String[] iconSplitFromAction(String icon) {
        // Searches only after the last ')', so "Web(a:b):NEVER" gives ["Web(a:b)", "NEVER"].
        // Without ')' the search starts at 0.
        int colon = icon.indexOf(':', icon.lastIndexOf(')') + 1);
        if (colon < 0) {
            return new String[] { icon.trim(), null };
        }
        return new String[] { icon.substring(0, colon).trim(), icon.substring(colon + 1).trim() };
    }
}
