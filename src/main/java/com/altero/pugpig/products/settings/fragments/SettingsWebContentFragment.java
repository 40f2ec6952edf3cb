/*
 * Shows one bundled HTML settings page in a WebView, choosing settings_N.html from the asset
 * folder by the number parsed from mItemId after its first 20 characters. The page is read into a
 * string, and a style block with the theme's background, text and link colours is spliced in
 * before its closing head tag. The result is loaded with the file URL as its base. Link taps are
 * handed to PPBrowserHelper, and the WebView is blanked, detached and destroyed when the
 * fragment's view is torn down.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsWebContentFragment extends BaseFragment
{
    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container)
	{
		// mItemId must be longer than 20 characters, with only digits after that point, or
		// substring or valueOf throws; a tail of 3 loads settings_3.html.
		int index = Integer.valueOf(mItemId.substring(20));
        ViewGroup rootView =  (ViewGroup) inflater.inflate(R.layout.settings_webcontent, container, false);
        loadWebView(rootView, PPStringUtils.machineFormat("file:///android_asset/settings_%d.html", index));
        return rootView;
	}

    /**
     * Kept in a field so cleanUpWebView can release this same WebView when the view is destroyed.
     */
    private WebView webView;

    private void loadWebView(View rootView, String string) {
        webView = (WebView)rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // Returning openURL's result lets PPBrowserHelper decide whether the WebView skips
                // the load; a malformed URL returns false, so the WebView loads it itself.
                boolean res = false;
                try {
                    res = PPBrowserHelper.openURL(new URL(urlString));
                }
                catch (MalformedURLException e) {
                    Helper.Log("ERROR! Invalid URL - %s", urlString);
                }
                return res;
            }
        });
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {

            PPTheme theme = PPTheme.currentTheme(); // For night mode/theme...

            // Relative links and assets in the page resolve against this base URL.
            URL baseURL = new URL(string);

            String baseURLString;

            if (baseURL.getProtocol().equals("file") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Get rid of the double "/" in file urls
                baseURLString = "file:/" + baseURL.getFile();
            }
            else {
                baseURLString = baseURL.toString();
            }

            // The page text is fetched here, instead of loading the URL directly, so the style can
            // be inserted before display.
            StringBuilder html = StringUtils.mutableStringWithContentsOfURL(baseURL);
            String mimetype = null; // Default - "text/html"
            String encoding = null;

            if (html != null) {

                // Only the first closing head tag, in any letter case, receives the style; a page
                // without one is shown unstyled.
                Matcher endHeadMatch = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE).matcher(html);
                if (endHeadMatch.find()) {
                    // Colours are masked to their low 24 bits to drop alpha, so 0xFF336699 prints
                    // as 336699 in the six-digit hex.
                    html.insert(endHeadMatch.start(),
                            PPStringUtils.machineFormat("<style>"
                                    + " body { background: #%06X; color: #%06X; }"
                                    + " a { color: #%06X; }"
                                    + " </style>",
                                    theme.settingsBackgroundColor() & 0x00FFFFFF,
                                    theme.settingsTextColor() & 0x00FFFFFF,
                                    theme.settingsLinkTextColor() & 0x00FFFFFF));
                }

            }
            else {
                // A missing file yields a white box naming the path instead of an empty page.
                html = new StringBuilder(PPStringUtils.machineFormat("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>",
                        string));
            }

            webView.loadDataWithBaseURL(baseURLString, html.toString(), mimetype, encoding, null);

        } catch (MalformedURLException e) {
            Helper.Log("ERROR: Settings url malformed: %s", string);
        }    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanUpWebView();
    }

    private void cleanUpWebView() {
        if (webView != null) {
            // Loading about:blank first replaces the page before the view is detached and
            // destroyed.
            webView.loadUrl("about:blank");
            ((ViewGroup)webView.getParent()).removeAllViews();
            webView.destroy();
            // Clearing the field makes any later call a no-op.
            webView = null;
        }
    }

}
