/*
 * Checks that PPBrowserHelper.openURL chooses where to open a link from its static
 * linksOpenInExternalBrowser flag. With the flag off, it starts BrowserViewController, whose
 * WebView then loads the URL. With the flag on, it sends an ACTION_VIEW intent carrying the same
 * URL.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.ui.BrowserViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PPBrowserHelperTest {
    /**
     * Puts the static flag back to true after every test, because the flag outlives the test and
     * would change how later tests open links.
     */
    @After
    public void restoreDefault() {
        PPBrowserHelper.linksOpenInExternalBrowser = true;
    }

    @Test
    public void opensTheInAppBrowserWhenExternalLinksAreOffAndTheSystemBrowserWhenOn() {
        StandardViewController top = Robolectric.setupActivity(StandardViewController.class);
        URL url = URLUtils.URLWithString("http://127.0.0.1:8642/page.html");

        PPBrowserHelper.linksOpenInExternalBrowser = false;
        PPBrowserHelper.openURL(url);
        Intent launched = shadowOf(top).getNextStartedActivity();
        assertEquals(BrowserViewController.class.getName(), launched.getComponent().getClassName());
        // Setting up the browser from the recorded intent runs its creation, so the next assertion
        // checks that the URL carried by the intent reached its WebView.
        BrowserViewController browser = Robolectric.buildActivity(BrowserViewController.class, launched).setup().get();
        assertEquals(url.toString(), shadowOf((android.webkit.WebView)browser.view()).getLastLoadedUrl());

        PPBrowserHelper.linksOpenInExternalBrowser = true;
        PPBrowserHelper.openURL(url);
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(url.toString(), external.getDataString());
    }
}
