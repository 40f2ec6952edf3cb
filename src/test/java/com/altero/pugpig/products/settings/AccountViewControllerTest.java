/*
 * Tests the account settings screen against a local content server whose OPDS feed sets up the
 * purchases manager. setUp starts the server, registers feedChanged for the OPDS change
 * notification, loads the feed and passes the feed received that way to PPPurchasesManager. The
 * order matters because feed is only set by feedChanged. open builds the account activity, checks
 * its two rows, clicks one and builds the DetailViewController from the intent that click started.
 * tearDown removes the observer and stops the server.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.UserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The account screen with the sign-in provider and store subscription of the content stand-in's feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AccountViewControllerTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    private OPDSFeed feed;

    /**
     * Called by name through NotificationCenter; the notification's object is the loaded feed.
     */
    void feedChanged(Notification n) {
        feed = (OPDSFeed) n.object();
    }

    @Before
    public void setUp() throws Exception {
        content.start();
        // The observer is registered before loadFeed so the change notification is received.
        NotificationCenter.addObserver(this, "feedChanged", DocumentManager.OPDSChangedNotification, null);
        ContentServerTestSupport.loadFeed(content.feedURL());
        PPPurchasesManager.sharedManager().setupWithFeed(feed);
        // Idling runs the main-looper work queued by setup before any test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // All of this instance's registrations are removed so that later notifications do not
        // reach it.
        NotificationCenter.removeObserver(this, null, null);
        content.stop();
    }

    /** Opens the account screen and the detail screen of its given row. */
    private Activity open(int row) {
        AccountViewController c = Robolectric.buildActivity(AccountViewController.class).setup().get();
        // The list helper is reused from SettingsViewControllerTest, since both screens share the
        // same list fragment id.
        ListAdapter rows = SettingsViewControllerTest.list(c).getAdapter();
        assertEquals("Existing subscriptions", rows.getItem(0).toString());
        assertEquals("In-app purchases", rows.getItem(1).toString());
        // Row 0 opens the sign-in detail and row 1 opens in-app purchases.
        shadowOf(SettingsViewControllerTest.list(c)).performItemClick(row);
        Intent detail = shadowOf(c).getNextStartedActivity();
        return Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
    }

    @Test
    public void signInRowsShowAndLoginWaitsForTheUserID() {
        Activity d = open(0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.userIDRow).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.passwordRow).getVisibility());
        ((EditText) d.findViewById(R.id.password)).setText("secret");
        // A password alone does not enable login while a user ID is required.
        assertFalse(d.findViewById(R.id.loginButton).isEnabled());
        ((EditText) d.findViewById(R.id.userID)).setText("reader");
        assertTrue(d.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void aSignInThatAsksOnlyForAPasswordLetsTheUserLogInWithIt() {
        Activity d = open(0);
        // The first provider's userIDParameter is cleared after the screen is open. The button
        // stays disabled until a password is typed.
        PPPurchasesManager.sharedManager().pugpigAuths.get(0).userIDParameter = null;
        assertFalse(d.findViewById(R.id.loginButton).isEnabled());
        ((EditText) d.findViewById(R.id.password)).setText("secret");
        assertTrue(d.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void signInGoesToTheSubscriberServiceAndShowsItsRefusal() throws Exception {
        final Activity d = open(0);
        ((EditText) d.findViewById(R.id.userID)).setText("reader");
        ((EditText) d.findViewById(R.id.password)).setText("wrong");
        d.findViewById(R.id.loginButton).performClick();

        final TextView message = (TextView) d.findViewById(R.id.loginMessage);
        // The login button becomes visible again once the request has finished, so runUntil waits
        // for that.
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return d.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("There is problem with your credentials.", message.getText().toString());
    }

    @Test
    public void aSavedSignInThatTheServiceDoesNotAnswerStaysSignedOut() throws Exception {
        // The key is the feed URL resolved against auth/signin with "?%s" appended, which is the
        // form the saved token and active flag are stored under.
        String signIn = new URL(content.feedURL(), "auth/signin") + "?%s";
        new UserDefaults().setObject("saved-token", "PugpigAuthorisation Token " + signIn);
        new UserDefaults().setBool(true, "PugpigAuthorisation Active " + signIn);
        // The server is stopped so that renewing the saved sign-in gets no answer.
        content.stop();
        // The next start builds the sign-in from the saved providers and keys; renewing them gets no answer.
        PPPurchasesManager.sharedManager().setup();
        // The sleep gives the background renewal time to fail before the looper runs its
        // callbacks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // The user stays a non-subscriber, and the sign-in rows are shown again.
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        assertEquals(View.VISIBLE, open(0).findViewById(R.id.userIDRow).getVisibility());
    }

    @Test
    public void purchasesOfferTheStoreSubscriptionWhileUnpaid() {
        Activity d = open(1);
        d.findViewById(R.id.purchaseButton).performClick();
        // Idling for a second lets the store offer reach the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The first dialog item is the feed's store subscription.
        assertEquals("Monthly subscription", dialog.getItems()[0].toString());
    }
}
