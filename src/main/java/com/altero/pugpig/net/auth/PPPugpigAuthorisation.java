/*
 * Adds a server sign-out step to the inherited token authorisation. On logout it first sends the
 * current active token to a configured sign-out endpoint, then runs the inherited logout. A static
 * factory sets up the inherited endpoints and the sign-out endpoint in one call. The remaining
 * fields are plain settable configuration.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.net.URLEncoder;

public class PPPugpigAuthorisation extends PugpigAuthorisation {

	public String signOutEndpoint;
		
	public String providerName;
	public String userIDParameter;
	public String passwordParameter;
	public String parameterFormatting;

	/**
	 * Passes the four inherited endpoints and the POST flag to the instance initWithEndpoints,
	 * then stores the sign-out endpoint, which that method does not take.
	 */
	public static PPPugpigAuthorisation initWithEndpoints(String signInEndpoint, String renewTokenEndpoint, String verificationEndpoint, String publicCredentialsEndpoint, String signOutEndpoint, boolean shouldUsePostParameter) {
		PPPugpigAuthorisation auth = new PPPugpigAuthorisation();
		auth.initWithEndpoints(signInEndpoint, renewTokenEndpoint, verificationEndpoint, publicCredentialsEndpoint, shouldUsePostParameter);
		auth.setSignOutEndpoint(signOutEndpoint);
		return auth;
	}
	
	public String activeToken() {
		return activeToken;
	}
	
	@Override
	public void logout() {
		signOutOfServer();
		super.logout();
	}

	/**
	 * Does nothing when the endpoint or the token is null or empty. The completion handler is
	 * empty, so the server's reply and any error are ignored. An exception while building the URL
	 * or request is caught and dropped.
	 */
	private void signOutOfServer() {
	    try {
	        if (signOutEndpoint == null || signOutEndpoint.equals("") || this.activeToken == null || this.activeToken.equals(""))
	            return;

	        // The token is URL-encoded as UTF-8 before being put into the endpoint, so a token "a
	        // b" is sent as "a+b".
	        String urlString = PPStringUtils.machineFormat(signOutEndpoint, URLEncoder.encode(this.activeToken, "UTF-8"));
	        URL url = URLUtils.URLWithString(urlString);

	        URLRequest request = new URLRequest(url, false, 30.0f);

	        AsynchronousDownloader downloader = new AsynchronousDownloader();
	        downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
	            @Override
	            public void run(URLResponse urlResponse, byte[] data, Exception error) {
	            } });
	    } catch (Exception ex) {

	    }
	}

	void setSignOutEndpoint(String newSignOutEndpoint) {
        this.signOutEndpoint = newSignOutEndpoint;
	}

	String signOutEndpoint() {
	    return this.signOutEndpoint;
	}

	void setProviderName(String newProviderName) {
	    this.providerName = newProviderName;
	}

	void setUserIDParameter(String newUserIDParameter) {
	    this.userIDParameter = newUserIDParameter;
	}

	void setPasswordParameter(String newPasswordParameter) {
	    this.passwordParameter = newPasswordParameter;
	}

	void setParameterFormatting(String newParameterFormatting) {
	   this.parameterFormatting = newParameterFormatting;
	}
}
