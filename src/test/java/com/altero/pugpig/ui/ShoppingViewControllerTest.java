/*
 * Opens an issue in the reader through a launch intent in the app's scheme, follows the page's
 * product-list command to a shopping screen, and checks the screen's themed page and its buy,
 * share and close links. Products come from a JSON file written to a temporary folder. Theme
 * entries are put into the current theme's private dictionary by reflection before the screen is
 * built, and they are taken out once the page's HTML has been captured. follow passes each link to
 * the web view's client and settles the driver, so the resulting screen or intent is in place
 * before the asserts.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The shopping page that a reader page's products link opens, and its Buy, Share and Close links. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingViewControllerTest {
    private final ReaderContent content = new ReaderContent();
    private final AppDriver driver = new AppDriver();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        content.stop();
    }

    /** Hands the link to the web view's client, as the web view does when the link is followed. */
    private void follow(android.webkit.WebView webView, String link) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The assertion checks that the client claimed the link instead of letting the web view
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        driver.settle();
    }

    @Test
    public void buyOpensTheProductsLinkShareSendsItAndCloseLeavesTheShoppingPage() throws Exception {
        content.start("sample.issue1");
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", false).commit();
        File products = folder.newFile("products.json");
        // A single product keyed mug, holding the title, price and link that the later asserts
        // look for.
        Files.write(products.toPath(), "{\"mug\": {\"title\": \"Sample mug\", \"price\": \"£8\", \"link\": \"http://shop.example.com/mug\"}}".getBytes("UTF-8"));
        // A theme that gives the product titles a font and a size.
        Field entries = PPTheme.class.getDeclaredField("themeDict");
        entries.setAccessible(true);
        // The entries are written into the live theme dictionary and removed again once the page
        // has been captured.
        Dictionary theme = (Dictionary) entries.get(PPTheme.currentTheme());
        theme.setObject("Georgia", "Document.Products.Title.Font");
        theme.setObject("18", "Document.Products.Title.FontSize");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        DocumentViewController reader = (DocumentViewController) driver.launch(launch.setData(Uri.parse("pugpig://content?editionID=sample.issue1")));

        // The file URI of the products JSON goes in the command's url parameter.
        follow(reader.pageControl().webView(), "pugpig://browseProductList?url=" + products.toURI());
        assertTrue(driver.top() instanceof ShoppingViewController);
        android.webkit.WebView shopping = (android.webkit.WebView) ((ViewGroup) driver.top().findViewById(android.R.id.content)).getChildAt(0);
        // The shopping page is loaded as data with a base URL; its HTML is kept here before the
        // theme entries are removed.
        String page = shadowOf(shopping).getLastLoadDataWithBaseURL().data;
        theme.removeObjectForKey("Document.Products.Title.Font");
        theme.removeObjectForKey("Document.Products.Title.FontSize");
        // In the page, dots become underscores. The Font entry appears under its key without the
        // last part, while the FontSize entry keeps it.
        assertTrue(page.contains("'Document_Products_Title' : 'Georgia'"));
        assertTrue(page.contains("'Document_Products_Title_FontSize' : '18'"));

        follow(shopping, "pugpig://shopping/buy?productID=mug");
        // handedOut collects the intents the app passes out; the last one is the browser intent
        // from the buy link.
        Intent browser = driver.handedOut.get(driver.handedOut.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example.com/mug", browser.getDataString());

        follow(shopping, "pugpig://shopping/share?productID=mug");
        Intent chooser = driver.handedOut.get(driver.handedOut.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser as EXTRA_INTENT and carries the product title
        // as its subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sample mug", share.getStringExtra(Intent.EXTRA_SUBJECT));

        follow(shopping, "pugpig://shopping/close");
        // Close returns to the reader that opened the shopping page.
        assertTrue(driver.top() instanceof DocumentViewController);
    }
}
