package com.altero.pugpig.ui.userdetailscapture;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserCaptureRulesManagerTest {
    /** A push provider that takes user details, which is what lets AppDelegate add the rules. */
    public static class UserDataPushProvider implements KGPushProvider, PPUserData {
        public Object init() { return this; }
        public Object init(Dictionary config) { return this; }
        public void didReceiveNotification(Dictionary userInfo) { }
    }

    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @Test
    public void aMatchingRuleAsksForUserDetailsWhenAnIssueIsShownAndSkippingStartsCountingAgain() throws Exception {
        app.config.setObject(dict("Class", UserDataPushProvider.class.getName()), "Push Provider");
        app.config.setObject(dict("Rules", dict("Sessions", 0, "Timeout", 0)), "Capture User Details");

        Robolectric.buildActivity(DocumentViewController.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserDetailsViewController.class.getName(), asked.getComponent().getClassName());

        UserDetailsViewController details = Robolectric.buildActivity(UserDetailsViewController.class, asked).setup().get();
        details.findViewById(R.id.userDetailsSkip).performClick();
        assertFalse(new UserDefaults().keyExists("PPUserCaptureSessionCount"));
    }
}
