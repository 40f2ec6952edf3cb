/*
 * Loads a property list from the app's assets into a Dictionary and turns its keys into typed
 * settings, with defaults for anything absent. sharedConfig lazily builds a single instance from
 * "Config", and setSharedConfig can replace it. Most feature switches sit in a nested "Features"
 * dictionary and fall back to false or to a per-feature default. Missing dictionaries and lists
 * come back empty, not null. The class also chooses a pane partitioning class, either from a
 * document's pane_model category or by tallying the pane model of each page in a data source.
 */
package com.altero.pugpig.ui;

import android.util.Log;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Application configuration from PropertyList
 *
 */
public class PPConfig {
	/**
	 * Set lazily by sharedConfig or replaced through setSharedConfig.
	 */
	private static PPConfig PPSharedConfig = null; 
	/**
	 * Null means not read yet; once filled by showDebugLog it keeps its value even if the shared
	 * config is later replaced.
	 */
	private static Boolean _showDebugLog = null;
	
	/**
	 * Never null after initWithListNamed: a list that yields null becomes an empty Dictionary, so
	 * every accessor returns its default.
	 */
	private Dictionary _configDict;
	
	private PPConfig init() {
		return initWithListNamed("Config");
	}

	public PPConfig initWithListNamed(String name) {
		URL url = URLUtils.URLWithString("file:///android_asset/" + name + ".plist");
		_configDict = (Dictionary)PropertyList.withContentsOfURL(url);
		if (_configDict == null)
			_configDict = new Dictionary();
		return this;
	}

	
	/**
	 * The first call loads "Config" and later calls return the same instance until setSharedConfig
	 * replaces it.
	 */
	public static PPConfig sharedConfig() {
		if (PPSharedConfig == null)
			setSharedConfig(new PPConfig().init());
		return PPSharedConfig;
	}
	
	public static void setSharedConfig(PPConfig config) {
		PPSharedConfig = config;
	}
	
	/**
	 * An empty list when "OPDS Feeds" is absent.
	 */
	public ArrayList endpoints() {
		return arrayForKey("OPDS Feeds");
	}
	
	public ArrayList authProviders() {
		return arrayForKey("Authorisation");
	}
	
	public Dictionary userDetails() {
		return dictionaryForKey("Capture User Details");
	}
	
	@SuppressWarnings("unused")
	private String urbanAirshipKey() {
		return stringForKey("Urban Airship Key");
	}
	
	@SuppressWarnings("unused")
	private String urbanAirshipSecret() {
		return stringForKey("Urban Airship Secret");
	}
	
	private String googleAnalyticsTrackingID() {
		String trackingID = stringForKey("Google Analytics Tracking ID");
		// An empty ID is treated the same as a missing one.
		if (trackingID == null || trackingID.equals("")) {
			trackingID = null;
		}
		return trackingID;
	}
	
	/**
	 * Pull out any analytics providers from the property list,
	 * falling back to a root level Google Analytics tracking ID
	 */
	public Dictionary analyticsDictionary() {
		Dictionary analytics = dictionaryForKey("Analytics");
		
		// dictionaryForKey already turns a missing key into an empty dictionary, so the emptiness
		// test is what triggers the root-level fallback.
		if (analytics == null || analytics.map().isEmpty()) {
			analytics = new Dictionary();
			
			String trackingID = googleAnalyticsTrackingID();
			if (trackingID != null && !trackingID.equals("")) {
				Log.w("WARNING", "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary");
				Dictionary google = new Dictionary();
				google.setObject(trackingID, "Google Analytics Tracking ID");
				
				// Nests the ID under "KGGoogleAnalytics"; with no root-level ID the returned
				// dictionary stays empty.
				analytics.setObject(google, "KGGoogleAnalytics");
			}
		}
		
		return analytics;
	}
	
	public Dictionary pushProviderDictionary() {
		return dictionaryForKey("Push Provider");
	}
	
	public ArrayList<Dictionary> settingsProviders() {
		// Unlike arrayForKey, this returns null when "Settings" is absent.
		return (ArrayList<Dictionary>)_configDict.objectForKey("Settings");
	}
	
	public ArrayList<Dictionary> filterProviders() {
		return (ArrayList<Dictionary>)_configDict.objectForKey("Filters");
	}
	
	public Dictionary tocProviders() {
		return (Dictionary) _configDict.objectForKey("TableOfContentsProviders");
	}
	
	/**
	 * The one-argument castBoolean gives false when the feature is not listed.
	 */
	public boolean enableAnnotations() {
		return castBoolean(featureForKey("Enable Annotations"));
	}
	
	public boolean enableScrapbooking() {
		return castBoolean(featureForKey("Enable Scrapbooking"));
	}
	
	public boolean enableWishlist() {
		return castBoolean(featureForKey("Enable Wishlist"));
	}
	
