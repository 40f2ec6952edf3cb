package com.altero.pugpig;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The fixed port has to match the feed URL named in Config.plist.
        ContentServer server = new ContentServer(new File("stubs/content"), 8642);
        try {
            AppDriver driver = new AppDriver();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity top = driver.launch(launch);
            print(driver);
            // The permission question is answered only after the launch has settled, because it is
            // asked once the first screen shows.
            if (driver.declinePermissions()) {
                System.out.println("Location permission: denied");
            }
            // This checks the screen returned by launch, before the permission was declined, not
            // the screen now on top.
            if (top != null && top.getClass().getSimpleName().equals("SlideshowActivity")) {
                top.findViewById(com.altero.pugpig.products.lib.R.id.slideshow_close).performClick();
                driver.settle();
                print(driver);
            }
        } finally {
            // The server is stopped even when the run throws.
            server.stop();
        }
    }

    private static void print(AppDriver driver) {
        for (String screen : driver.screens) {
            System.out.println("Screen started: " + screen);
        }
        // Clearing the list makes each print show only the screens started since the previous
        // print.
        driver.screens.clear();
        Activity top = driver.top();
        System.out.println("Screen on top: " + (top == null ? "none" : top.getClass().getName()));
        for (String text : driver.visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
