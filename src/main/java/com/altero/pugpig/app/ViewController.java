package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.ViewGroup;

/**
 * A screen of the app, with the view hooks that ViewControllerHelper calls through its lifecycle.
 */
public interface ViewController {

    /**
     * Told the result of an intent started with launchIntent.
     */
    interface IntentCompletionHandler {
        /**
         * resultCode is the activity result code, and data may be null.
         */
        void run(int resultCode, Intent data);
    }

    void init();

    void viewDidLoad();

    void viewDidUnload();

    void viewWillAppear();

    void viewDidAppear();

    void viewWillDisappear();

    void viewDidDisappear();

    void didReceiveMemoryWarning();

    void willRotateToInterfaceOrientation(int toOrientation);

    void didRotateFromInterfaceOrientation(int fromOrientation);

    void presentViewController(ViewLauncher launcher);

    void dismissViewController();

    /**
     * Returns false when the intent can't be sent. The handler is then never called.
     */
    boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler);

    Context getContext();

    /**
     * The root of the layout, or the content frame when there is none.
     */
    ViewGroup view();
}
