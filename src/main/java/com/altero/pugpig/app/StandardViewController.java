package com.altero.pugpig.app;

import android.annotation.SuppressLint;

/**
 * A view controller on a plain activity of its own, optionally from a layout; it forwards its
 * lifecycle to ViewControllerHelper as FragmentViewController does, and its screens track their
 * own analytics.
 */
@SuppressLint("Registered")
public class StandardViewController extends FragmentViewController {

    /**
     * A public no-argument constructor lets the system create this activity.
     */
    public StandardViewController() {
        super();
    }

    public StandardViewController(int layoutResID) {
        super(layoutResID);
    }
}
