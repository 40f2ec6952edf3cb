package com.altero.pugpig.ui.toolbar;

/**
 * When a document's toolbar shows: always, or automatically (hidden while reading, shown on a
 * tap), or automatically but always at the top of a page.
 */
public enum PPToolbarVisibility {
    /**
     * Never hidden.
     */
    Always,
    Auto,
    AutoTop
}
