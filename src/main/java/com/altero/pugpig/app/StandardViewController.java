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
 * View controller over a plain Activity, built the way AppCompatViewController is; its screens
 * track their own analytics.
 */
@SuppressLint("Registered")
public class StandardViewController extends android.app.Activity
        implements ViewController {
    /**
     * Every lifecycle and presentation call is forwarded here, so this is set in both constructors
     * and is never null after construction.
     */
    private ViewControllerHelper helper = null;

    /**
     * The Regular Constructor (actually only usable if the layout is added later on)
     */
    public StandardViewController() {
        super();
        helper = new ViewControllerHelper(this);
    }

    /**
     * The Regular Constructor (passing the layout as parameter)
     *
     * @param layoutResID  - layout ID, usually defined in the R file
     */
    public StandardViewController(int layoutResID) {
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
        // The activity is its own context, so callers holding only the ViewController interface
        // can still reach Android services.
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The helper runs once before and once after the framework's onStart, so work that needs
        // the activity not yet started can go ahead of super.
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
        helper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: helper work goes both before and after super.onStop, so keep this order
        // when moving calls.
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
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler) {
        return helper.launchIntent(intentSender, handler);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // If the helper consumes the touch, the normal dispatch is skipped. Only when it returns
        // false does the activity's usual view handling see the event.
        return helper.dispatchTouchEvent(e) || super.dispatchTouchEvent(e);
    }

    /**
     * The view hooks below are empty defaults for subclasses to override; this class itself calls
     * none of them.
     */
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
