package com.altero.pugpig.app;

/**
 * The app's delegate, told by Application of each change in the app's lifecycle.
 */
public interface ApplicationDelegate {
    /**
     * Called once, when the first activity is created.
     */
    void didFinishLaunching();

    void didBecomeActive();

    void willResignActive();

    void didEnterBackground();

    void willEnterForeground();
}
