/*
 * Reaches the user-details screen in a second app session and checks its submit and skip actions.
 * The helper runs a first session that is left from the picker, declines the location prompt, and
 * then opens an issue from a link in the app's scheme; the capture rules then put the details
 * screen over the reader. Settings and the analytics log come from the AnalyticsTestSupport rule,
 * and the content server that the helper starts is stopped in tearDown.
 */
package com.altero.pugpig.ui.userdetailscapture;

import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.dict;
import static com.altero.pugpig.net.analytics.AnalyticsTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.UserDefaults;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Config.plist's push provider and capture rules (Sessions 1, Timeout 2): in the second session
 * the details screen comes over the reader two seconds after an issue opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCaptureRulesManagerTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    private final AppDriver driver = new AppDriver();
    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @After
    public void tearDown() {
        content.stop();
    }

    /**
     * The details screen of the second session: the user leaves the first from the picker (and
     * declines the location question), then opens an issue from a link.
     */
    private UserDetailsViewController detailsInTheSecondSession() throws Exception {
        content.start();
        app.config.setObject(new ArrayList<Object>(Arrays.asList(dict("Name", "Sample", "URL", content.feedURL().toString()))), "OPDS Feeds");
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", false).commit();
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Backing out of the picker ends the first session; settle runs the work that follows.
        driver.launch(start).onBackPressed();
        driver.settle();
        // The location question comes once a run: the first test to start the app answers it.
        driver.declinePermissions();
        // Once the first session ends, no screen is left.
        assertNull(driver.top());

        driver.launch(new Intent(start).setData(Uri.parse("pugpig://content?editionID=sample.issue1")));
        // The last two screens opened must be the reader and then the details screen over it.
        assertEquals(Arrays.asList(DocumentViewController.class.getName(), UserDetailsViewController.class.getName()),
                driver.screens.subList(driver.screens.size() - 2, driver.screens.size()));
        return (UserDetailsViewController) driver.top();
    }

    @Test
    public void onlyAWellFormedEmailIsTakenAndStored() throws Exception {
        UserDetailsViewController details = detailsInTheSecondSession();
        EditText email = (EditText) details.findViewById(R.id.userDetailsEmail);
        // An empty address and one with nothing after the @ both fail: the screen stays open and
        // the field shows the invalid-email error.
        for (String wrong : new String[] { "", "reader@" }) {
            email.setText(wrong);
            details.findViewById(R.id.userDetailsSubmit).performClick();
            driver.settle();
            assertSame(details, driver.top());
            assertEquals(details.getString(R.string.userdetails_invalid_email), email.getError());
        }

        email.setText("reader@example.com");
        details.findViewById(R.id.userDetailsSubmit).performClick();
        driver.settle();
        // A valid address is stored under PPUserDetailsEmail and logged as a capture event, and
        // the screen closes back to the reader.
        assertEquals("reader@example.com", new UserDefaults().stringForKey("PPUserDetailsEmail"));
        assertTrue(logged("EVENT: UserDataCapture"));
        assertTrue(driver.top() instanceof DocumentViewController);
    }

    @Test
    public void notNowIsLoggedAndStartsCountingAgain() throws Exception {
        UserDetailsViewController details = detailsInTheSecondSession();
        // Skipping logs its own event and removes the stored session count, so counting toward the
        // next prompt starts again from nothing.
        details.findViewById(R.id.userDetailsSkip).performClick();
        assertTrue(logged("EVENT: UserDataCaptureSkipped"));
        assertFalse(new UserDefaults().keyExists("PPUserCaptureSessionCount"));
        // The settle comes after the checks, which shows that the click itself updates the log and
        // the count before any queued work runs.
        driver.settle();
        assertTrue(driver.top() instanceof DocumentViewController);
    }
}
