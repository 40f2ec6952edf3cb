/*
 * Checks that promo slots reach the app from served JSON. One test loads a feed from a local
 * content server that serves a promo dictionary and checks how the promo is parsed. The other
 * launches the app with a configured feed and follows the promos the picker shows. Both tests
 * clear PromoSlotsManager's static sharedInstance by reflection, so no manager from an earlier
 * test carries over. The content server is started inside each test and stopped in tearDown, and
 * the AnalyticsTestSupport rule supplies the config and the log that the analytics assertions
 * read.
 */
package com.altero.pugpig.promoslots;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PromoSlotsManagerTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @After
    public void tearDown() {
        // Stops the server that each test starts in its own body; nothing is started here.
        content.stop();
    }

    /** Serves body as the JSON or XML at path, with the content stand-in's origin put in. */
    private static void serve(final ContentServer server, String path, final String body) {
        // Registers a handler that answers every request on path with status 200 and the body.
        // Each {origin} is replaced with the loopback address and the server's port, so absolute
        // links in the body point back to this server. The substitution runs per request, once the
        // server has its port.
        server.handle(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ContentServer.respond(exchange, 200, "application/octet-stream", body.replace("{origin}", "http://127.0.0.1:" + server.port()).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    public void aPromoWithNoTypeOrDimensionSeparatorLoadsAsGenericAndAFeedWithoutItsDateKeepsIt() throws Exception {
        content.start();
        ContentServer server = content.server;
        // The promo has no type and a single dimension value with no separator; the test expects
        // it to be classed as Generic.
        serve(server, "/promos.json", "{\"plain\": {\"layout\": \"1\", \"images.url\": [\"{origin}/covers/issue1.png\"], \"images.dimensions\": [\"300\"]}}");
        Field shared = PromoSlotsManager.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        // Clearing the static field makes sharedInstance() build a new manager here instead of
        // reusing one from an earlier test.
        shared.set(null, null);
        final PromoSlotsManager promos = PromoSlotsManager.sharedInstance();
        ContentServerTestSupport.loadFeed(new URL(server.feedURL()));
        // Loading runs in the background, so the test polls until the manager reports exactly one
        // promo for the null placement before asserting on it.
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return promos.promosWithPlacement(null) != null && promos.promosWithPlacement(null).size() == 1;
            }
        });
        assertEquals(PromoSlotTypes.Generic, promos.promosWithPlacement(null).get(0).type());

        // Serves the stub feed again without its dcterms:modified attribute and reloads it. The
        // promo loaded earlier must still be there, so a feed that lacks that date leaves the
        // promos in place.
        String feed = new String(Files.readAllBytes(new File("stubs/content/opds.xml").toPath()), StandardCharsets.UTF_8);
        serve(server, "/opds.xml", feed.replace(" dcterms:modified=\"2026-03-01T00:00:00Z\"", ""));
        ContentServerTestSupport.loadFeed(new URL(server.feedURL()));
        assertEquals("plain", promos.promosWithPlacement(null).get(0).identifier());
    }

    @Test
    public void promosLinkedFromTheFeedReachThePickerAndTheirAppLinksAreFollowed() throws Exception {
        content.start();
        Field shared = PromoSlotsManager.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        // Configures a single OPDS feed that points at the local server, and sets is_first_time to
        // false in the config preferences before launch.
        app.config.setObject(new ArrayList<Object>(Arrays.asList(dict("Name", "Sample", "URL", content.feedURL().toString()))), "OPDS Feeds");
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", false).commit();

        AppDriver driver = new AppDriver();
        // Launches the app's launcher activity through AppDriver; the activity it returns holds
        // the document picker.
        Activity picker = driver.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        PPDocumentPicker docPicker = (PPDocumentPicker) picker.findViewById(R.id.documentPicker);

        // The feed's promos split into one hero promo and one ordinary slot, and the test pins
        // both identifiers.
        PromoSlot hero = (PromoSlot) docPicker.heroPromo();
        assertEquals("spring-hero", hero.identifier());
        assertEquals(1, docPicker.promoSlots().size());
        assertEquals("free-issue", ((PromoSlot) docPicker.promoSlots().iterator().next()).identifier());

        // Both promos link the app's own scheme: the hero offers the subscription, the free
        // issue's promo opens that issue in the reader.
        hero.performClick();
        // settle lets the queued work from the click finish before the log and the visible texts
        // are checked.
        driver.settle();
        assertTrue(logged("EVENT: Promo Clicked - spring-hero"));
        assertTrue(driver.visibleTexts().contains("Monthly subscription"));
        // Dismisses the subscription dialog so that the next click acts on the picker.
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        ((PromoSlot) docPicker.promoSlots().iterator().next()).performClick();
        driver.settle();
        // assertSame requires the reader to show the very Document instance that DocumentManager
        // holds for that uuid.
        assertSame(DocumentManager.sharedManager().documentWithUuid("sample.issue1"), ((DocumentViewController) driver.top()).currentDocument());
    }
}
