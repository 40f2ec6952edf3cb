/*
 * Wraps each analytics callback of the base context with a console log. Most overrides first check
 * the local enabled flag, then forward the call to the superclass, then write a readable line
 * through Helper.Log. The setScreen overloads dump the base's context dictionary after forwarding.
 * Custom events are assembled from an event name, an optional subevent and a comma-joined
 * parameter list. A few methods break the pattern: trackUpdateAction forwards before the check,
 * and the three user-data-capture methods forward and log with no check at all.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;

public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics 
{	
	/**
	 * Gate for nearly all forwarding and logging below. It starts true, so a new instance logs
	 * until setEnabled(false) is called. isEnabled is overridden to return this field, so every
	 * this.isEnabled() check in this class reads only this flag.
	 */
	private boolean _enabled = true;
	
	@Override
	public Object init()
	{
		// Logs once at start-up, then returns whatever the base init returns.
		Helper.Log("Log analytics running");
		return super.init();
	}
	
	@Override
	public void setAppName(String name) 
	{
		if (this.isEnabled())
		{
			// Forwarding comes before the log in each gated method, so while disabled neither the
			// base nor the console sees the call.
			super.setAppName(name);
			
			Helper.Log("APP NAME: %s", name);
		}
		
	}
	
	@Override
	public void setCustomUserProperties(Dictionary properties)
	{
		if (this.isEnabled())
		{
			super.setCustomUserProperties(properties);
			
			Helper.Log("CUSTOM USER PROPERTIES:\n%s", properties);
		}
	}
	
	@Override
	public void setCustomScreenProperties(Dictionary properties)
	{
		if (this.isEnabled())
		{
			super.setCustomScreenProperties(properties);
			
			Helper.Log("CUSTOM SCREEN PROPERTIES:\n%s", properties);
		}
	}
	
	@Override
	public void trackSingleIssuePurchase(String product, String currency, double price, String transactionId, String store)
	{
		if (this.isEnabled())
		{
			super.trackSingleIssuePurchase(product, currency, price, transactionId, store);
			
			// Arguments follow the placeholders in order: product, price, currency, transaction
			// id, store. This differs from the parameter order, where currency comes before price.
			Helper.Log("PURCHASE:\n%s\n PRICE:\n%s\n CURRENCY:\n%s\n TRANSACTION_ID:\n%s\n STORE:\n%s\n", 
					product, price, currency, transactionId, store);
		}
	}
	
	@Override
	public void trackSubscriptionPurchase(String product, String currency, double price, String transactionId, String store)
	{
		if (this.isEnabled())
		{
			super.trackSubscriptionPurchase(product, currency, price, transactionId, store);
			
			// Same PURCHASE layout as single-issue purchases, so the two kinds look identical in
			// this log.
			Helper.Log("PURCHASE:\n%s\n PRICE:\n%s\n CURRENCY:\n%s\n TRANSACTION_ID:\n%s\n STORE:\n%s\n", 
					product, price, currency, transactionId, store);
		}
	}
	
	@Override
	public void setFeedName(String name) 
	{
		if (this.isEnabled())
		{
			super.setFeedName(name);	
			
			Helper.Log("EVENT: OPDS Name: %s", name);
		}
	}
		
	@Override
	public void setScreen(String screenName)
	{
		if (this.isEnabled())
		{
			super.setScreen(screenName);
			
			// The context is read only after the super call, so the dump shows whatever the base
			// holds once it has handled this screen.
			Dictionary context = context();
			String message = "";
			
			// Builds one key:value line per entry. For example, a context holding Feed→News and
			// Orientation→Portrait yields two newline-terminated lines. An empty context leaves
			// the message empty, so only the screen name is logged.
			for (Object key : context.allKeys())
			{
				// Looks values up by key.toString(), so each key must be usable as a string with
				// objectForKey.
				message = message + key.toString() + ":" + context.objectForKey(key.toString()) + "\n";
			}
				
			Helper.Log("SCREEN: %s\n%s", screenName, message);
		}
	}
	
	@Override
	public void setScreen(String screenName, Document doc)
	{
		if (this.isEnabled())
		{
			// The document goes only to the base; the log shows the screen name and the context
			// dump, as in the one-argument overload.
			super.setScreen(screenName, doc);
			
			Dictionary context = context();
			String message = "";
			
			for (Object key : context.allKeys())
			{
				message = message + key.toString() + ":" + context.objectForKey(key.toString()) + "\n";
			}
			
			Helper.Log("SCREEN: %s\n%s", screenName, message);
		}
	}
	
	@Override
	public void setScreen(String screenName, Scrapbook scrapbook)
	{
		if (this.isEnabled())
		{
			// The scrapbook goes only to the base; the log line is built the same way as in the
			// other overloads.
			super.setScreen(screenName, scrapbook);
			
			Dictionary context = context();
			String message = "";
						
			for (Object key : context.allKeys())
			{
				message = message + key.toString() + ":" + context.objectForKey(key.toString()) + "\n";
			}
				
			Helper.Log("SCREEN: %s\n%s", screenName, message);
		}
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl docControl)
	{
		if (this.isEnabled())
		{
			// Delegates to the two-argument overload with a null document, which checks the flag
			// again and does the forwarding and logging. The base one-argument version is never
			// called from here.
			setPageViewInPageControl(docControl, (Document) null);
		}
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl docControl, Document doc)
	{
		if (this.isEnabled())
		{
			super.setPageViewInPageControl(docControl, doc);
		
			// Unlike setScreen, the context object is passed straight to %s rather than formatted
			// key by key. The screen name comes from the base's screenNameForPage for this control
			// and document.
			Helper.Log("SCREEN: %s\n%s", screenNameForPage(docControl, doc), context());
		}
	}
	
	@Override
	public void trackArchive(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackArchive(doc);
			
			// doc must be non-null because name() is called on it after the super call; the same
			// holds for every Document-taking tracker below.
			Helper.Log("EVENT: Archive: %s", doc.name());
		}
	}
	
	@Override
	public void trackDownloadAction(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackDownloadAction(doc);
			
			Helper.Log("EVENT: Download Pressed: %s", doc.name());
		}
		
	}
	
	@Override
	public void trackUpdateAction(Document doc)
	{
		// Forwarded before the flag check, so the base sees update actions even while this logger
		// is disabled; only the log line is gated.
		super.trackUpdateAction(doc);
		if (this.isEnabled())
		{
			Helper.Log("EVENT: Update Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackDocumentOpen(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackDocumentOpen(doc);
			
			Helper.Log("EVENT: Edition Opened: %s", doc.name());
		}
	}
	
	@Override
	public void trackPreviewAction(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackPreviewAction(doc);
			
			Helper.Log("EVENT: Preview Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackPreviewOpen(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackPreviewOpen(doc);
			
			Helper.Log("EVENT: Preview Opened: %s", doc.name());
		}
	}
	
	@Override
	public void trackBuyAction(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackBuyAction(doc);
			
			Helper.Log("EVENT: Buy Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackRefreshAction(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackRefreshAction(doc);
			
			Helper.Log("EVENT: Refresh Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackSubscriptionAction()
	{
		if (this.isEnabled())
		{
			super.trackSubscriptionAction();	
		
			Helper.Log("EVENT: Subscription Pressed");
		}
	}
	
	@Override
	public void trackSubscriptionChosen(String productIdentifier)
	{
		if (this.isEnabled())
		{
			super.trackSubscriptionChosen(productIdentifier);	
		
			Helper.Log("EVENT: Subscription Chosen: %s", productIdentifier);
		}
	}
	
	@Override
	public void trackExternalLinkOpened(String urlString)
	{
		if (this.isEnabled())
		{
			super.trackExternalLinkOpened(urlString);
			
			Helper.Log("EVENT: External Link Opened: %s", urlString);	
		}
		
	}
	
	@Override
	public void trackFullScreenImage(String imageURLString)
	{
		if (this.isEnabled())
		{
			super.trackFullScreenImage(imageURLString);
			
			Helper.Log("EVENT: Full Screen Image: %s", imageURLString);			
		}
		
	}
	
	@Override
	public void trackTableOfContentsHidden(boolean hidden)
	{
		if (this.isEnabled())
		{
			super.trackTableOfContentsHidden(hidden);
			
			// The boolean is shown as HIDDEN or SHOWN rather than true or false.
			Helper.Log("EVENT: Table of Contents %s", (hidden? "HIDDEN":"SHOWN"));
		}
	}

	@Override
	public void trackTableOfContentsItemClicked()
	{
		if (this.isEnabled())
		{
			super.trackTableOfContentsItemClicked();

			Helper.Log("EVENT: Table Of Contents Item Clicked");
		}
	}
	
	@Override
	public void trackNavigatorHidden(boolean hidden)
	{
		if (this.isEnabled())
		{
			super.trackNavigatorHidden(hidden);
			
			Helper.Log("EVENT: Navigator %s", hidden? "HIDDEN":"SHOWN");
		}
	}

	@Override
	public void trackNavigatorItemClicked()
	{
		if (this.isEnabled())
		{
			super.trackNavigatorItemClicked();	
			Helper.Log("EVENT: Navigator Item Clicked");
		}
	}
	
	@Override
	public void trackShareOpened()
	{
		if (this.isEnabled())
		{
			super.trackShareOpened();		
			Helper.Log("EVENT: Shared Opened");
		}
	}
	
	@Override
	public void trackAddToScrapbook(Scrapbook scrapbook)
	{
		if (this.isEnabled())
		{
			super.trackAddToScrapbook(scrapbook);	
			Helper.Log("EVENT: Add to Scrapbook");
		}
	}

	@Override
	public void trackRemoveFromScrapbook(Scrapbook scrapbook)
	{
		if (this.isEnabled())
		{
			super.trackRemoveFromScrapbook(scrapbook);
			Helper.Log("EVENT: Remove from Scrapbook");
		}
	}
	
	@Override
	public void trackCustomHTMLInteraction(String interactionName)
	{
		if (this.isEnabled())
		{
			super.trackCustomHTMLInteraction(interactionName);
			Helper.Log("EVENT: CustomHTMLInteraction - %s", interactionName);
		}

	}
	
	@Override
	public void trackFilterClicked(String filterName)
	{
		if (this.isEnabled())
		{
			super.trackFilterClicked(filterName);
			Helper.Log("EVENT: Filter clicked - %s", filterName);
		}
	}
	
	@Override
	public void trackTextResize(String textSize)
	{
		if (this.isEnabled())
		{
			super.trackTextResize(textSize);
			Helper.Log("EVENT: Text Resize: %s", textSize);
		}
	}
	
	@Override
	public void trackLogin()
	{
		if (this.isEnabled())
		{
			super.trackLogin();
			Helper.Log("EVENT: Login");
		}
	}
	
	@Override
	public void trackLoginFailedWithError(AuthError error)
	{
		if (this.isEnabled())
		{
			super.trackLoginFailedWithError(error);
			Helper.Log("EVENT: Login Failed");
		}
	}
	
	@Override
	public void trackLogout()
	{
		if (this.isEnabled())
		{
			super.trackLogout();
			Helper.Log("EVENT: Logout");
		}
	}
	
	@Override
	public void trackBackgroundPushReceived()
	{
		if (this.isEnabled())
		{
			super.trackBackgroundPushReceived();
			Helper.Log("EVENT: Background Push Received");
		}
	}
	
	@Override
	public void trackOPDSFeedChecked(String urlString)
	{
		if (this.isEnabled())
		{
			super.trackOPDSFeedChecked(urlString);
			Helper.Log("EVENT: OPDS Feed Checked: %s",urlString);
		}
	}

	@Override
	public void trackDownloadStart(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackDownloadStart(doc);
			Helper.Log("EVENT: Download Start: %s", doc.name());
		}		
	}
	
	@Override
	public void trackDownloadEnd(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackDownloadEnd(doc);
			Helper.Log("EVENT: Download End: %s", doc.name());
		}	
	}
	
	@Override
	public void trackDownloadFailed(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackDownloadFailed(doc);
			Helper.Log("EVENT: Download failed: %s", doc.name());
		}
	}
	
	@Override
	public void trackAutoDownloadStart(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackAutoDownloadStart(doc);
			Helper.Log("EVENT: Background Download Start: %s", doc.name());
		}		
	}
	
	@Override
	public void trackAutoDownloadEnd(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackAutoDownloadEnd(doc);
			Helper.Log("EVENT: Background Download End: %s", doc.name());
		}
	}
	
	@Override
	public void trackAutoDownloadFailed(Document doc)
	{
		if (this.isEnabled())
		{
			super.trackAutoDownloadFailed(doc);
			Helper.Log("EVENT: Background Download failed: %s", doc.name());
		}
	}
	
	@Override
	public void trackShare(PagedDocControl docControl, String activity, boolean completed)
	{
		if (this.isEnabled())
		{
			super.trackShare(docControl, activity, completed);
			// completed is shown as YES or NO, and docControl goes only to the base.
			Helper.Log("EVENT: Share via: %s Succeeded: %s", activity, completed?"YES":"NO");			
		}		
	}
	
	@Override
	public void trackSearchOpened()
	{
		if (this.isEnabled())
		{
			super.trackSearchOpened();
			Helper.Log("EVENT: Search Opened");
		}
		
	}
	
	@Override
	public void trackSearchPerformed(SearchControl searchControl)
	{
		if (this.isEnabled())
		{
			super.trackSearchPerformed(searchControl);
			// Logs the control's current search term, so searchControl must be non-null.
			Helper.Log("EVENT: Search Performed: %s", searchControl.searchTerm());
		}
	}
	
	@Override
	public void trackSoundPlayerOpened()
	{
		if (this.isEnabled())
		{
			super.trackSoundPlayerOpened();	
			Helper.Log("EVENT: Sound Player Opened");
		}
	}
	
	@Override
	public void trackSoundStarted(String name)
	{
		if (this.isEnabled())
		{
			super.trackSoundStarted(name);	
			Helper.Log("EVENT: Sound Started - %s", name);
		}
	}
	
	@Override
	public void trackSoundStopped(String name)
	{
		if (this.isEnabled())
		{
			super.trackSoundStopped(name);	
			Helper.Log("EVENT: Sound Stopped - %s", name);
		}
	}
	
	@Override
	public void trackPromoClicked(String name)
	{
		if (this.isEnabled())
		{
			super.trackPromoClicked(name);
			Helper.Log("EVENT: Promo Clicked - %s", name);
		}
	}
	
	@Override
	public void trackProductShared(String name)
	{
		if (this.isEnabled())
		{
			super.trackProductShared(name);
			Helper.Log("EVENT: Product Shared - %s", name);
		}
	}
	
	@Override
	public void trackProductShopped(String name)
	{
		if (this.isEnabled())
		{
			super.trackProductShopped(name);
			Helper.Log("EVENT: Product Shopped - %s", name);
		}
	}
	
	@Override
	public void trackProductTapped(String name)
	{
		if (this.isEnabled())
		{
			super.trackProductTapped(name);
			Helper.Log("EVENT: Product Tapped - %s", name);
		}
	}
	
	@Override
	public void trackWishlistAdd(String name)
	{
		if (this.isEnabled())
		{
			super.trackWishlistAdd(name);
			Helper.Log("EVENT: Wishlist Add - %s", name);
		}
	}
	
	@Override
	public void trackWishlistRemove(String name)
	{
		if (this.isEnabled())
		{
			super.trackWishlistRemove(name);
			Helper.Log("EVENT: Wishlist Remove - %s", name);
		}
	}
	
	@Override
	public void trackWishlistClear(String name)
	{
		if (this.isEnabled())
		{
			super.trackWishlistClear(name);
			Helper.Log("EVENT: Wishlist Clear - %s", name);
		}
	}
	
	@Override
	public void trackWishlistShare(String name)
	{
		if (this.isEnabled())
		{
			super.trackWishlistShare(name);
			Helper.Log("EVENT: Wishlist Share - %s", name);
		}
	}
	
	@Override
	public void trackUserDataCapture()
	{
		// No flag check here: user-data-capture events are forwarded and logged even while
		// disabled.
		super.trackUserDataCapture();
		Helper.Log("EVENT: UserDataCapture");
	}
	
	@Override
	public void trackUserDataCaptureSkipped()
	{
		super.trackUserDataCaptureSkipped();
		Helper.Log("EVENT: UserDataCaptureSkipped");
	}
	
	@Override
	public void trackUserDataCaptureFailedWithError(Exception e)
	{
		// Same ungated behaviour as the two methods above; e must be non-null because toString()
		// is called on it.
		super.trackUserDataCaptureFailedWithError(e);
		Helper.Log("EVENT: UserDataCaptureFailed - %s", e.toString());
	}
	
	@Override
	public void trackCurrentScreenEvent(String event, String subevent, ArrayList<String> parameters)
	{
		if (this.isEnabled())
		{
			super.trackCurrentScreenEvent(event, subevent, parameters);
	
			// Assembles the line as EVENT: name, then " - subevent", then " - params", then "
			// (custom)". For example, event Tap with subevent Button and parameters [a, b] gives
			// "EVENT: Tap - Button - a, b (custom)". With subevent and parameters both null it
			// gives just "EVENT: Tap (custom)".
			StringBuilder sb = new StringBuilder();
			sb.append("EVENT: ");
			sb.append(event);
			
			if (subevent != null)
			{
				sb.append(" - ");
				sb.append(subevent);
			}
			
			if (parameters != null)
			{
				sb.append(" - ");
				sb.append(parameterString(parameters));
			}
			
			sb.append(" (custom)");
			
			Helper.Log(sb.toString());
		}
		
	}
	
	@Override
	public void trackCurrentScreenEvent(String event, ArrayList<String> parameters)
	{
		if (this.isEnabled())
		{
			super.trackCurrentScreenEvent(event, parameters);
	
			// Picks one of two format strings, so a null list drops the dash separator entirely.
			if (parameters != null)
			{
				Helper.Log("EVENT: %s - %s (custom)", event, parameterString(parameters));
			}
			else
			{
				Helper.Log("EVENT: %s (custom)", event);	
			}
		}
		
	}
	
	@Override
	public void trackBackgroundEvent(String event, ArrayList<String> parameters)
	{
		if (this.isEnabled())
		{
			super.trackBackgroundEvent(event, parameters);
			
			// Routes through this class's own trackCurrentScreenEvent, which also calls
			// super.trackCurrentScreenEvent. One call therefore gives the base both a background
			// event and a current-screen event, and the log line carries the (custom) suffix.
			trackCurrentScreenEvent(event, parameters);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only changes the local flag; nothing is forwarded to the base.
		_enabled = enabled;
		
	}
	
	@Override
	public boolean isEnabled()
	{
		return _enabled;
	}
	
	@Override
	public void trackApplicationWillEnterForeground()
	{
		if (this.isEnabled())
		{
			super.trackApplicationWillEnterForeground();
			// These two lifecycle hooks log "EVENT -" plus the method name instead of the "EVENT:"
			// label style used elsewhere.
			Helper.Log("EVENT - trackApplicationWillEnterForeground");
		}
	};
	
	@Override
	public void trackApplicationDidEnterBackground()
	{
		if (this.isEnabled())
		{
			super.trackApplicationDidEnterBackground();
			Helper.Log("EVENT - trackApplicationDidEnterBackground");
		}
	};
	
	// Utility methods
	
	private String parameterString(ArrayList<String> parameters)
	{
		// Returns null for a null or empty list, so callers test the list itself before using the
		// result. Otherwise it joins the items with ", ", so [x, y, z] becomes "x, y, z". A
		// separator is added only once text has accumulated, so [ "", a ] yields "a".
		String params = null;
		
		if (parameters != null && parameters.size() > 0)
		{
			params = "";
			for (String param:parameters)
			{
				if (!params.equals(""))
				{
					params += ", ";
				}
				params += param;
			}
		}
		
		return params;
	}
	
	
	
}
