package com.altero.pugpig.net.pushnotification;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.rippll.geowavesdk.Geowave;

public class KGGeowaveListenerService extends GcmListenerService {
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Resources are looked up by name at runtime so each app build can supply its own icon,
        // colour and name; getIdentifier returns 0 when a resource is missing.
        int iconId = getResources().getIdentifier("notificationicon", "drawable",getApplicationContext().getPackageName());
        int bgColorId = getResources().getIdentifier("gw_notification_bg_color", "color", getApplicationContext().getPackageName());
        int appNameId = getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName());

        // Tapping the notification opens DocumentPickerViewController; a missing app_name gives id
        // 0 and getString then throws.
        Geowave.onMessageReceived(data, getApplicationContext(), DocumentPickerViewController.class, iconId, bgColorId, getResources().getString(appNameId));
    }
}
