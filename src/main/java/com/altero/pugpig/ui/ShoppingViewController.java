package com.altero.pugpig.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view controller for shopping pages
 */
public class ShoppingViewController extends StandardViewController {

    /**
     * A reference to the loaded products.json for the current shopping page
     */
    private JSONObject products;

    /**
     * The document this shopping page belongs to
     */
    private Document sourceDocument;

    /**
     * The URL of the products.json
     */
    private URL productsURL;

    /**
     * The launch URL passed to the shopping page
     */
    private URL launchURL;

    /**
     * A reference to the current theme
     */
    private final PPTheme theme = PPTheme.currentTheme();

    /**
     * A reference to the WebView
     */
    private android.webkit.WebView webView;

    /**
     * Cache of the theme JSON passed to the WebView
     */
    private static String cachedThemeJSON = null;

    /**
     * Used to keep track of whether we're currently refreshing products
     */
    private static boolean isRefreshingProducts = false;

    /**
     * Creates a new shopping page view controller for the specified document using the specified
     * products and launch URLs.
     * @param sourceDocument the document that contains the shopping page (e.g. magazine issue)
     * @param productsURL the URL the get the products for this document
     * @param launchURL the launch URL passed to the shopping page
     */
    public void initWithURL(Document sourceDocument, URL productsURL, URL launchURL) {
        this.sourceDocument = sourceDocument;
        this.productsURL = normalizeFileURL(productsURL);
        this.launchURL = launchURL;

        // Products are parsed on a pool thread, so products stays null until that finishes;
        // shareProduct and buyProduct do nothing while it is null.
        new loadProductsJSONTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void viewDidLoad() {
        // Call super
        super.viewDidLoad();

        // Create web view
        webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view().addView(webView);

        // Configure the web view, then load the URL
        configureWebView();

        String html = StringUtils.stringWithContentsOfURL(URLUtils.URLWithString("file:///android_asset/shopping/index.html"));
        if (html != null) {
            // Set background colour
            String backgroundColour = "#4a6eb4";
            Object colorEntry = theme.entryForKey("Document.Products.BackgroundColor");
            // Falls back to the default colour when the theme entry is missing or not a string.
            // The same string is substituted into the template below.
            if (colorEntry != null && String.class.isAssignableFrom(colorEntry.getClass())) {
                backgroundColour = (String)colorEntry;
            }

            int webViewColour = PPColorUtils.colorFromString(backgroundColour);
            // If the string does not parse as a colour, the WebView keeps its existing background,
            // but the string still goes into the template.
            if (webViewColour != PPColorUtils.NO_COLOR) {
                webView.setBackgroundColor(webViewColour);
            }

            // Set template values
            html = html.replace("$THEME$", shoppingThemeJSON());
            // initWithURL must have run with non-null URLs before the view loads, since toString()
            // is called on both.
            html = html.replace("$PRODUCTSURL$", productsURL.toString());
            // The HTML is loaded with the asset page as its base URL, so relative references in
            // index.html resolve inside the shopping asset folder.
            html = html.replace("$LAUNCHURL$", launchURL.toString()).replace("$DOCUMENT_PRODUCTS_BACKGROUND_COLOR$", backgroundColour);

            // Load HTML
            webView.loadDataWithBaseURL("file:///android_asset/shopping/index.html", html, null, null, null);
        }
    }

    //region Analytics

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Track analytics
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        // Track analytics
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    //endregion

    //region Helpers

    /**
     * Enables WebView debugging (KitKat or higher + debug build) and navigation interception
     */
    private void configureWebView() {
        // First check whether we're debuggable on KitKat or higher and if so, enable WebView debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = getContext();
            if (context != null) {
                context = context.getApplicationContext();
                if (context != null) {
                    int flags = context.getApplicationInfo().flags;
                    if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        // This is a static WebView setting, so it applies to every WebView in the
                        // process. It is enabled only for debuggable builds.
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            }
        }

        // Allow access to local file:// URLs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Add the delegate
        webView.setWebViewClient(new ShoppingWebViewClient());
    }

    /**
     * Returns the theme values as JSON object entries that replace the $THEME$ placeholder
     * of the shopping page
     */
    private String shoppingThemeJSON() {
        // Static, so it is built once from the theme current on the first call and then shared by
        // every instance; later theme changes are not picked up.
        if (cachedThemeJSON == null) {
            StringBuilder result = new StringBuilder();

            addColorToThemeJSON(result, "Document.Products.Title.TextColor");
            addFontToThemeJSON(result, "Document.Products.Title");

            addColorToThemeJSON(result, "Document.Products.Subtitle.TextColor");
            addFontToThemeJSON(result, "Document.Products.Subtitle");

            addColorToThemeJSON(result, "Document.Products.Price.TextColor");
            addFontToThemeJSON(result, "Document.Products.Price");

            addColorToThemeJSON(result, "Document.Products.Description.TextColor");
            addFontToThemeJSON(result, "Document.Products.Description");

            addColorToThemeJSON(result, "Document.Products.BackgroundColor");
            addColorToThemeJSON(result, "Document.Products.InformationBackgroundColor");

            addColorToThemeJSON(result, "Document.Products.Toolbar.BackgroundColor");
            addColorToThemeJSON(result, "Document.Products.Toolbar.TintColor");

            addColorToThemeJSON(result, "Document.Products.NavigationTintColor");
            addColorToThemeJSON(result, "Document.Products.NavigationBackgroundColor");

            addColorToThemeJSON(result, "Document.Products.IconColor");
            addColorToThemeJSON(result, "Document.Products.IconBackgroundColor");

            addColorToThemeJSON(result, "Document.Products.Gallery.BackgroundColor");
            addColorToThemeJSON(result, "Document.Products.Gallery.SelectedColor");
            addColorToThemeJSON(result, "Document.Products.BorderColor");
            // addColorToThemeJSON copies any string entry unchanged, so it also carries the
            // non-colour BorderWidth value.
            addColorToThemeJSON(result, "Document.Products.BorderWidth");

            addColorToThemeJSON(result, "Document.Products.Overlay.TextColor");
            addFontToThemeJSON(result, "Document.Products.Overlay");

            addAssetToThemeJSON(result, "Document.Products.Icon.Close");
            addAssetToThemeJSON(result, "Document.Products.Icon.Forward");
            addAssetToThemeJSON(result, "Document.Products.Icon.Back");
            addAssetToThemeJSON(result, "Document.Products.Icon.Share");
            addAssetToThemeJSON(result, "Document.Products.Icon.Wishlist");
            addAssetToThemeJSON(result, "Document.Products.Icon.Buy");
            addAssetToThemeJSON(result, "Document.Products.Icon.Gallery");
            addAssetToThemeJSON(result, "Document.Products.Icon.Delete");

            // Wishlist is disabled
            result.append("'Document_Products_IconDisplay_Wishlist': 'none',");

            cachedThemeJSON = result.toString();
        }

        return cachedThemeJSON;
    }

    /**
     * Adds a color for the specified theme value to the specified JSON string builder
     * @param json the JSON string builder
     * @param key the theme key
     */
    private void addColorToThemeJSON(StringBuilder json, String key) {
        Object entry = theme.entryForKey(key);
        if (entry != null && String.class.isAssignableFrom(entry.getClass())) {
            // Each entry is written as 'Key_With_Underscores' : 'value', with a trailing comma, so
            // the result is a run of entries pasted inside an object literal. For example,
            // Document.Products.Price.TextColor = "#fff" gives 'Document_Products_Price_TextColor'
            // : '#fff', .
            json.append('\'');
            json.append(key.replace('.', '_'));
            json.append("' : '");
            json.append((String)entry);
            json.append("', ");
        }
    }

    /**
     * Adds a font for the specified theme value to the specified JSON string builder
     * @param json the JSON string builder
     * @param key the theme key
     */
    private void addFontToThemeJSON(StringBuilder json, String key) {
        // The size is written only when a string font name exists. For example, key
        // Document.Products.Title yields 'Document_Products_Title' for the font and
        // 'Document_Products_Title_FontSize' for the size.
        Object fontEntry = theme.entryForKey(key + ".Font");
        if (fontEntry != null && String.class.isAssignableFrom(fontEntry.getClass())) {
            json.append('\'');
            json.append(key.replace('.', '_'));
            json.append("' : '");
            json.append((String)fontEntry);
            json.append("' ,");

            Object sizeEntry = theme.entryForKey(key + ".FontSize");
            if (sizeEntry != null && String.class.isAssignableFrom(sizeEntry.getClass())) {
                json.append('\'');
                json.append((key + ".FontSize").replace('.', '_'));
                json.append("' : '");
                json.append((String)sizeEntry);
                json.append("', ");
            }
        }
    }

    /**
     * Adds an asset for the specified theme value to the specified JSON string builder
     * @param json the JSON string builder
     * @param key the theme key
     */
    private void addAssetToThemeJSON(StringBuilder json, String key) {
        // Theme key with dots replaced by underscores
        String replacedKey = key.replace('.', '_');

        // Android res locator
        String idName = replacedKey.toLowerCase(Locale.US);
        // Android resource names are lower case, and Locale.US keeps the lower-casing independent
        // of the device locale. For example, Document.Products.Icon.Close looks up drawable
        // document_products_icon_close. getIdentifier returns 0 when there is no such drawable,
        // and then the icon is left out.
        int imageResId = getResources().getIdentifier(idName, "drawable", getPackageName());
        if (imageResId != 0) {
            json.append('\'');
            json.append(replacedKey.replace("_Icon_", "_IconFile_"));
            json.append("' : '");
            json.append("file:///android_res/drawable/");
            json.append(idName);
            json.append(".png");
            json.append("', ");
        }
    }

    /**
     * Normalises file URLs so single slash URLs and three-slash URLs for files are handled
     * (Android uses one slash)
     * @param fileUrl the URL to normalise
     * @return the normalised file URL
     */
    private URL normalizeFileURL(URL fileUrl) {
        return fileUrl != null && fileUrl.getProtocol().equals("file") ? URLUtils.URLWithString("file://" + fileUrl.getFile()) : fileUrl;
    }

    /**
     * Shares the product with the specified product identifier
     * @param product the product identifier of the product to share
     * @param variant the product variant
     */
    private void shareProduct(String product, String variant) {
        if (products != null && product != null) {
            try {
                ShareManager sharing = new ShareManager("Share via");
                // The products entry must be a JSON object. A missing product ID throws
                // JSONException, which is logged, and nothing is shared. The base URL given is the
                // folder of the document's locally cached source file.
                ShoppingSharing shoppingSharing = new ShoppingSharing((JSONObject)products.get(product), variant, URLUtils.URLByDeletingLastPathComponent(URLUtils.fileURLWithPath(sourceDocument.cache().filePathForURL(sourceDocument.sourceURL()))));
                shoppingSharing.setTitleFormat(PPStringUtils.getLocalizedString("pugpig_sharing_shopping_titleformat", ""));
                shoppingSharing.setTextFormat(PPStringUtils.getLocalizedString("pugpig_sharing_shopping_textformat", ""));
                sharing.addSharingService(shoppingSharing);
                sharing.share();

                // Report analytics
                PPAnalyticsManager.sharedInstance().trackProductShared(product);
            } catch (JSONException e) {
                Helper.Log("Could not get product details for %s", product);
            }
        }
    }

    /**
     * Opens the URL for the specified product
     * @param productID the product identifier of the product to buy
     */
    private void buyProduct(String productID) {
        if (products != null && productID != null) {
            try {
                // A missing product or a missing "link" throws JSONException, which is logged. A
                // link that does not parse as a URL opens nothing.
                JSONObject result = products.getJSONObject(productID);
                if (result != null) {
                    // Check URL exists
                    URL productURL = URLUtils.URLWithString(result.getString("link"));
                    if (productURL != null) {
                        PPBrowserHelper.openURL(productURL);
                    }
                }
            } catch (JSONException e) {
                Helper.Log("Could not get product link for %s", productID);
            }
        }
    }

    /**
     * Returns the product URL for the specified document
     * @param document the document to obtain the product URL for
     * @return the product URL
     */
    public static URL productURLFromDocument(Document document) {
        URL result = null;

        // Check the first page of the magazine for an entry
        AtomEntry firstEntry = PPDataSourceUtils.entryForPageNumber(document.dataSource(), 0);
        if (firstEntry != null) {
            // See if this has a link with a specific product type and if so, use its URL
            result = firstEntry.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/products']/@href");
        }

        return result;
    }

    /**
     * Refreshes the products JSON for the specified document
     * @param document the document to refresh the products JSON for
     */
    public static void refreshProductsForDocument(Document document) {
        // If we're already refreshing products then just return out
        if (isRefreshingProducts) {
            return;
        }

        // Do we have a file:// URL locally for the products?
        URL productURL = productURLFromDocument(document);
        if (productURL != null && productURL.getProtocol() != null && productURL.getProtocol().equals("file")) {
            // Mark that we're refreshing products currently so that we don't try to start
            // downloading again if we're already downloading
            isRefreshingProducts = true;

            // We're going to kick off a background task to get the refresh URL
            new RefreshProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document, productURL);
        }
    }