	public boolean enableTextResize() {
		return castBoolean(featureForKey("Enable Text Resize"));
	}
	
	public boolean enableNightMode() {
		return castBoolean(featureForKey("Enable Night Mode"));
	}
	
	public boolean enableReset() {
		return castBoolean(featureForKey("Enable Reset"));
	}

	public boolean enableSearch() {
		return castBoolean(featureForKey("Enable Search"));
	}

	public boolean enableToolbarMargin() {
		// Constant false; the config is not consulted.
		return false;
	}

	public boolean enableBackgroundDownloads() {
		return castBoolean(featureForKey("Enable Background Downloads"));
	}
	
	public boolean enableSandboxReset() {
		// This feature defaults to true when not listed.
		return castBoolean(featureForKey("Enable Sandbox Reset"), true);
	}
	
	public boolean enableDocPicker() {
		// Controlled by the "Enable Storefront" feature and on by default.
		return castBoolean(featureForKey("Enable Storefront"), true);
	}
	
	public boolean enableProgressiveDownload() {
		return castBoolean(featureForKey("Enable Progressive Download"), false);
	}
	
	public boolean enableAnalyticsOptOut() {
		return castBoolean(featureForKey("Enable Analytics Optout"), true);
	}
	
	public boolean enableCanZoomPages() {
		return castBoolean(featureForKey("Enable Zoomed Pages"), true);
	}
	
	public boolean enableAutoOpenToC() {
		return castBoolean(featureForKey("Enable Auto Open TOC"), false);
	}
	
	public boolean enablePullToRefresh() {
		return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
	}
	
	public boolean enableAutoDocumentOpen() {
		return castBoolean(featureForKey("Enable Auto Open Document"), false);
	}
	
	public boolean enableLatestNews() {
		return castBoolean(featureForKey("Enable Latest News"));
	}

	public boolean openLinksInExternalBrowser() {
		return castBoolean(featureForKey("Open External Links In Browser"), true);
	}

	public boolean hidePoweredByPugpig() {
		// Read from the root of the list, not from "Features", and false when absent.
		return booleanForKey("Hide Powered By Pugpig");
	}

	
	public PPToolbarVisibility toolbarVisibility() {
		// Auto unless the feature holds a number, used as the enum ordinal, or a recognised string
		// compared in upper case, e.g. "alwAys" gives Always; an unrecognised string leaves Auto.
		PPToolbarVisibility visibility = PPToolbarVisibility.Auto;

		Object mode = featureForKey("Toolbar Visibility");
		if (mode != null) {			
			if (Number.class.isAssignableFrom(mode.getClass())) {
				visibility = PPToolbarVisibility.values()[((Integer)mode).intValue()];
			} else if (String.class.isAssignableFrom(mode.getClass())) {
				if (((String)mode).toUpperCase(Locale.getDefault()).equals("AUTO")) {
					visibility = PPToolbarVisibility.Auto;
				} else if (((String)mode).toUpperCase(Locale.getDefault()).equals("AUTOTOP")) {
					visibility = PPToolbarVisibility.AutoTop;
				} else if (((String)mode).toUpperCase(Locale.getDefault()).equals("ALWAYS")) {
					visibility = PPToolbarVisibility.Always;
				}			
			}
		}
		return visibility;
	}
	
	/**
	 * Timeout after which the app returns to the front page
	 * @return
	 * The configured number of seconds, or 0 when not set
	 */
	public int returnToFrontPageTimeoutInSeconds() {
		// Read from "Features", with a missing key giving 0.
		Object timeout = featureForKey("Return to front page timeout");
		if (timeout != null) {
			return ((Integer)timeout).intValue();
		} else {
			return 0;
		}
	}
	
	/**
	 * Compared in upper case with the US locale, so "vertical" gives
	 * VerticalVariablePanePartitioning; a missing or unknown category gives
	 * SinglePanePartitioning.
	 */
	public Class paneManagerClassForDocument(Document document) {
    	Class paneClass = SinglePanePartitioning.class;
    	
    	String model = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
		if (model != null) {
    		model = model.toUpperCase(Locale.US);
    		
    		if (model.equals("HORIZONTAL")) {
    			paneClass = VariablePanePartitioning.class;
    		} else if (model.equals("VERTICAL")) {
    			paneClass = VerticalVariablePanePartitioning.class;
    		}
		}
    	
		return paneClass;
	}

	public Class paneManagerForDatasource(DocumentExtendedDataSource dataSource) {
		return paneManagerForModel(paneModelForDataSource(dataSource));
	}
	
	/**
	 * Scrolling, and any model not matched here, maps to SinglePanePartitioning.
	 */
	private Class paneManagerForModel(PPPaneModel model) {
		Class paneClass = SinglePanePartitioning.class;
    	
    	if (model == PPPaneModel.Horizontal) {
			paneClass = VariablePanePartitioning.class;
		} else if (model == PPPaneModel.Vertical) {
			paneClass = VerticalVariablePanePartitioning.class;
		}
    	
    	return paneClass;
	}
	
