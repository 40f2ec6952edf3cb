/*
 * Reads the active network from ConnectivityManager and relays Android's connectivity broadcasts
 * as a NotificationCenter notification. The first addObserver registers a single receiver that
 * stays registered; each call then subscribes its observer, and removeObserver only unsubscribes
 * it.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.NotificationCenter;

/**
 * Network reachability read from Android's connectivity service. Observers name a method that is
 * called (through NotificationCenter) whenever connectivity changes.
 */
public class NetworkReachability {

    public enum State {
        NotReachable, WiFi, Mobile
    }

    private static final String ReachabilityChangedNotification = "KGNetworkReachabilityChangedNotification";

    private static BroadcastReceiver receiver;

    public static State networkReachabilityState() {
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No service, no active network, or a network not yet connected all count as unreachable.
        if (info == null || !info.isConnected()) {
            return State.NotReachable;
        }
        // Any connected type other than mobile, such as Ethernet, is reported as WiFi.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? State.Mobile : State.WiFi;
    }

    public static boolean isNetworkReachable() {
        return networkReachabilityState() != State.NotReachable;
    }

    public static void addObserver(Object observer, String methodName) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The notification carries no object, so observers call
                    // networkReachabilityState to learn the new state.
                    NotificationCenter.postNotification(ReachabilityChangedNotification, null);
                }
            };
            Application.context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        NotificationCenter.addObserver(observer, methodName, ReachabilityChangedNotification, null);
    }

    public static void removeObserver(Object observer) {
        NotificationCenter.removeObserver(observer, ReachabilityChangedNotification, null);
    }
}