    //endregion

    private class ShoppingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Intercept pugpig://shopping URLs
            boolean result = false;
            if (url != null && url.startsWith("pugpig://shopping/")) {
                URL targetURL = URLUtils.URLWithString(url);
                if (targetURL != null) {
                    Dictionary params = URLUtils.URLQueryParameters(targetURL);
                    if (targetURL.getFile().startsWith("/close")) {
                        dismissViewController();
                    } else if (targetURL.getFile().startsWith("/share")) {
                        shareProduct((String) params.objectForKey("productID"), (String)params.objectForKey("variant"));
                    } else if (targetURL.getFile().startsWith("/buy")) {
                        buyProduct((String) params.objectForKey("productID"));
                    } else if (targetURL.getFile().startsWith("/analytics/screenview")) {
                        String screenName = (String)params.objectForKey("screenName");
                        if (screenName != null) {
                            PPAnalyticsManager.sharedInstance().setScreen(screenName, sourceDocument);
                        }
                    } else if (targetURL.getFile().startsWith("/analytics/event")) {
                        String eventAction = (String)params.objectForKey("eventAction");
                        String eventCategory = (String)params.objectForKey("eventCategory");
                        // Events lacking an action or a category are dropped. The label list holds
                        // at most one entry and is empty when no label is given.
                        if (eventAction != null && eventCategory != null) {
                            String eventLabel = (String)params.objectForKey("eventLabel");
                            ArrayList<String> eventLabels = new ArrayList<String>();
                            if (eventLabel != null) {
                                eventLabels.add(eventLabel);
                            }

                            PPAnalyticsManager.sharedInstance().trackCurrentScreenEvent(eventAction, eventCategory, eventLabels);
                        }
                    }
                }

                // We've intercepted the URL
                result = true;
            }

