package com.altero.pugpig.products.settings;

/**
 * What a host activity gives the settings ListFragment: its menu rows, whether the list and detail
 * are side by side, and where row selections go.
 */
public interface Callbacks {

    /**
     * True when the list and the selected row's detail show together.
     */
    boolean isTwoPaneMode();

    MenuOptions menuOptions();

    void onItemSelected(String id);
}
