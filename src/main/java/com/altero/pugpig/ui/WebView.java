package com.altero.pugpig.ui;

import android.content.Context;

/**
 * The app's web view.
 */
public class WebView extends android.webkit.WebView {

	/**
	 * There is only the context constructor, so this view is built in code, not inflated from
	 * layout XML.
	 */
	public WebView(Context context) {
		super(context);
	}
}
