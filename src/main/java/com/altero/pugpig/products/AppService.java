package com.altero.pugpig.products;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.util.PPLog;

/**
 * Short-lived launch service: handles one start request, then stops itself.
 */
public class AppService extends Service {

	private AppDelegate appDelegate;

	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate() {
		PPAppUtils.initialise(this);

		appDelegate = (AppDelegate) Application.delegate();
		appDelegate.init();

		PPLog.Log("AppService: Service started");
	}

	/**
	 * Called every time a client starts the service by calling {@link android.content.Context#startService(Intent)},
	 * passing it an Intent specifying the service to start. At this point the service is started and
	 * can be stopped later by calling {@link #stopSelf()}.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Intent can be null when the system restarts the service, so the URI may be null here.
		Uri uri = intent == null ? null : intent.getData();
		boolean isPush = uri != null ? uri.getBooleanQueryParameter("triggered_by_push", false) : false;

		// Only launches whose URI carries triggered_by_push=true are counted as background push
		// receipts.
		if (isPush) {
			PPAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
		}

		// let the delegate handle the launch URI as a deep link, otherwise show the splash screen
		if (!appDelegate.handleDeepLink(uri)) {
			appDelegate.showSplashScreen();
		}

		// Passing startId stops the service only if no newer start request has arrived since.
		PPLog.Log("AppService: Service finished for %d", startId);

		// Kill the service
		stopSelf(startId);

		// Not sticky so the system does not restart the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	/**
	 * Return the communication channel to the service. Binding is not supported, so this returns null.
	 */
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}
}
