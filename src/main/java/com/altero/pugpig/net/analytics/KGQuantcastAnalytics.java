/*
 * Reports screen views to Quantcast by collecting labels while a view is shown and flushing them
 * when the view goes away. init reads the API key from options, and trackViewWillAppear starts a
 * Quantcast activity with that key. Screen, page, app-name, version and context changes append to
 * the shared labels list, which trackViewWillDisappear passes to activityStop and then empties.
 * Enabling maps onto Quantcast's opt-out setting instead of a local flag.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.quantcast.measurement.service.QCNetworkMeasurement;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.ArrayList;

public class KGQuantcastAnalytics extends KGAnalyticsContext 
{
	String apiKey;
	
	/**
	 * Fills between a view appearing and disappearing. Duplicates are kept, and only
	 * trackViewWillDisappear clears the list.
	 */
	ArrayList<String> labels;
	
	static final String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
	static final String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
	static final String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnetivity";
    static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";

    {
    	// Runs for every instance before any constructor body, so labels is already set when the
    	// overrides run.
    	labels = new ArrayList<String>();
    }
    
	@Override
	public Object init(Dictionary options)
	{
		super.init();

		// options must be non-null. A missing "API Key" entry leaves apiKey null, and the key is
		// read only when an activity starts, so init must come before trackViewWillAppear.
		apiKey = (String)options.objectForKey("API Key");
		                      
		QuantcastClient.enableLogging(true);

		return this;
	}
		
	@Override
	public void setAppName(String name)
	{
		super.setAppName(name);
		// Dots become underscores, so a.b is added as a_b; name must be non-null.
		labels.add(name.replace(".", "_"));
	}
	
	@Override
	public void setVersion(String version)
	{
		super.setVersion(version);
		// Same replacement, so 1.2.3 is added as 1_2_3.
		labels.add(version.replace(".", "_"));
	}
	
	@Override
	public void setCustomUserProperties(Dictionary customProperties)
	{
		super.setCustomUserProperties(customProperties);
		// Each context-changing call re-reads all four context keys, so repeated calls append the
		// same values again.
		syncContext();
	}
	
	@Override
	public void setFeedName(String name)
	{
		super.setFeedName(name);
		syncContext();
	}
	
	@Override
	public void trackSubscriptionPurchase(String product, String currency, double price, String transactionId, String store)
	{
		super.trackSubscriptionPurchase(product, currency, price, transactionId, store);
		syncContext();
	}
	
	@Override
	public void trackSingleIssuePurchase(String product, String currency, double price, String transactionId, String store)
	{
		super.trackSingleIssuePurchase(product, currency, price, transactionId, store);
		syncContext();
	}
	
    @Override
    public void trackLogin() 
    {
        super.trackLogin();
        syncContext();
    }

    @Override
    public void trackViewWillAppear(ViewController viewController)
    {
        super.trackViewWillAppear(viewController);

        // Starts the measurement activity with the key captured in init; every other argument is
        // fixed.
        QCNetworkMeasurement.activityStart(
            Application.context(), 
            apiKey, 
            "p--pdFEUp0Ff0WK", 
            null,
            null, 
            null,
            false
        );
    }
    
	@Override
	public void trackViewWillDisappear(ViewController viewController)
	{
		super.trackViewWillDisappear(viewController);

        // The same label array is passed as both arguments to activityStop. The list is then
        // emptied so the next view starts fresh.
        String[] array = labels.toArray(new String[labels.size()]);
		QCNetworkMeasurement.activityStop(array, array);
		
		labels.clear();
	}

    @Override
    public void syncContext() 
    {
    	// Each of the four context entries that is present is cast to String and appended with
    	// dots replaced; absent entries are skipped.
    	if (context().objectForKey(KGAnalyticsContextFeed) != null)
    	{
    		labels.add(((String)context().objectForKey(KGAnalyticsContextFeed)).replace(".", "_"));
    	}
    	
    	if (context().objectForKey(KGAnalyticsContextOrientation) != null)
    	{
    		labels.add(((String)context().objectForKey(KGAnalyticsContextOrientation)).replace(".", "_"));
    	}
    	
    	if (context().objectForKey(KGAnalyticsContextConnectivity) != null)
    	{
    		labels.add(((String)context().objectForKey(KGAnalyticsContextConnectivity)).replace(".", "_"));
    	}
    	
    	if (context().objectForKey(KGAnalyticsContextSubscriberStatus) != null)
    	{
    		labels.add(((String)context().objectForKey(KGAnalyticsContextSubscriberStatus)).replace(".", "_"));
    	}
        
    }
        
    @Override
    public void setScreen(String screenName)
    {
    	// Stored as given, with no dot replacement, unlike the document-based overload.
    	this.labels.add(screenName);
    }

    @Override
    public void setScreen(String screenName, Document doc) 
    {
    	if (doc != null)
    	{
    		// A screen /Library with document uuid x.y becomes /Library.x_y; a null document
    		// leaves the name unchanged.
    		screenName += String.format(".%s", doc.uuid().replace(".",  "_"));
    	}
    	
    	this.labels.add(screenName);
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) 
    {
    	this.labels.add(screenName);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl docControl, Document doc)
    {
    	// The label is /Edition/PageView, then .uuid if a document is given, then .pageID, for
    	// example /Edition/PageView.x_y.<page id>. Only the uuid has its dots replaced.
    	StringBuilder screenName = new StringBuilder("/Edition/PageView");
    	if (doc != null)
    	{
    		screenName.append(String.format(".%s", doc.uuid().replace(".",  "_")));
    	}
    	String pageID = uniqueNameForPage(docControl);
    	screenName.append(String.format(".%s", pageID));
    	
    	this.labels.add(screenName.toString());
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
    	// Enabling or disabling is passed to Quantcast as its opt-out setting. No local flag is
    	// kept, so isEnabled reports that setting.
    	QuantcastClient.setOptOut(Application.context(), !enabled);
    }
    
    @Override
    public boolean isEnabled()
    {
    	// Reads the opt-out state back from Quantcast on each call, so it reflects changes made
    	// through setEnabled.
    	return !QuantcastClient.isOptedOut(Application.context());
    }
    
}
