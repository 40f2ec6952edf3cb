package com.altero.pugpig.promoslots;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PromoSlotsManagerTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @After
    public void tearDown() {
        content.stop();
    }

    @Test
    public void promosLinkedFromTheFeedReachThePickerAndAClickIsTracked() throws Exception {
        content.start();
        Field shared = PromoSlotsManager.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        app.config.setObject(new ArrayList<Object>(Arrays.asList(dict("Name", "Sample", "URL", content.feedURL().toString()))), "OPDS Feeds");

        DocumentPickerViewController picker = Robolectric.buildActivity(DocumentPickerViewController.class).setup().get();
        final PPDocumentPicker docPicker = (PPDocumentPicker) picker.findViewById(R.id.documentPicker);
        ContentServerTestSupport.loadFeed(content.feedURL());
        ContentServerTestSupport.runUntil(() -> docPicker.heroPromo() != null);

        PromoSlot hero = (PromoSlot) docPicker.heroPromo();
        assertEquals("spring-hero", hero.identifier());
        assertEquals(1, docPicker.promoSlots().size());
        assertEquals("free-issue", ((PromoSlot) docPicker.promoSlots().iterator().next()).identifier());

        hero.performClick();
        assertTrue(logged("EVENT: Promo Clicked - spring-hero"));
    }
}
