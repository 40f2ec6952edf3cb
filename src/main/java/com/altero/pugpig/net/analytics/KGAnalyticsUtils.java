package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class KGAnalyticsUtils {
    /**
     * The kind of connection in use for the connectivity context: "WiFi", "Mobile", "Ethernet",
     * "Other" or "Offline"; null when there is no app context yet.
     */
    @SuppressWarnings("deprecation")
    public static String nameForConnection() {
        Context context = Application.context();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is reported as "Offline" rather than failing.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but isn't connected yet also counts as offline.
        if (info == null || !info.isConnected()) {
            return "Offline";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WiFi";
            case ConnectivityManager.TYPE_MOBILE:
                return "Mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "Ethernet";
            default:
                return "Other";
        }
    }
}
