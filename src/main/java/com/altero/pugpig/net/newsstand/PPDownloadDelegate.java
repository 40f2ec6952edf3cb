package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.util.NotificationCenter;

/**
 * The app's download delegate: once an issue's download completes and its data source is ready,
 * the garbage collector sweeps the files the new content no longer uses.
 */
public class PPDownloadDelegate {

    public PPDownloadDelegate() {
        // The shared garbage collector, not this delegate, is the observer; each delegate made
        // adds this registration.
        NotificationCenter.addObserver(GarbageCollector.sharedGarbageCollector(), "downloadCompleted", Document.DataSourceReadyNotification, null);
    }
}
