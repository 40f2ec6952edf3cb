/*
 * Drives the analytics manager through real Robolectric screens, with the config's Analytics entry
 * naming a logging back end and a Quantcast one. Results are read from two places: lines logged
 * under the Pugpig tag, checked through AnalyticsTestSupport.logged, and sessions recorded in the
 * static QCNetworkMeasurement.sessions list. The rule resets the shared manager and config around
 * each test. Because the session list is static, setUp clears it. The later tests save the opt-out
 * flag in UserDefaults before the first screen, and one also sets the Features entry that decides
 * whether that flag is obeyed.
 */
package com.altero.pugpig.net.analytics;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.ui.PagedDocControl;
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

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/** The back ends named under "Analytics" in the config, joined by AppDelegate when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class KGAnalyticsManagerTest {
    /**
     * A bare activity subclass so Robolectric has a live screen to build; the tests need no
     * behaviour of its own.
     */
    public static class Screen extends AppCompatViewController {
    }

    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @Before
    public void setUp() {
        // Replaces the Analytics entry with two back ends keyed by class name, each with its own
        // settings dictionary; the Quantcast API key set here is checked on the recorded session.
        app.config.setObject(dict("KGLogAnalytics", new Dictionary(), "KGQuantcastAnalytics", dict("API Key", "qc-key")), "Analytics");
        QCNetworkMeasurement.sessions.clear();
    }

    /** The first screen starts the app; the screen is shown, named and left. */
    private void showStorefront() {
        // setup() runs create, start and resume, so the screen is live before it is named and then
        // paused.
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
    public void aPageOfADocumentWithPlainPagesIsNamedByItsFile() throws Exception {
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        PagedDocControl pages = new PagedDocControl(screen.get());
        pages.setDataSource(new HTMLManifestDataSource(new ArrayList<URL>(Arrays.asList(new URL("file:/issue/cover.html"), new URL("file:/issue/news.html")))), null, null);
        pages.setPageNumber(1);

        // The Document is null, so the name must come from the page control's data source. Page 1
        // of the two URLs is news.html, giving /Edition/PageView/news.html.
        PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pages, (Document) null);

        assertTrue(logged("SCREEN: /Edition/PageView/news.html\n"));
    }

    @Test
    public void backEndsNamedWithoutTheirPackageFollowTheOptOutAndUnknownOnesAreLeftOut() throws Exception {
        // Clears the helper's cached singleton by reflection so customAnalyticsClass works from
        // this test's arguments alone.
        Field helper = KGAnalyticsHelper.class.getDeclaredField("sharedInstance");
        helper.setAccessible(true);
        helper.set(null, null);

        // An unknown class name yields null rather than an exception.
        assertNull(KGAnalyticsHelper.customAnalyticsClass("NoSuchAnalytics", new Dictionary()));
        KGAnalytics quantcast = KGAnalyticsHelper.customAnalyticsClass("KGQuantcastAnalytics", dict("API Key", "qc-key"));
        quantcast.setEnabled(false);
        assertFalse(quantcast.isEnabled());
        quantcast.setEnabled(true);
        assertTrue(quantcast.isEnabled());
    }

    @Test
    public void afterOptingOutARestartedAppTracksNothing() {
        // Saves the opt-out before the first screen, so the manager finds it already set when the
        // app starts.
        new UserDefaults().setBool(true, "KGAnalyticsManagerDisabled");

        showStorefront();

        assertFalse(PPAnalyticsManager.sharedInstance().isEnabled());
        assertFalse(logged("SCREEN: /Storefront"));
        assertTrue(QCNetworkMeasurement.sessions.isEmpty());
    }

    @Test
    public void withoutTheOptOutFeatureTheSavedOptOutIsOverruled() {
        new UserDefaults().setBool(true, "KGAnalyticsManagerDisabled");
        // With Enable Analytics Optout set to false, both back ends still record the screen
        // although the saved flag says disabled.
        app.config.setObject(dict("Enable Analytics Optout", false), "Features");

        showStorefront();

        assertTrue(logged("SCREEN: /Storefront"));
        assertEquals(1, QCNetworkMeasurement.sessions.size());
    }
}
