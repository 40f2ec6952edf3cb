package com.altero.pugpig.net.analytics;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The back ends named under "Analytics" in the config, joined by AppDelegate when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class KGAnalyticsManagerTest {
    public static class Screen extends AppCompatViewController {
    }

    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @Before
    public void setUp() {
        app.config.setObject(dict("KGLogAnalytics", new Dictionary(), "KGQuantcastAnalytics", dict("API Key", "qc-key")), "Analytics");
        QCNetworkMeasurement.sessions.clear();
    }

    /** The first screen starts the app; the screen is shown, named and left. */
    private void showStorefront() {
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        PPAnalyticsManager.sharedInstance().setScreenStorefront();
        screen.pause();
    }

    @Test
    public void bothBackEndsHearATrackedScreen() {
        showStorefront();

        assertTrue(logged("SCREEN: /Storefront"));
        assertEquals(1, QCNetworkMeasurement.sessions.size());
        assertEquals("qc-key", QCNetworkMeasurement.sessions.get(0).apiKey);
        assertTrue(QCNetworkMeasurement.sessions.get(0).labels.contains("/Storefront"));
    }

    @Test
    public void afterOptingOutARestartedAppTracksNothing() {
        new UserDefaults().setBool(true, "KGAnalyticsManagerDisabled");

        showStorefront();

        assertFalse(PPAnalyticsManager.sharedInstance().isEnabled());
        assertFalse(logged("SCREEN: /Storefront"));
        assertTrue(QCNetworkMeasurement.sessions.isEmpty());
    }

    @Test
    public void withoutTheOptOutFeatureTheSavedOptOutIsOverruled() {
        new UserDefaults().setBool(true, "KGAnalyticsManagerDisabled");
        app.config.setObject(dict("Enable Analytics Optout", false), "Features");

        showStorefront();

        assertTrue(logged("SCREEN: /Storefront"));
        assertEquals(1, QCNetworkMeasurement.sessions.size());
    }
}
