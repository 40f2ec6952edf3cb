/*
 * Names KGGeowavePushNotificationProvider as the Push Provider in config, launches the app from
 * its launcher screen and follows it to the splash screen. The test checks three things. Creating
 * that first screen hands it to Geowave and turns push on, and the permissions activity is
 * started. A geowave message sent to the listener service is then shown as a notification titled
 * with the app name, and tapping it opens the document picker.
 */
package com.altero.pugpig.net.pushnotification;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.rippll.geowavesdk.Geowave;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KGGeowavePushNotificationProviderTest {
    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @Test
    public void geowaveNamedInTheConfigStartsPushWithTheFirstScreenAndShowsPushMessages() throws Exception {
        app.config.setObject(dict("Class", "KGGeowavePushNotificationProvider"), "Push Provider");
        android.app.Application application = RuntimeEnvironment.getApplication();

        // The launcher starts the app and hands over to the splash screen, the first screen shown.
        Robolectric.buildActivity(AppViewController.class).setup();
        // getNextStartedActivity removes the oldest started intent from Robolectric's queue, so
        // this call reads the splash and the next one reads what the splash started.
        Intent splash = shadowOf(application).getNextStartedActivity();
        assertEquals(StartViewController.class.getName(), splash.getComponent().getClassName());
        // Only create() is run; the asserts show that is enough for the provider to register the
        // activity and start push.
        Activity first = Robolectric.buildActivity(StartViewController.class, splash).create().get();

        assertSame(first, Geowave.activity);
        assertTrue(Geowave.usingPushNotifications);
        // Location is not granted yet, so the permissions screen asks for it.
        assertEquals(KGGeowavePermissionsActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        // The from extra is geowave and the message extra becomes the notification's text.
        Intent message = new Intent(application, KGGeowaveListenerService.class).putExtra("from", "geowave").putExtra("message", "A new issue is out");
        Robolectric.buildService(KGGeowaveListenerService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(application.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("A new issue is out", shadowOf(shown).getContentText());
        // contentIntent is a PendingIntent; its saved intent names the screen a tap opens.
        assertEquals(DocumentPickerViewController.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
