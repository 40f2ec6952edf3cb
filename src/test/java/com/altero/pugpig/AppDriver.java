package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays the part of Android for the app under Robolectric: starts each activity that the app asks
 * for over the one on top, stops those below it, destroys those that finish, hands each result back
 * to the activity that asked for it, records the intents meant for other apps, and runs the main
 * looper (with the clock) and the background work until the screen settles.
 */
public class AppDriver {
    /**
     * Bottom to top in start order; the last entry is the top screen, including one that finished
     * while it was created and is not yet closed.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * The activities now resumed. A screen leaves this set when it is covered or closed, and that
     * decides whether it must be paused or stopped.
     */
    private final HashSet<Activity> resumed = new HashSet<Activity>();
    /**
     * Both maps are keyed by the started activity and filled only for requests with a code of 0 or
     * more, so they always hold the same keys.
     */
    private final HashMap<Activity, ShadowActivity.IntentForResult> requests = new HashMap<Activity, ShadowActivity.IntentForResult>();
    private final HashMap<Activity, Activity> requesters = new HashMap<Activity, Activity>();
    /** Robolectric logs each start, from an activity or from the application, once in this list. */
    private final ShadowActivity starts = shadowOf(new Activity());
    /** The screens in the order they were started. */
    public final ArrayList<String> screens = new ArrayList<String>();
    /** The intents handed to other apps (a browser, a share chooser). */
    public final ArrayList<Intent> handedOut = new ArrayList<Intent>();

    /**
     * Request code -1 asks for no result, so no screen is credited as the requester.
     */
    public Activity launch(Intent intent) {
        start(new ShadowActivity.IntentForResult(intent, -1));
        settle();
        return top();
    }

