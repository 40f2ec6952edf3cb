package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the part of Android for the app under Robolectric: starts each activity that the app asks
 * for, stops and resumes those below it, destroys those that finish, hands results back, and runs
 * the main looper (with the clock) and the background work until the screen settles.
 */
public class AppDriver {
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final HashMap<Activity, ShadowActivity.IntentForResult> requests = new HashMap<Activity, ShadowActivity.IntentForResult>();
    private final HashMap<Activity, Activity> requesters = new HashMap<Activity, Activity>();

    public Activity launch(Intent intent) {
        start(new ShadowActivity.IntentForResult(intent, -1));
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the app until nothing new has happened for two seconds of its clock.
     */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 8; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            boolean changed = startNext() | closeFinished();
            quiet = changed ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean startNext() {
        ShadowActivity.IntentForResult next = top() != null
                ? shadowOf(top()).getNextStartedActivityForResult()
                : null;
        if (next == null) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                return false;
            }
            next = new ShadowActivity.IntentForResult(intent, -1);
        }
        start(next);
        return true;
    }

    private void start(ShadowActivity.IntentForResult request) {
        Activity below = top();
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> cls = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, request.intent);
            stack.add(controller);
            if (request.requestCode >= 0 && below != null) {
                requests.put(controller.get(), request);
                requesters.put(controller.get(), below);
            }
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    controller.pause().stop();
                }
                controller.destroy();
                Activity requester = requesters.remove(activity);
                ShadowActivity.IntentForResult request = requests.remove(activity);
                if (requester != null && !requester.isFinishing()) {
                    shadowOf(requester).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The shown texts of the top screen, and of a dialog over it.
     */
    public ArrayList<String> visibleTexts() {
        ArrayList<String> texts = new ArrayList<String>();
        if (top() != null) {
            collectTexts(top().getWindow().getDecorView(), texts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, ArrayList<String> texts) {
        if (!view.isShown()) {
            return;
        }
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
