package com.altero.pugpig.app;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

/**
 * What to start and what to run once it has started: the view controller's class, an optional
 * init method with its arguments, and code run on init and on load.
 */
public class ViewLauncher {
    public Class<?> cls;
    public Method method;
    public Object[] args;
    public RunnableWith onInitRunnable;
    public RunnableWith onLoadRunnable;

    /**
     * Only the class is set. The method, its arguments and the runnables stay null until set.
     */
    public static ViewLauncher launcherForClass(Class<?> cls) {
        ViewLauncher launcher = new ViewLauncher();
        launcher.cls = cls;
        return launcher;
    }

    /**
     * Replaces any earlier runnable. It runs once, right after viewDidLoad.
     */
    public void onLoad(RunnableWith<? extends ViewController> runnable) {
        onLoadRunnable = runnable;
    }
}