            return result;
        }
    }

    private class loadProductsJSONTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Load JSON
                String productsJSON = StringUtils.stringWithContentsOfURL(productsURL);
                if (productsJSON != null) {
                    // If the products URL cannot be read, products stays null.
                    products = new JSONObject(productsJSON);
                }
            } catch (JSONException e) {
                // Invalid JSON leaves products null, so share and buy requests are ignored.
                Helper.Log("Products JSON invalid for document %s", sourceDocument.uuid());
            }

            return null;
        }
    }

    private static class RefreshProductTask extends AsyncTask<Object, Void, Void> {
        /**
         * Downloads the products JSON if it's stale
         * @param params 0 - Document, 1 - URL of products.json
         * @return unused
         */
        @Override
        protected Void doInBackground(Object... params) {
            // The order must match the executeOnExecutor arguments in refreshProductsForDocument:
            // Document first, then URL.
            Document document = (Document) params[0];
            URL productURL = (URL) params[1];
            try {
                // Load JSON
                String productsJSON = StringUtils.stringWithContentsOfURL(productURL);
                if (productsJSON != null) {
                    final JSONObject products = new JSONObject(productsJSON);

                    // Check for a refresh URL
                    JSONObject refreshURLDetails = products.getJSONObject("RefreshURL");
                    String refreshURLString = refreshURLDetails.getString("refreshlink");
                    URL refreshURL = URLUtils.URLWithString(refreshURLString);
                    // Downloads when cache age is not in use, or when the document cache reports
                    // the refresh URL as stale. Otherwise the flag is cleared without downloading.
                    if (refreshURL != null && (!DocumentManager.useCacheAge() || document.cache().isURLStale(refreshURL))) {
                        document.cache().downloadURL(refreshURL, new RunnableWith<Boolean>() {
                            @Override
                            public void run(Boolean ok) {
                                Helper.Log("Products %srefreshed", ok ? "" : "failed to ");

                                // Set refresh flag back to false so that we can attempt refreshing
                                // at a later point
                                isRefreshingProducts = false;
                            }
                        });
                    } else {
                        // Set flag to false as no refresh is needed
                        isRefreshingProducts = false;
                    }
                } else {
                    // Set flag to false as we don't have a products JSON
                    isRefreshingProducts = false;
                }
            } catch (JSONException e) {
                Helper.Log("Products JSON invalid for document %s", document.uuid());

                // Set flag to false so that refreshing can be attempted again
                isRefreshingProducts = false;
            }

            return null;
        }
    }

}
