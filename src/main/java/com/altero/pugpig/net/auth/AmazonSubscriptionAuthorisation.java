/*
 * Grants access to content by checking a parent store subscription through a shared manager, and
 * fetches credentials for content from a server endpoint. Credential requests are queued as pairs
 * of product identifier and completion handler and are validated one at a time. The
 * processingRequests flag makes new requests only join the queue while a validation is in flight.
 * Each server reply completes the queued requests that match the head identifier, or every request
 * when the subscription has expired. Processing then restarts on whatever is left, until the queue
 * is empty.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AmazonSubscriptionAuthorisation implements Authorisation {
    /**
     * Flat list alternating product identifier and its AuthCompletionHandler. Pairs are always
     * added and removed together, so even indices hold identifiers and odd indices hold handlers.
     * Index 0 is the request being validated.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList();
    /**
     * True from the moment processing starts until a pass finds the queue empty; it stops a second
     * validation from starting in parallel.
     */
    private boolean processingRequests;
    AmazonManager manager;

    private String endPoint;
    private String parentSubscriptionSku;
    public AmazonSubscriptionAuthorisation(String endPoint, String parentSubscriptionSku) {
        manager = AmazonManager.registerInstance();
        // Turns the endpoint into a four-slot format template. validateAccess fills the slots with
        // user id, product identifier, parent subscription sku and token, in that order.
        this.endPoint = endPoint + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
        this.parentSubscriptionSku = parentSubscriptionSku;
    }

    public String price(String childSubscriptionSku) {
        return manager.price(childSubscriptionSku);
    }

    // Check whether the user is subscribed to the parent
    public boolean isSubscribed() {
        return manager.hasPurchased(parentSubscriptionSku);
    }

    // Trigger child subscription (series)
    public void subscribe(String childSubscriptionSku) {
        manager.subscribe(childSubscriptionSku, parentSubscriptionSku);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
      // Any identifier counts as purchased while the parent subscription is held; the identifier
      // itself is never consulted.
      return isSubscribed();
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {
      // Checks run in this order, so a logged-out user gets -1 even when unsubscribed. Both
      // failures call the handler at once without touching the queue.
      if (!manager.isLoggedIn()) {
        authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
      }
      else if (!isSubscribed()) {
        authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-4));
      }
      else {
        pendingCredentialsRequests.add(productIdentifier);
        pendingCredentialsRequests.add(authCompletionHandler);
        // When a validation is already running, the pair just waits; the running reply's handler
        // calls processPendingCredentialRequests and picks it up.
        if (!processingRequests) {
          processPendingCredentialRequests();
        }
      }
    }

    @Override
    public String key() {
        return null;
    }

    /*
     * Credential request processing methods
     */
    private void processPendingCredentialRequests() {
      // An empty queue is the only way the flag is cleared, which ends the chain of asynchronous
      // passes.
      if (pendingCredentialsRequests.size() > 0) {
        processingRequests = true;

        // Only the head identifier is sent to the server; other queued requests for the same
        // identifier are served by the same reply.
        final String productIdentifier = (String) pendingCredentialsRequests.get(0);

        // Check the subscription status
        if(manager.hasPurchased(parentSubscriptionSku)) {
          // Check access with our validator
          validateAccess(productIdentifier);
        }
        else {
          // Not subscribed: fail the pending requests
          sendFailedNotifications(-4, null, true);
          // Posted once, for the head identifier only, after every handler has already been
          // failed.
          NotificationCenter.postNotification("KGAuthChangeNotification", this,
                  AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
          // Runs again on the emptied queue, which clears processingRequests.
          processPendingCredentialRequests();
        }
      }
      else {
        processingRequests = false;
      }
    }

    private void validateAccess(final String productIdentifier)
    {
      // The token belongs to the parent subscription, not to the requested product; each of the
      // four values is URL-encoded before formatting.
      String subscriberToken = manager.tokenForSku(parentSubscriptionSku);
      String url = String.format(endPoint, URLEncoder.encode(manager.activeUserId()), URLEncoder.encode(productIdentifier), URLEncoder.encode(parentSubscriptionSku), URLEncoder.encode(subscriberToken));

      URL serverUrl = URLUtils.URLWithString(url);
      URLRequest request = new URLRequest(serverUrl);

      AsynchronousDownloader downloader = new AsynchronousDownloader();
      downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
        @Override
        public void run(URLResponse response, byte[] rawData, Exception error) {
          boolean success = false;
          // Starts at -2 for a transport failure (no data or an error). It becomes -1 once a body
          // arrives, then -3 or -4 when the status reads PurchaseCancelled or SubscriptionExpired,
          // compared ignoring case.
          int errorCode = -2;
          String errorDescription = null;
          if (rawData != null && error == null) {
            errorCode = -1;
            XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(rawData);
            // check for the existence of errors
            String status = parser.stringFromQuery("/error/@status");
            // A top-level error status wins; the credentials error status is read only when there
            // is none.
            if (status == null)
              status = parser.stringFromQuery("/credentials/error/@status");
            // The message always comes from the credentials error element, whichever status was
            // used.
            errorDescription = parser.stringFromQuery("/credentials/error/@message");
            if (status != null && status.length() > 0) {
              if (status.equalsIgnoreCase("PurchaseCancelled"))
                errorCode = -3;
              else if (status.equalsIgnoreCase("SubscriptionExpired"))
                errorCode = -4;
            }
            String userid = parser.stringFromQuery("/credentials/userid");
            String pwd = parser.stringFromQuery("/credentials/password");
            Dictionary httpHeaders = parser.dictionaryFromQuery("/credentials/header", "@name");
            // Succeeds with either a non-empty user id and password, or at least one header. For
            // example, headers alone succeed, while a user id without a password and no headers
            // fails with the code computed above, -1 if there is no status.
            if (((userid != null && pwd != null && userid.length() > 0 && pwd.length() > 0) || (httpHeaders != null && httpHeaders.count() > 0))) {
              sendSuccessfulNotifications(userid, pwd, httpHeaders);
              success = true;
            }
          }

          // Failure ends this pass too; the call below then starts the next validation, or clears
          // the flag.
          if (!success) {
            sendFailedNotifications(errorCode, errorDescription, false);
            NotificationCenter.postNotification("KGAuthChangeNotification", AmazonSubscriptionAuthorisation.this,
                    AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
          }
          // because it is all asynchronous we must call it here not outside the loop
          processPendingCredentialRequests();
        }
      });
    }

  // For each pending credential request return the same credentials and then delete the request
  private void sendSuccessfulNotifications(String userid, String pwd, Dictionary httpHeaders) {
    // Matches against the head because that is the identifier that was validated.
    if (pendingCredentialsRequests.size() > 0) {
      final String successfulProductIdentifier = (String)pendingCredentialsRequests.get(0);

      int i = 0;
      while (i < pendingCredentialsRequests.size()) {
        String productIdentifier = (String) pendingCredentialsRequests.get(i);

        // Does not advance i after a match, since the two removals shift the next pair into i. For
        // example, [A,h1,B,h2,A,h3] runs h1 and h3 and leaves [B,h2].
        if (productIdentifier.equals(successfulProductIdentifier)) {
          ((AuthCompletionHandler) pendingCredentialsRequests.get(i + 1)).run(productIdentifier, userid, pwd, httpHeaders, null);
          pendingCredentialsRequests.remove(i);
          pendingCredentialsRequests.remove(i);
          continue;
        }
        i += 2;
      }
    }
  }

  // For each pending credential request return the same error and then delete the request
  private void sendFailedNotifications(int errorCode, String errorDescription, boolean supressDisplay) {
    // One AuthError instance is shared by every handler failed in this call.
    AuthError error = new AuthError(errorCode, errorDescription, null, supressDisplay);
    final String failedProductIdentifier = (String) pendingCredentialsRequests.get(0);

    // if the subscription has expired fail all the requests
    int i = 0;
    while (i < pendingCredentialsRequests.size()) {
      String productIdentifier = (String) pendingCredentialsRequests.get(i);

      // -4 fails every queued request whatever its identifier; other codes fail only pairs
      // matching the head. For example, -3 on [A,h1,B,h2] leaves [B,h2].
      if (errorCode == -4 ||
              productIdentifier.equals(failedProductIdentifier)) {
        ((AuthCompletionHandler) pendingCredentialsRequests.get(i + 1)).run(productIdentifier, null, null, null, error);
        pendingCredentialsRequests.remove(i);
        pendingCredentialsRequests.remove(i);
        continue;
      }
      i += 2;
    }
  }

  public Boolean storeIsAvailable() {
    // Returns the manager's static flag, so every instance reports the same availability.
    return AmazonManager.storeIsAvailableFlag;
  }
}
