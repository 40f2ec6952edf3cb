/*
 * Keeps process-wide static state: the app context, a preferences store, a delegate built from
 * manifest meta-data, and the activity currently on top. As its own registered
 * ActivityLifecycleCallbacks, it turns per-activity events into app-level ones. The first created
 * activity triggers didFinishLaunching, and the first resume after being inactive triggers
 * didBecomeActive. The stop of the last started activity triggers the resign and background calls,
 * and the next start triggers willEnterForeground. It also installs, at most once, a URL stream
 * handler factory that serves schemes from a shared registration map.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * The app's Application: keeps the app context and the top activity, creates the app's
 * ApplicationDelegate (named by the manifest's "ApplicationDelegate" meta-data) and tells it of
 * the app's lifecycle.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Names posted through NotificationCenter with a null payload, before the matching delegate
     * calls or framework teardown.
     */
    public static final String WillResignActiveNotification = "PPApplicationWillResignActiveNotification";
    public static final String WillTerminateNotification = "PPApplicationWillTerminateNotification";

    private static Context context;
    private static SharedPreferences preferences;
    private static ApplicationDelegate delegate;
    private static Activity topActivity;
    private static ViewController topViewController;
    private static boolean launched;
    /**
     * Activities started but not yet stopped; a drop to zero is what moves the app to the
     * background.
     */
    private static int startedCount;
    private static boolean active;
    /**
     * Set only when the count reaches zero, so the first start at launch sends no
     * willEnterForeground.
     */
    private static boolean inBackground;
    /**
     * Guarded by locking the map itself, because the factory reads it from whichever thread opens
     * a URL.
     */
    private static final HashMap<String, Class<? extends URLStreamHandler>> protocolHandlers = new HashMap<String, Class<? extends URLStreamHandler>>();
    private static boolean handlerFactorySet;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setting context here makes initialise keep the Application itself, since it only fills a
        // null context.
        context = this;
        launched = false;
        startedCount = 0;
        active = false;
        inBackground = false;
        topActivity = null;
        topViewController = null;
        delegate = null;
        registerActivityLifecycleCallbacks(this);
        preferences = null;
        // Runs after the fields are reset, so preferences open under this name and the delegate is
        // created afresh.
        initialise(this, "Pugpig.Application");
    }

    @Override
    public void onTerminate() {
        // Observers hear of termination before the framework's own teardown.
        NotificationCenter.postNotification(WillTerminateNotification, null);
        super.onTerminate();
    }

    /**
     * Remembers the app context, opens the app's preferences of the given name (where UserDefaults
     * keeps its values) and creates the delegate, once.
     */
    public static void initialise(Context ctx, String preferencesName) {
        if (context == null) {
            // The application context is preferred so that an Activity passed in is not held by a
            // static field.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
        if (delegate == null) {
            delegate = createDelegate();
        }
    }

    /**
     * Missing meta-data returns null without a log; an unknown class, a failing no-arg constructor
     * or a class that is not an ApplicationDelegate is logged and also gives null.
     */
    private static ApplicationDelegate createDelegate() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData != null ? info.metaData.getString("ApplicationDelegate") : null;
            if (className != null) {
                return (ApplicationDelegate) Class.forName(className).newInstance();
            }
        } catch (Exception e) {
            PPLog.Log("Application: no application delegate: %s", e);
        }
        return null;
    }

    public static SharedPreferences preferences() {
        return preferences;
    }

    public static Context context() {
        return context;
    }

    public static AssetManager assets() {
        return context.getAssets();
    }

    /**
     * Typed as Object, so callers cast to their concrete delegate class.
     */
    public static Object delegate() {
        return delegate;
    }

    public static Activity topActivity() {
        return topActivity;
    }

    /**
     * The top activity when it is a view controller, else the last resumed view controller, which
     * stays the top one while a plain activity (the help slideshow, a permission screen) is over it.
     */
    public static ViewController topViewController() {
        return (topActivity instanceof ViewController) ? (ViewController) topActivity : topViewController;
    }

    public static int orientation() {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Hands the URL to whatever app views it; false when none does.
     */
    public static boolean openURL(URL url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the flag
        // depends on the stored context, even when the top activity does the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            (topActivity != null ? topActivity : context).startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the URL's scheme.
            return false;
        }
    }

    /**
     * The first call installs the factory; later calls only add to the map, which the factory
     * reads on every lookup, so schemes registered later are served too.
     */
    public static void registerProtocolHandler(String protocol, Class<PugpigStreamHandler> handlerClass) {
        synchronized (protocolHandlers) {
            protocolHandlers.put(protocol, handlerClass);
            if (handlerFactorySet) {
                return;
            }
            // Set inside the lock so that two racing first callers cannot both try to install a
            // factory.
            handlerFactorySet = true;
        }
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Class<? extends URLStreamHandler> cls;
                    synchronized (protocolHandlers) {
                        cls = protocolHandlers.get(protocol);
                    }
                    try {
                        // Returning null for unregistered schemes lets URL fall back to its
                        // built-in handlers, such as file and http.
                        return cls != null ? cls.newInstance() : null;
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
        } catch (Error e) {
            // URL.setURLStreamHandlerFactory throws an Error when a factory is already set for the
            // process.
            PPLog.Log("Application: URL stream handler factory already set");
        }
    }

    /**
     * The first activity is the top one only while the delegate finishes launching: until an
     * activity resumes, the app counts as not yet running.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // launched limits didFinishLaunching to the first created activity, even if that activity
        // is later recreated.
        if (!launched && delegate != null) {
            launched = true;
            topActivity = activity;
            delegate.didFinishLaunching();
            topActivity = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // The flag is read only after the count rises, so a return from background is announced
        // once, however many activities start.
        if (inBackground) {
            inBackground = false;
            if (delegate != null) {
                delegate.willEnterForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
        if (activity instanceof ViewController) {
            topViewController = (ViewController) activity;
        }
        // active stays true across activity switches, so didBecomeActive fires once per return
        // rather than on every resume.
        if (!active) {
            active = true;
            if (delegate != null) {
                delegate.didBecomeActive();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * The app resigns and goes to the background when its last started activity stops, not when
     * one activity hands over to another.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // Example: A starts (count 1), B starts (2), A stops (1), nothing happens; B stops (0),
        // and the app resigns and backgrounds.
        if (--startedCount == 0) {
            active = false;
            inBackground = true;
            NotificationCenter.postNotification(WillResignActiveNotification, null);
            if (delegate != null) {
                delegate.willResignActive();
                delegate.didEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Both references are dropped so a destroyed activity is neither returned nor kept alive.
        if (topActivity == activity) {
            topActivity = null;
        }
        if (topViewController == activity) {
            topViewController = null;
        }
    }
}
