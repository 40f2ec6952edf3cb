package com.altero.pugpig.promoslots;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
    public void promosLinkedFromTheFeedReachThePickerAndTheirAppLinksAreFollowed() throws Exception {
        content.start();
        Field shared = PromoSlotsManager.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        app.config.setObject(new ArrayList<Object>(Arrays.asList(dict("Name", "Sample", "URL", content.feedURL().toString()))), "OPDS Feeds");
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("is_first_time", false).commit();

        AppDriver driver = new AppDriver();
        Activity picker = driver.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        PPDocumentPicker docPicker = (PPDocumentPicker) picker.findViewById(R.id.documentPicker);

        PromoSlot hero = (PromoSlot) docPicker.heroPromo();
        assertEquals("spring-hero", hero.identifier());
        assertEquals(1, docPicker.promoSlots().size());
        assertEquals("free-issue", ((PromoSlot) docPicker.promoSlots().iterator().next()).identifier());

        // Both promos link the app's own scheme: the hero offers the subscription, the free
        // issue's promo opens that issue in the reader.
        hero.performClick();
        driver.settle();
        assertTrue(logged("EVENT: Promo Clicked - spring-hero"));
        assertTrue(driver.visibleTexts().contains("Monthly subscription"));
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        ((PromoSlot) docPicker.promoSlots().iterator().next()).performClick();
        driver.settle();
        assertSame(DocumentManager.sharedManager().documentWithUuid("sample.issue1"), ((DocumentViewController) driver.top()).currentDocument());
    }
}