	/**
	 * Tallies each page's model: Vertical wins only with strictly more pages than Horizontal, so 3
	 * vertical and 3 horizontal give Horizontal; no counted pages, or a null data source, give
	 * Scrolling.
	 */
	private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource dataSource) {
    	if (dataSource != null) {
    		int horizontal = 0;
    		int vertical = 0;
    		
    		for (int i=0; i<dataSource.numberOfPages(); i++) {
    			PPPaneModel model = paneModelForPage(i, dataSource);
    			
    			if (model == PPPaneModel.Horizontal)
    				horizontal++;
    			else if (model == PPPaneModel.Vertical)
    				vertical++;
    		}
    		
    		if (vertical > horizontal)
    			return PPPaneModel.Vertical;
    		
    		else if (horizontal > 0)
    			return PPPaneModel.Horizontal;
    	}
		
    	return PPPaneModel.Scrolling;
	}
	
	private PPPaneModel paneModelForPage(int page, DocumentExtendedDataSource dataSource) {
		PPPaneModel model = PPPaneModel.Scrolling;
		
		if (dataSource != null) {
			ArrayList props = dataSource.propertiesForPageNumber(page, "http://schema.pugpig.com/pane_model");
			// Only the first property of the page is considered
			if (props != null && props.size() > 0) {
				Object profile = props.get(0);
				if (profile != null) {
					if (Number.class.isAssignableFrom(profile.getClass())) {
						// A numeric property is used as the PPPaneModel ordinal.
						model = PPPaneModel.values()[((Integer)profile).intValue()];
					} else if (String.class.isAssignableFrom(profile.getClass())) {
						if (((String)profile).toUpperCase(Locale.US).equals("HORIZONTAL"))
							model = PPPaneModel.Horizontal;
						else if (((String)profile).toUpperCase(Locale.US).equals("VERTICAL"))
							model = PPPaneModel.Vertical;
					}
				}
			}
		}
		return model;
	}
	
	public static String versionString() {
    	// Keeps the text before the first " (", so a name of the form "X (Y)" yields "X".
    	return versionName().split(" \\(")[0];
    }
    
    public static String versionName() {
    	return "1.6.0 (a0d9e43)";
    }

	
    
	/**
	 * A null dictionary yields null instead of throwing.
	 */
	private Object objectForKey(Dictionary dictionary, String key) {
		return (dictionary == null) ? null : dictionary.objectForKey(key);
	}
	
	private String castString(Object value) {
		return (value == null) ? null : (String)value;
	}

	private boolean castBoolean(Object value) {
		return castBoolean(value, false);
	}

	private boolean castBoolean(Object value, boolean defaultIfNotSpecified) {
		// A present value must be a Boolean; only an absent one takes the default.
		return (value != null) ? ((Boolean)value).booleanValue() : defaultIfNotSpecified;
	}
	
	private Dictionary castDictionary(Object value) {
		// A missing value becomes a new empty Dictionary, so callers can chain objectForKey
		// without a null check.
		return (value == null) ? new Dictionary() : (Dictionary)value;
	}

	public String stringForKey(String key) {
		return castString(objectForKey(_configDict, key));
	}

	/**
	 * Returns the boolean value for a key in the root scope (false if doesn't exist)
	 *
	 * @param key Top level key
	 * @return Boolean value (false is doesn't exist or is false)
	 */
	private boolean booleanForKey(String key) {
		return castBoolean(objectForKey(_configDict, key));
	}

	public Dictionary dictionaryForKey(String key) {
		return castDictionary(objectForKey(_configDict, key));
	}
	
	private String stringFromDictionaryForKey(String dictionaryKey, String valueKey) {
		Dictionary paramsDict = dictionaryForKey(dictionaryKey);
		
		Object object = paramsDict.objectForKey(valueKey);
		
		// An empty string is returned as null, like a missing key.
		return ((object == null) || (((String)object).length() == 0)) ? null : (String)object;
		
	}
	
	private Object featureForKey(String key) {
		// A missing "Features" dictionary becomes empty, so every feature then reads as null and
		// takes its default.
		return castDictionary(_configDict.objectForKey("Features")).objectForKey(key);
	}
	
	public ArrayList arrayForKey(String key) {
		Object value = _configDict.objectForKey(key);
		// A missing key gives a new empty list.
		return (value == null) ? new ArrayList() : (ArrayList)value;
	}

	public static boolean showDebugLog() {
		// Read once from the shared config; the log line is written only on that first read, when
		// the flag is on.
		if (_showDebugLog == null) {
			_showDebugLog = PPConfig.sharedConfig().booleanForKey("Show Debug Log");
			if (_showDebugLog)
				Helper.Log("Debug logging turned on");
		}
		
		return _showDebugLog;
	}
}
