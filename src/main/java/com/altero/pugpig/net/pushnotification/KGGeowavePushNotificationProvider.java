/*
 * Registers itself for the host application's activity lifecycle at init, so that each time an
 * activity other than KGGeowavePermissionsActivity is created, Geowave is initialised with that
 * activity and push notifications are started. Location services then depend on the
 * "KGAnalyticsManagerDisabled" user default and on fine-location permission. When that permission
 * is missing, the permissions activity is launched instead. The permission check runs at most once
 * per process, guarded by a static flag.
 */
package com.altero.pugpig.net.pushnotification;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.rippll.geowavesdk.Geowave;

import java.io.Serializable;

public class KGGeowavePushNotificationProvider implements KGPushProvider, PPUserData, Application.ActivityLifecycleCallbacks {

    /**
     * Static, so it is shared by every instance and lasts for the process. It is set before the
     * permission check, so the check and any prompt happen at most once.
     */
    private static boolean hasCheckedPermissions = false;

    @Override
    public Object init() {
        return null;
    }

    @Override
    public Object init(Dictionary config) {

        if (PPConfig.showDebugLog()) {
            Geowave.enableDebugMessages();
        }

        // Callbacks are registered only when the app context is an Application. Otherwise
        // onActivityCreated never fires and this class never initialises Geowave.
        if (com.altero.pugpig.app.Application.context() instanceof Application) {
            ((Application)com.altero.pugpig.app.Application.context()).registerActivityLifecycleCallbacks(this);
        }

        return this;
    }

    @Override
    public void didReceiveNotification(Dictionary config) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs for every other activity creation, including re-creations, so Geowave is
        // re-initialised with each new activity.
        if (!(activity instanceof KGGeowavePermissionsActivity)) {
            Geowave.initWithActivity(activity);

            Geowave.startUsingPushNotifications();

            boolean analyticsDisabled = new UserDefaults().boolForKey("KGAnalyticsManagerDisabled");

            // This runs on every activity creation while analytics is disabled, whatever the flag
            // says. The flag is left untouched here, so enabling analytics later still allows one
            // permission check.
            if (analyticsDisabled) {
                Geowave.stopUsingLocationServices();
            } else if (!hasCheckedPermissions) {
                hasCheckedPermissions = true;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    Geowave.startUsingLocationServices();
                } else {
                    // The activity is started from the application context rather than an
                    // activity, which is why FLAG_ACTIVITY_NEW_TASK is set.
                    Intent permissionsDialogIntent = new Intent(
                        com.altero.pugpig.app.Application.context(), KGGeowavePermissionsActivity.class
                    ).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    );

                    com.altero.pugpig.app.Application.context().startActivity(permissionsDialogIntent);
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface PermissionResultCallback extends Serializable {
        public void onPermissionResult(boolean granted);
    }
}
