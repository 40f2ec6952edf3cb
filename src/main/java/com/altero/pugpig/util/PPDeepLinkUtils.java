package com.altero.pugpig.util;

import android.net.Uri;

public class PPDeepLinkUtils {

	public static final String  DOWNLOAD         		= "download";
	public static final String  CONTENT          		= "content";
	public static final String  LOGIN            		= "login";
	public static final String  SETTINGS         		= "settings";
	public static final String  SUBSCRIBE        		= "subscribe";
	
	public static final String  EDITION_ID_PARAM		= "editionID";
	public static final String  PAGE_URL_PARAM   		= "pageURL";
	public static final String	PUSH_TRIGGER_FLAG		= "triggered_by_push";
	
	public static Uri deepLinkReceivedUri(String deepLink) {
		
		Uri result = null;
		
		if (deepLink != null) {
			// A "?" is added when the link has no query, so the check below sees "download?" even
			// then. The flag follows the "?" directly, or an "&" after the link's own parameters.
			deepLink += (deepLink.contains("?") ? "" : "?");
	
			// only download links get a Uri, flagged as triggered by a push
			if (deepLink.contains("://" + DOWNLOAD + "?")) {
				deepLink += (deepLink.endsWith("?") ? "" : "&") + PUSH_TRIGGER_FLAG;
				result = Uri.parse(deepLink);
			}
		}

		return result;
	}
	
	public static Uri deepLinkClickedUri(String deepLink) {
		
		if (deepLink != null) {
			deepLink += deepLink.contains("?") ? "" : "?";
	
			// A clicked download link becomes a content link, so clicking opens content instead of
			// starting a download.
			deepLink = deepLink.replace("://" + DOWNLOAD + "?", "://" + CONTENT + "?");
		}
		
		return (deepLink != null ? Uri.parse(deepLink) : null);
	}
}
