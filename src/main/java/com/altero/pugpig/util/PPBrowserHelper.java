/*
 * Routes a URL to a handler by scheme. Mailto links open an email chooser and tel links open the
 * dialer, both using the raw URL string. Other supported schemes load in an in-app browser when
 * the static flag is false. Everything else goes to the application's external opener, which shows
 * an alert if it fails.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.BrowserViewController;

import java.net.URL;

public class PPBrowserHelper {
	public static boolean	linksOpenInExternalBrowser	= true;
	
	public static boolean openURL(final URL url) {
		Context		appContext	= Application.topViewController().getContext();
		String		strUrl		= url.toExternalForm();
		Uri			uri			= Uri.parse(strUrl);
		// The authorised form is computed up front and is final so the anonymous runnable can
		// capture it. Only the browser and external branches use it.
		final URL	authURL		= ((AppDelegate)Application.delegate()).authorisedURLfromURL(url);

		if (uri.getScheme().equals("mailto")) {
			MailTo mt = MailTo.parse(strUrl);
			
			Intent sendTo = new Intent(Intent.ACTION_SEND);
			sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			// A missing body or subject becomes an empty string, so the extras are never null.
			sendTo.putExtra(Intent.EXTRA_TEXT, (mt.getBody() == null) ? "" : mt.getBody());
			sendTo.putExtra(Intent.EXTRA_SUBJECT, (mt.getSubject() == null) ? "" : mt.getSubject());
            sendTo.setType("message/rfc822");
			appContext.startActivity(Intent.createChooser(sendTo, "Send a Message:"));
        }
        else if (uri.getScheme().equals("tel")) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(strUrl));
            appContext.startActivity(Intent.createChooser(callIntent, "Call number:"));
        }
        else if (!linksOpenInExternalBrowser && BrowserViewController.isSupportedScheme(url.getProtocol())) {
			ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
			// Loading is deferred to a callback registered on the launcher before it is presented.
			launcher.onLoad(new RunnableWith<BrowserViewController>() {
				public void run(BrowserViewController vc) {
					vc.loadURL(authURL);
				}
			});
			
			Application.topViewController().presentViewController(launcher);
		}
		else {
			// The alert appears only when the application reports that it could not open the URL.
			if (!Application.openURL(authURL)) {
				String title = PPStringUtils.getLocalizedString("pugpig_title_open_external_file", "Warning");
				String message = PPStringUtils.getLocalizedString("pugpig_message_open_external_file", "Please note to view this edition you will need a third party PDF reader installed on your device.");
				AlertView alert = new AlertView(title, message, null, "OK", (String)null);
				alert.show();
			}
		}

		// The result is true whichever branch ran and whether or not opening succeeded.
		return true;
	}
}
