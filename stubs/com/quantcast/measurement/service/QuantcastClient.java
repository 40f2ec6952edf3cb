// Stand-in for the Quantcast measurement SDK's QuantcastClient: keeps the logging switch and the
// user's opt-out, which QCNetworkMeasurement honours.
package com.quantcast.measurement.service;

import android.content.Context;

public class QuantcastClient {
    private static final String PREFS = "com.quantcast.measurement";

    public static boolean loggingEnabled;

    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setOptOut(Context context, boolean optOut) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("optOut", optOut).apply();
    }

    public static boolean isOptedOut(Context context) {
        return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("optOut", false);
    }
}
