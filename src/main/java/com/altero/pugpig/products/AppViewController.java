package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;

/**
 * Launch-only screen: routes the intent URI, then closes itself.
 */
public class AppViewController extends StandardViewController {

	@Override
	public void init() {
		AppDelegate appDelegate = (AppDelegate) Application.delegate();

		// let the delegate handle the launch URI as a deep link, otherwise show the splash screen
		Uri uri = getIntent() != null && getIntent().getData() != null ? getIntent().getData() : null;

		// A null URI is passed when the activity was not opened with data.
		if (!appDelegate.handleDeepLink(uri)) {
			appDelegate.showSplashScreen();
		}

		// Finished straight away so this screen stays out of the back stack.
		finish();
	}
}
