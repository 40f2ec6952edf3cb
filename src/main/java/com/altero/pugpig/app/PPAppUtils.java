package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Field;

/**
 * A collection of utility methods to help initialise apps and handle view controllers.
 */
public class PPAppUtils {

    /**
     * Falls back to the placeholder text when no package info can be read.
     */
    public static String packageName() {
        /**
         * Return the package name as a string
         *
         * @return Package name
         */
        String packageName = "Unspecified Package";

        try {
            PackageInfo pInfo = Application.context().getPackageManager()
                    .getPackageInfo(Application.context().getPackageName(), 0);
            packageName = pInfo.packageName;
        } catch (Exception e) {
            // Eat the error. Should not but can never be to be too certain.
        }

        return packageName;
    }

    /**
     * Same fallback pattern as packageName, using the manager's versionName.
     */
    public static String versionName() {
        /**
         * Return the version name as a string
         *
         * @return Version name, e.g. 3.1.4
         */
        String version = "Unspecified Version";

        try {
            PackageInfo pInfo = Application.context().getPackageManager()
                    .getPackageInfo(Application.context().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            // Since version information is not critical if it fails
            // we will just eat the error. Should not but can never
            // be to be too certain.
        }

        return version;
    }

    public static void initialiseFromActivity(Activity activity) {
        /**
         * Initialise the application from the specified activity.
         *
         * @param activity
         *          Activity from which to initialise.
         */
        initialise(activity);
    }

    public static void initialise(Context context) {
        Application.initialise(context, "Pugpig.Application");
    }

    public static void registerProtocolHandler(String protocol) {
        /**
         * Initialise the stream handler for the specified protocol.
         *
         * @param protocol
         *          Protocol/URL scheme to allow this application to intercept
         */
        Application.registerProtocolHandler(protocol, PugpigStreamHandler.class);
    }

    /**
     * Reads the static field isPresenting on ViewControllerHelper by reflection; null is passed as
     * the instance because the field is read as static. If the field is missing or cannot be
     * reached, this returns false, so a launch goes ahead.
     */
    private static boolean topViewControllerIsPresenting() {
        boolean result = false;
        try {
            final Field field = ViewControllerHelper.class.getDeclaredField("isPresenting");
            field.setAccessible(true);
            result = field.getBoolean(null);
        } catch (NoSuchFieldException|IllegalAccessException e) {
            // Ignore the error, and return false to invoke the presenting view controller
        }
        return result;
    }

    /**
     * Writes the same static field by reflection. If that fails the flag keeps its old value, so a
     * repeated-launch guard may stay on or off.
     */
    private static void setTopViewControllerIsPresenting(boolean isPresenting) {
        try {
            final Field field = ViewControllerHelper.class.getDeclaredField("isPresenting");
            field.setAccessible(true);
            field.setBoolean(null, isPresenting);
        } catch (NoSuchFieldException|IllegalAccessException e) {
            // Ignore the error, and leave the field in it's previous state
        }
    }

    public static void startViewController(Class<? extends ViewController> viewControllerClass) {
        /**
         * Start the view controller of the specified class
         *
         * @param viewControllerClass
         *          Class of activity to start
         */
        startViewController(viewControllerClass, null, null);
    }

    /**
     * The same runnable is used both when a new controller loads and when the wanted one is
     * already on top.
     */
    public static void startViewController(Class<? extends ViewController> viewControllerClass, RunnableWith<? extends ViewController> runnableOnLoad) {
        /**
         * Start the view controller of the specified class and execute the specified one
         * once loaded or if already loaded
         *
         * @param viewControllerClass
         *          Class of activity to start
         * @param runnableOnLoad
         *          Code to run when loaded
         */
        startViewController(viewControllerClass, runnableOnLoad, runnableOnLoad);
    }

    public static void startViewController(Class<? extends ViewController> viewControllerClass, RunnableWith<? extends ViewController> runnableOnLoad,
                                           RunnableWith <? extends ViewController> runnableIfLoaded) {
        /**
         * Start the view controller of the specified class and execute the specified one
         * once loaded, or execute another one if already loaded
         *
         * @param viewControllerClass
         *          Class of activity to start
         * @param runnableOnLoad
         *          Code to run when loaded
         * @param runnableIfLoaded
         *          Code to run if loaded
         */

        ViewController topViewController = Application.topViewController();
        // No top controller means nothing is showing yet, so a fresh launch through the
        // application context is the only way in.
        if (topViewController == null) {//App not running - launch our view controller with it's launcher and set required runnable
            if (Application.context() != null) {
                ViewLauncher viewLauncher = ViewLauncher.launcherForClass(viewControllerClass);
                if (runnableOnLoad != null) viewLauncher.onLoad(runnableOnLoad);
                startViewController(Application.context(), viewLauncher);
            } else {
                Helper.Log("Could not present activity %s as no context was available. Terminating.", viewControllerClass.toString());
                // With no context no activity can be started, so the process is ended instead of
                // carrying on with no UI.
                System.exit(0);
            }
        } else {    //App is running already
            //Prevent multiple launches due to repeated clicks by checking for start state on ViewControllerHelper class.
            if (topViewControllerIsPresenting()) {
                PPLog.Log("startViewController: topViewControllerIsPresenting");
            } else if (topViewController.getClass() != viewControllerClass) { //It's not the class we want running at the top
                ViewLauncher viewLauncher = ViewLauncher.launcherForClass(viewControllerClass);
                if (runnableOnLoad != null) viewLauncher.onLoad(runnableOnLoad);
                startViewController(Application.context(), viewLauncher);
            } else { //TopViewController is our class so we just signal it will appear and run the runnable
                topViewController.viewWillAppear();
                // Raw cast because the wildcard type of runnableIfLoaded cannot take
                // topViewController directly.
                if (runnableIfLoaded != null) ((RunnableWith) runnableIfLoaded).run(topViewController);
            }
        }
    }

    public static void startViewController(Context context, ViewLauncher viewLauncher) {
        /**
         * Start the view controller behind the specified view launcher
         *
         * @param viewLauncher
         *          Configuration class for the view controller
         */
        startViewController(context, getViewControllerIntent(context, viewLauncher));
    }

    public static void startViewController(Context context, Intent intent) {
        /**
         * Start the view controller behind the specified intent,
         *  dismissing the existing top view controller.
         *
         * @param intent
         *          Intent of the view controller to start
         */
        setTopViewControllerIsPresenting(true);
        context.startActivity(intent);

        // The top controller is read after startActivity; the dismiss below goes to the controller
        // that was showing, since the new activity is started but not yet on top here.
        ViewController topViewController = Application.topViewController();
        if (topViewController != null) {
            // Dismiss the current top view controller
            topViewController.dismissViewController();
        }
    }

    @NonNull
    public static Intent getViewControllerIntent(Context context, ViewLauncher viewLauncher) {
        // Launcher settings travel as parcelable extras under fixed key names, so the receiving
        // side must read the same keys.
        Intent intent = new Intent(context, viewLauncher.cls);
        intent.putExtra("initMethod", new ParcelableIntentExtra(viewLauncher.method));
        intent.putExtra("initArguments", new ParcelableIntentExtra(viewLauncher.args));
        intent.putExtra("onInitRunnable", new ParcelableIntentExtra(viewLauncher.onInitRunnable));
        intent.putExtra("onLoadRunnable", new ParcelableIntentExtra(viewLauncher.onLoadRunnable));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
        if (!(Application.context() instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ParcelableIntentExtra.pushIntent(viewLauncher.cls.getCanonicalName());
        return intent;
    }
};
