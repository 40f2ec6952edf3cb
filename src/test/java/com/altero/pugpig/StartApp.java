package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.altero.pugpig.net.pushnotification.KGGeowavePermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import contentserver.ContentServer;

import java.io.File;

/**
 * The README's start command: serves the sample content on the feed URL of Config.plist, launches
 * the manifest's launcher activity under Robolectric and prints each screen that it starts and the one
 * that it settles on. The location question that the push provider asks at the first run is
 * declined and a help slideshow on top is closed, as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"), 8642);
        try {
            AppDriver driver = new AppDriver();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            final Activity[] asking = new Activity[1];
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle state) {
                    if (activity instanceof KGGeowavePermissionsActivity) {
                        asking[0] = activity;
                    }
                }
                public void onActivityStarted(Activity activity) { }
                public void onActivityResumed(Activity activity) { }
                public void onActivityPaused(Activity activity) { }
                public void onActivityStopped(Activity activity) { }
                public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                public void onActivityDestroyed(Activity activity) { }
            });
            Activity top = driver.launch(launch);
            print(driver);
            if (asking[0] != null && !asking[0].isFinishing()) {
                ShadowActivity.PermissionsRequest question = shadowOf(asking[0]).getLastRequestedPermission();
                asking[0].onRequestPermissionsResult(question.requestCode, question.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
                driver.settle();
                System.out.println("Location permission: denied");
            }
            if (top != null && top.getClass().getSimpleName().equals("SlideshowActivity")) {
                top.findViewById(com.altero.pugpig.products.lib.R.id.slideshow_close).performClick();
                driver.settle();
                print(driver);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(AppDriver driver) {
        for (String screen : driver.screens) {
            System.out.println("Screen started: " + screen);
        }
        driver.screens.clear();
        Activity top = driver.top();
        System.out.println("Screen on top: " + (top == null ? "none" : top.getClass().getName()));
        for (String text : driver.visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
