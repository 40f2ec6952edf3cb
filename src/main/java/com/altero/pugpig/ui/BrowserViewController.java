package com.altero.pugpig.ui;

import android.webkit.WebViewClient;

import com.altero.pugpig.app.StandardViewController;

import java.net.URL;
import java.util.Locale;

/**
 * The in-app browser: a full-screen web view that keeps the links followed in it; back goes back
 * through its history before closing it.
 */
public class BrowserViewController extends StandardViewController {
	private WebView webView;

	public static boolean isSupportedScheme(String scheme) {
		if (scheme == null)
			return false;
		// Locale.US keeps "FILE" from lower-casing to a dotless-i word under a Turkish locale.
		String s = scheme.toLowerCase(Locale.US);
		return s.equals("http") || s.equals("https") || s.equals("file");
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
	}

	/**
	 * Only after viewDidLoad has created the web view.
	 */
	public void loadURL(URL url) {
		webView.loadUrl(url.toExternalForm());
	}

	@Override
	public void onBackPressed() {
		// Null until viewDidLoad, so back simply closes until then.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			dismissViewController();
	}
}