    public Activity top() {
        // Null when no screen is on the stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the app until nothing new has happened for two seconds of its clock.
     */
    public void settle() {
        // Eight quiet rounds of 250 ms each make the two seconds. At most 400 rounds, or 100 s of
        // clock, are run. If the app keeps changing, this simply returns without failing.
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 8; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The non-short-circuit | runs both steps every round. With || a round that started a
            // screen would never close the finished ones.
            boolean changed = startNext() | closeFinished();
            quiet = changed ? 0 : quiet + 1;
            try {
                // The real sleep gives background threads time to post their results to the main
                // looper. An interrupt ends the settling early.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Lays each shown web view out at its parent's size, as a device does: Robolectric's web view
     * keeps a 0×0 frame, as it hands setFrame to a provider that does nothing.
     */
    private static void layOutWebViews(View view) {
        // Only a web view still at zero width is sized, so a web view that already has a width is
        // left alone. It takes its parent's size at the time of that layout pass.
        if (view instanceof WebView && view.isShown() && view.getWidth() == 0) {
            view.setRight(((View) view.getParent()).getWidth());
            view.setBottom(((View) view.getParent()).getHeight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            layOutWebViews(((ViewGroup) view).getChildAt(i));
        }
    }

    private boolean startNext() {
        // Only one logged start is taken per call, so each new screen gets a full round of the
        // looper before the next one starts.
        ShadowActivity.IntentForResult next = starts.getNextStartedActivityForResult();
        if (next != null) {
            start(next);
        }
        return next != null;
    }

    /**
     * Creates the new screen over the one on top, which pauses first and stops once the new one
     * shows. A screen that finishes while it is created never shows.
     */
    private void start(ShadowActivity.IntentForResult request) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = request.intent.resolveActivity(app.getPackageManager());
        // The requester is looked up before the hand-out check, so its mark is cleared even when
        // the intent leaves the app. Otherwise a later request could be credited to it.
        Activity requester = request.requestCode >= 0 ? requester() : null;
        // No resolving activity, or one in another package, means another app would handle the
        // intent.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            handedOut.add(request.intent);
            System.out.println("Handed to another app: " + request.intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // True only if the top was resumed. A top that is already paused or stopped is left as it
        // is.
        boolean covered = below != null && resumed.remove(below.get());
        if (covered) {
            below.pause();
        }
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), request.intent);
            // The screen is listed before create, so a screen that finishes in onCreate is still
            // closed, and its result handed back, by closeFinished.
            stack.add(controller);
            screens.add(component.getClassName());
            if (requester != null) {
                requests.put(controller.get(), request);
                requesters.put(controller.get(), requester);
            }
            controller.create();
            // The decor view is read after create, once the screen has set its content. Every
            // later layout pass sizes any new web views again.
            final View decor = controller.get().getWindow().getDecorView();
            decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layOutWebViews(decor);
                }
            });
            // A screen that finished during create is never started. It stays on the stack until
            // the next closeFinished.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                resumed.add(controller.get());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // top() is the new screen here. If it showed, the one below stops. If it finished at once,
        // the one below resumes again without ever stopping.
        if (covered && resumed.contains(top())) {
            below.stop();
        } else if (covered) {
            below.resume();
            resumed.add(below.get());
        }
    }

    /**
     * The activity that asked for a result: Android marks it (mStartedActivity) when it starts one.
     */
    private Activity requester() {
        // The search runs from the top, so the highest marked screen wins. The mark is cleared so
        // that only one result is credited to it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (ReflectionHelpers.<Boolean>getField(activity, "mStartedActivity")) {
                ReflectionHelpers.setField(activity, "mStartedActivity", false);
                return activity;
            }
        }
        return null;
    }

    /**
     * Pauses the screens that have finished, hands their results back, resumes the screen that is
     * left on top, then stops and destroys them. A screen that a result finishes closes next time,
     * after what it started has shown.
     */
    private boolean closeFinished() {
        ArrayList<ActivityController<? extends Activity>> finished = new ArrayList<ActivityController<? extends Activity>>();
        // Finished screens are collected top down, so results go back from the upper screens
        // first.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finished.add(stack.get(i));
            }
        }
        for (ActivityController<? extends Activity> controller : finished) {
            Activity activity = controller.get();
            // The screen is taken off the stack before anything else is done, so top() afterwards
            // is the screen that is left.
            stack.remove(controller);
            if (resumed.contains(activity)) {
                controller.pause();
            }
            Activity requester = requesters.remove(activity);
            ShadowActivity.IntentForResult request = requests.remove(activity);
            // A requester that is itself finishing gets no result. When a requester is found, its
            // request is always found too, because both maps are filled together.
            if (requester != null && !requester.isFinishing()) {
                shadowOf(requester).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
        // A top that is not resumed was stopped when it was covered, so it has to restart before
        // it resumes.
        if (!finished.isEmpty() && top() != null && !resumed.contains(top())) {
            stack.get(stack.size() - 1).restart().resume();
            resumed.add(top());
        }
        for (ActivityController<? extends Activity> controller : finished) {
            // Screens paused above are still in the resumed set and are stopped here. Screens that
            // were covered were already stopped, and screens that never showed were never started,
            // so both go straight to destroy.
            if (resumed.remove(controller.get())) {
                controller.stop();
            }
            controller.destroy();
        }
        // True whenever a screen closed; settle then starts its quiet count again.
        return !finished.isEmpty();
    }

    /**
     * Declines the permissions that a screen asks for, as a user answers the system's question,
     * and runs the app until it settles; false when no screen asks.
     */
    public boolean declinePermissions() {
        Activity asking = null;
        // The loop keeps the last screen that asks, which is the topmost one.
        for (ActivityController<? extends Activity> controller : stack) {
            if (shadowOf(controller.get()).getLastRequestedPermission() != null && !controller.get().isFinishing()) {
                asking = controller.get();
            }
        }
        if (asking == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest question = shadowOf(asking).getLastRequestedPermission();
        // One denial is given for each permission that was asked for, in the same order.
        int[] answers = new int[question.requestedPermissions.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(question.requestCode, question.requestedPermissions, answers);
        settle();
        return true;
    }

    /**
     * Clicks the top screen's shown button of that label and runs the app until it settles.
     */
    public void click(String label) {
        click(top().getWindow().getDecorView(), label);
        settle();
    }

    /**
     * Clicks the shown button (a toolbar's navigation button or bar item) labelled so in a view, or
     * chooses the enabled item of that title from a shown toolbar's overflow.
     */
    public static void click(View root, String label) {
        if (!clickIn(root, label)) {
            throw new AssertionError("No shown button " + label);
        }
    }

    private static boolean clickIn(View view, String label) {
        if (!view.isShown()) {
            return false;
        }
        // The first visible view whose content description matches, in depth-first order, is
        // clicked and ends the search.
        if (label.contentEquals(String.valueOf(view.getContentDescription()))) {
            view.performClick();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickIn(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        // A toolbar's child views are searched first, so a shown bar item wins over an overflow
        // entry with the same title. Overflow entries have no views to search.
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.isEnabled() && label.contentEquals(item.getTitle())) {
                    // Returns false when no handler took the action.
                    return menu.performIdentifierAction(item.getItemId(), 0);
                }
            }
        }
        return false;
    }

    /**
     * The shown texts of the top screen, and of a dialog over it.
     */
    public ArrayList<String> visibleTexts() {
        ArrayList<String> texts = new ArrayList<String>();
        if (top() != null) {
            collectTexts(top().getWindow().getDecorView(), texts);
        }
        // Only the most recent dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, ArrayList<String> texts) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. Buttons are TextViews, so their labels are collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
