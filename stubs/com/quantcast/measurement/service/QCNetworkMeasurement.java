// Stand-in for the Quantcast measurement SDK's QCNetworkMeasurement: a session runs from
// activityStart to activityStop, and each stopped session is recorded with the labels it was
// given, unless the user opted out. Nothing is sent anywhere.
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QCNetworkMeasurement {
    /** One recorded session: its API key, network code and the labels given when it stopped. */
    public static class Session {
        public final String apiKey;
        public final String networkCode;
        public List<String> labels;
        public List<String> networkLabels;

        Session(String apiKey, String networkCode) {
            this.apiKey = apiKey;
            this.networkCode = networkCode;
        }
    }

    public static final ArrayList<Session> sessions = new ArrayList<Session>();
    private static Session current;
    private static Context context;

    public static void activityStart(Context ctx, String apiKey, String networkCode, String userId,
            String[] labels, String[] networkLabels, boolean directedAtKids) {
        context = ctx;
        if (current == null) {
            current = new Session(apiKey, networkCode);
        }
    }

    public static void activityStop(String[] labels, String[] networkLabels) {
        if (current == null) {
            return;
        }
        if (!QuantcastClient.isOptedOut(context)) {
            current.labels = Arrays.asList(labels);
            current.networkLabels = Arrays.asList(networkLabels);
            sessions.add(current);
            if (QuantcastClient.loggingEnabled) {
                Log.d("Quantcast", "session " + current.apiKey + " " + current.labels);
            }
        }
        current = null;
    }
}
