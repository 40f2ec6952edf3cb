/*
 * Adapts a support FragmentActivity to the ViewController contract by forwarding each lifecycle
 * callback to a ViewControllerHelper it owns. The helper turns those callbacks into the view
 * hooks, which are empty here for subclasses to override. The order of each forward against the
 * super call decides when each hook fires relative to the framework.
 */
package com.altero.pugpig.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * View controller over the support FragmentActivity, built the way AppCompatViewController is;
 * its screens track their own analytics.
 */
@SuppressLint("Registered")
public class FragmentViewController extends android.support.v4.app.FragmentActivity
        implements ViewController {
    /**
     * Built in the constructor, before the activity is attached; the helper touches the activity
     * only from onCreate on.
     */
    private final ViewControllerHelper helper;

    protected FragmentViewController() {
        super();
        helper = new ViewControllerHelper(this);
    }

    /**
     * A nonzero layout makes the helper call setContentView during onCreate; with 0 the subclass
     * sets its own content.
     */
    protected FragmentViewController(int layoutResID) {
        super();
        helper = new ViewControllerHelper(this, layoutResID);
    }

    @Override
    public void presentViewController(ViewLauncher launcher) {
        helper.presentViewController(launcher);
    }

    @Override
    public void dismissViewController() {
        helper.dismissViewController();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After super, so fragment state is restored before the helper sets the layout and runs
        // init and the launcher's init code.
        helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Before super, so the view is measured and viewDidLoad and viewWillAppear run before the
        // fragments start.
        helper.onPreStart();
        super.onStart();
        helper.onPostStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        helper.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After super, so viewDidAppear fires on a resumed activity; the helper also ends a
        // pending presentation here.
        helper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    protected void onStop() {
        // viewDidDisappear comes from onPostStop, after the framework has stopped the activity.
        helper.onPreStop();
        super.onStop();
        helper.onPostStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation hooks fire only when the orientation value changes; this callback arrives only
        // for changes the activity handles itself.
        helper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        helper.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper passes results only for the request code of its last launchIntent to that
        // stored handler.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler) {
        return helper.launchIntent(intentSender, handler);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // When the helper returns true, super is skipped, so the touch is consumed and no view
        // sees it.
        return helper.dispatchTouchEvent(e) || super.dispatchTouchEvent(e);
    }

    /** The view hooks below are for subclasses to override. */
    @Override
    public void init() {}

    @Override
    public void viewDidLoad() {}

    @Override
    public void viewDidUnload() {}

    @Override
    public void viewWillAppear() {}

    @Override
    public void viewDidAppear() {}

    @Override
    public void viewWillDisappear() {}

    @Override
    public void viewDidDisappear() {}

    @Override
    public void didReceiveMemoryWarning() {}

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation) {}

    @Override
    public void didRotateFromInterfaceOrientation(int fromOrientation) {}

    @Override
    public ViewGroup view() {
        return helper.view();
    }
}
