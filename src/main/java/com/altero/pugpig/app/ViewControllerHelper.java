package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

/**
 * The engine behind every view controller: an activity forwards its lifecycle here, and this
 * lays out the controller's view, runs its launcher's init and load code and calls its view hooks
 * (init, viewDidLoad, viewWillAppear, viewDidAppear, viewWillDisappear, viewDidDisappear,
 * viewDidUnload).
 */
public class ViewControllerHelper {
    /**
     * True from the start of a launch until the launched controller has appeared; read and
     * written by PPAppUtils by reflection.
     */
    private static boolean isPresenting = false;

    /**
     * A shared counter, so each launch from any controller gets a new request code.
     */
    private static int nextRequestCode = 0x5050;

    private final Activity activity;
    private final ViewController controller;
    private final int layoutResID;
    private int orientation;
    private boolean loaded;
    private boolean appeared;
    /**
     * -1 while no intent is pending.
     */
    private int pendingRequestCode = -1;
    private ViewController.IntentCompletionHandler pendingHandler;

    public <T extends Activity & ViewController> ViewControllerHelper(T owner) {
        this(owner, 0);
    }

    public <T extends Activity & ViewController> ViewControllerHelper(T owner, int layoutResID) {
        this.activity = owner;
        this.controller = owner;
        this.layoutResID = layoutResID;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Runs first, so nothing below reads application state before it is set up.
        PPAppUtils.initialiseFromActivity(activity);
        orientation = activity.getResources().getConfiguration().orientation;
        if (layoutResID != 0) {
            activity.setContentView(layoutResID);
        }
        Intent intent = activity.getIntent();
        // Order: init, then onInitRunnable, then the init method.
        controller.init();
        run(extra(intent, "onInitRunnable"));
        Object method = extra(intent, "initMethod");
        if (method instanceof Method) {
            try {
                ((Method) method).invoke(controller, (Object[]) extra(intent, "initArguments"));
            } catch (Exception e) {
                PPLog.Log("ViewControllerHelper: init method failed: %s", e);
            }
        }
    }

    /**
     * Null when the intent or the extra is missing, or the object was not found in this process.
     */
    private static Object extra(Intent intent, String key) {
        ParcelableIntentExtra extra = intent != null ? (ParcelableIntentExtra) intent.getParcelableExtra(key) : null;
        return extra != null ? extra.object() : null;
    }

    @SuppressWarnings("unchecked")
    private void run(Object runnable) {
        // Anything that isn't a RunnableWith, null included, is ignored.
        if (runnable instanceof RunnableWith) {
            ((RunnableWith) runnable).run(controller);
        }
    }

    /**
     * The view loads on the first start, once the activity's own onCreate has built it, and has
     * the window's size before the controller is told that it will appear.
     */
    public void onPreStart() {
        View window = activity.getWindow().getDecorView();
        // A width of zero means the window has not been laid out yet. It is sized to the full
        // display so the view has real sizes in viewDidLoad and viewWillAppear.
        if (window.getWidth() == 0) {
            DisplayMetrics display = activity.getResources().getDisplayMetrics();
            window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        // viewDidLoad runs once, but viewWillAppear runs on every start.
        if (!loaded) {
            loaded = true;
            controller.viewDidLoad();
            run(extra(activity.getIntent(), "onLoadRunnable"));
        }
        controller.viewWillAppear();
    }

    public void onPostStart() {
    }

    public void onRestart() {
    }

    /**
     * A launch is over when the launched controller first appears, not when one below it comes back.
     */
    public void onResume() {
        if (!appeared) {
            appeared = true;
            isPresenting = false;
        }
        controller.viewDidAppear();
    }

    public void onPause() {
        controller.viewWillDisappear();
    }

    public void onPreStop() {
    }

    public void onPostStop() {
        controller.viewDidDisappear();
    }

    public void onDestroy() {
        controller.viewDidUnload();
    }

    public void onLowMemory() {
        controller.didReceiveMemoryWarning();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only orientation changes count. Both hooks run back to back, after the change: "will"
        // gets the new orientation and "did" gets the old one.
        if (newConfig.orientation != orientation) {
            int fromOrientation = orientation;
            orientation = newConfig.orientation;
            controller.willRotateToInterfaceOrientation(orientation);
            controller.didRotateFromInterfaceOrientation(fromOrientation);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored. The handler is cleared before it runs, so
        // it may launch another intent.
        if (requestCode == pendingRequestCode && pendingHandler != null) {
            ViewController.IntentCompletionHandler handler = pendingHandler;
            pendingHandler = null;
            pendingRequestCode = -1;
            handler.run(resultCode, data);
        }
    }

    public boolean launchIntent(IntentSender intentSender, ViewController.IntentCompletionHandler handler) {
        int requestCode = nextRequestCode++;
        try {
            activity.startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            return false;
        }
        // Recorded only once sending has succeeded. Only one intent waits at a time, and a new
        // launch replaces the handler of the previous one.
        pendingRequestCode = requestCode;
        pendingHandler = handler;
        return true;
    }

    /**
     * While a launch is under way touches are swallowed, so repeated taps start nothing twice.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        // True consumes the event.
        return isPresenting;
    }

    /**
     * Shows the launcher's view controller over this one, which stays below it.
     */
    public void presentViewController(ViewLauncher launcher) {
        isPresenting = true;
        activity.startActivity(PPAppUtils.getViewControllerIntent(activity, launcher));
    }

    public void dismissViewController() {
        activity.finish();
    }

    /**
     * The root of the controller's layout, or the content frame when there is none.
     */
    public ViewGroup view() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View root = (content != null && content.getChildCount() > 0) ? content.getChildAt(0) : null;
        return (root instanceof ViewGroup) ? (ViewGroup) root : content;
    }
}
