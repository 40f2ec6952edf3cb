// Stand-in for the Geowave SDK: keeps the activity it was started with and which services are in
// use, and shows each received push message as a notification that opens the given activity.
package com.rippll.geowavesdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class Geowave {
    public static Activity activity;
    public static boolean debugMessages;
    public static boolean usingPushNotifications;
    public static boolean usingLocationServices;

    public static void enableDebugMessages() {
        debugMessages = true;
    }

    public static void initWithActivity(Activity a) {
        activity = a;
    }

    /** Push and location services only start once the SDK has an activity. */
    public static void startUsingPushNotifications() {
        usingPushNotifications = activity != null;
    }

    public static void startUsingLocationServices() {
        usingLocationServices = activity != null;
    }

    public static void stopUsingLocationServices() {
        usingLocationServices = false;
    }

    public static void onMessageReceived(Bundle data, Context context, Class<?> target, int iconId, int bgColorId, String appName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("geowave", appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "geowave");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, target).putExtras(data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentTitle(appName)
                .setContentText(data.getString("message"))
                .setSmallIcon(iconId != 0 ? iconId : android.R.drawable.sym_def_app_icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (bgColorId != 0) {
            builder.setColor(context.getResources().getColor(bgColorId, null));
        }
        manager.notify(data.getString("message", "").hashCode(), builder.build());
    }
}
