/*
 * Holds a subscriber's sign-in token, checks the subscription behind it and fetches per-edition
 * credentials with it. initWithEndpoints must run first: it sets the endpoints and restores a
 * saved token, then renews it if it can and verifies it. loginWithSubscriberData sends the
 * subscriber's fields, takes the returned token and verifies it. A verification that finds an
 * active subscription saves the token; an inactive one signs out and removes it. Every request
 * goes through the static load, which fetches on a new thread and delivers the parsed XML on the
 * main queue, so the fields change only in main-queue callbacks. Each change of sign-in state is
 * announced with a KGAuthChangeNotification.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Subscriber sign-in against a publisher's service. Each endpoint is a format string whose %s
 * slots take the URL-encoded values, in order:
 * sign in (the query of the subscriber's fields) answers {@code <token>T</token>} or refuses with
 * {@code <error status="..." message="..."/>};
 * renew token (token) answers a new token the same way;
 * verify subscription (token) answers {@code <subscription state="active|inactive" message="..."
 * global_auth="..."><userinfo name="...">value</userinfo></subscription>};
 * edition credentials (token, product id) answer {@code <credentials><userid/><password/>
 * <header name="...">value</header></credentials>} or {@code <credentials><error status="..."
 * message="..."/></credentials>}.
 * With POST the query of the formatted URL is sent as the request body.
 */
public class PugpigAuthorisation implements Authorisation {

    /**
     * Receives null when the sign-in verified an active subscription, otherwise the error.
     */
    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    /**
     * Null whenever no one is signed in.
     */
    public String activeToken;
    public boolean subscriptionActive;

    /**
     * Also scopes the saved token's defaults key.
     */
    private String signInEndpoint;
    private String verificationEndpoint;
    private String editionCredentialsEndpoint;
    private boolean shouldUsePostParameter;
    private String subscriptionMessage;
    private String globalCredentials;
    /**
     * Values of the subscription's userinfo elements, keyed by each element's name attribute.
     */
    private Dictionary userInfo;

    /** Restores a saved sign-in's token and, if there is one, renews and verifies it again; it counts once verified. */
    public void initWithEndpoints(String signInEndpoint, String renewTokenEndpoint, String verificationEndpoint, String editionCredentialsEndpoint, boolean shouldUsePostParameter) {
        this.signInEndpoint = signInEndpoint;
        this.verificationEndpoint = verificationEndpoint;
        this.editionCredentialsEndpoint = editionCredentialsEndpoint;
        this.shouldUsePostParameter = shouldUsePostParameter;

        UserDefaults defaults = new UserDefaults();
        // The key is the word Token between the class name and the sign-in endpoint, as
        // defaultsKey builds it.
        activeToken = defaults.stringForKey(defaultsKey("Token"));
        if (activeToken != null && renewTokenEndpoint != null) {
            load(PPStringUtils.machineFormat(renewTokenEndpoint, encode(activeToken)), new RunnableWith<XMLDOMParser>() {
                public void run(XMLDOMParser answer) {
                    // Without an answer the sign-in stays unverified; a refusal ends it.
                    if (answer != null) {
                        String token = answer.stringFromQuery("/token");
                        if (token != null && token.length() > 0) {
                            activeToken = token;
                            // Verifying without a completion means a failed request leaves the
                            // restored token in place.
                            verify(null);
                        } else {
                            // A renewal answer without a token is a refusal, so the saved sign-in
                            // is cleared.
                            signedOut();
                        }
                    }
                }
            });
        } else if (activeToken != null) {
            // With no renew endpoint the restored token is verified as it is.
            verify(null);
        }
    }

    public void loginWithSubscriberData(Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completion) {
        // No request is made when offline; the caller gets -9 at once.
        if (!NetworkReachability.isNetworkReachable()) {
            failLogin(new AuthError(-9), completion);
            return;
        }
        // Keys and values must be Strings; e.g. {email: a@b, pin: 12} becomes email=a%40b&pin=12,
        // in the order allKeys returns.
        StringBuilder query = new StringBuilder();
        for (Object key : subscriberData.allKeys()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode((String) key)).append('=').append(encode((String) subscriberData.objectForKey((String) key)));
        }
        // The query fills the sign-in endpoint's single slot, and with POST it is sent as the
        // body.
        load(PPStringUtils.machineFormat(signInEndpoint, query.toString()), new RunnableWith<XMLDOMParser>() {
            public void run(XMLDOMParser answer) {
                String token = answer == null ? null : answer.stringFromQuery("/token");
                if (answer == null) {
                    failLogin(new AuthError(-2), completion);
                } else if (token == null || token.length() == 0) {
                    // A refusal carries the server's error message in the -7 error.
                    failLogin(new AuthError(-7, answer.stringFromQuery("/error/@message"), null, false), completion);
                } else {
                    // The new token stays only in memory until verification finds the subscription
                    // active.
                    activeToken = token;
                    verify(completion);
                }
            }
        });
    }

    /**
     * Posts an error-type change notification before reporting, so listeners hear of the failure
     * too.
     */
    private void failLogin(AuthError error, PugpigAuthorisationLoginCompletionHandler completion) {
        Dictionary info = new Dictionary();
        info.setObject(ChangeType.error, "type");
        NotificationCenter.postNotification("KGAuthChangeNotification", this, info);
        completion.run(error);
    }

    private void verify(final PugpigAuthorisationLoginCompletionHandler completion) {
        load(PPStringUtils.machineFormat(verificationEndpoint, encode(activeToken)), new RunnableWith<XMLDOMParser>() {
            public void run(XMLDOMParser answer) {
                if (answer == null) {
                    // Unverified: a new sign-in is dropped, a restored one keeps its token unverified.
                    if (completion != null) {
                        // A new sign-in that can't be verified is dropped, and the caller gets -2.
                        activeToken = null;
                        failLogin(new AuthError(-2), completion);
                    }
                    return;
                }
                // A missing state attribute counts as inactive; the comparison ignores case.
                subscriptionActive = "active".equalsIgnoreCase(answer.stringFromQuery("/subscription/@state"));
                subscriptionMessage = answer.stringFromQuery("/subscription/@message");
                globalCredentials = answer.stringFromQuery("/subscription/@global_auth");
                userInfo = answer.dictionaryFromQuery("/subscription/userinfo", "@name");
                if (subscriptionActive) {
                    // Only here does a new or renewed token get written to the defaults.
                    save();
                    NotificationCenter.postNotification("KGAuthChangeNotification", PugpigAuthorisation.this, null);
                    if (completion != null) {
                        completion.run(null);
                    }
                } else {
                    // An inactive subscription signs out, which removes the saved token;
                    // subscriptionMessage keeps the server's message for the -4 error.
                    signedOut();
                    if (completion != null) {
                        completion.run(new AuthError(-4, subscriptionMessage, null, false));
                    }
                }
            }
        });
    }

    public void logout() {
        // Only an explicit logout clears the message; signedOut leaves it for the
        // inactive-subscription case.
        subscriptionMessage = null;
        signedOut();
    }

    /**
     * Clears every sign-in field, removes the saved token and announces the change.
     */
    private void signedOut() {
        activeToken = null;
        subscriptionActive = false;
        globalCredentials = null;
        userInfo = null;
        save();
        NotificationCenter.postNotification("KGAuthChangeNotification", this, null);
    }

    private void save() {
        UserDefaults defaults = new UserDefaults();
        if (activeToken != null) {
            defaults.setObject(activeToken, defaultsKey("Token"));
        } else {
            defaults.remove(defaultsKey("Token"));
        }
        defaults.synchronize();
    }

    /**
     * Keys include the sign-in endpoint, so sign-ins to different services keep separate tokens.
     */
    private String defaultsKey(String name) {
        return "PugpigAuthorisation " + name + " " + signInEndpoint;
    }

    public boolean hasPurchasedSubscription() {
        // The token alone is not enough; the last verification must have found the subscription
        // active.
        return activeToken != null && subscriptionActive;
    }

    public CharSequence subscriptionMessage() {
        return subscriptionMessage;
    }

    public String globalCredentials() {
        return globalCredentials;
    }

    public Dictionary userInfo() {
        return userInfo;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // An active subscription covers every product identifier.
        return hasPurchasedSubscription();
    }

    @Override
    public String key() {
        return null;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {
        // Without a token or an edition credentials endpoint the request fails with -1 and nothing
        // is fetched.
        if (activeToken == null || editionCredentialsEndpoint == null) {
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
        } else {
            // The endpoint's slots take the token first, then the product identifier.
            requestCredentials(PPStringUtils.machineFormat(editionCredentialsEndpoint, encode(activeToken), encode(productIdentifier)),
                    shouldUsePostParameter, productIdentifier, authCompletionHandler);
        }
    }

    /**
     * Asks a credentials endpoint (edition credentials, or a store's receipt validator) for the
     * credentials of a product and hands them, or the error, to the completion.
     */
    public static void requestCredentials(String url, boolean post, final String productIdentifier, final AuthCompletionHandler completion) {
        load(url, post, new RunnableWith<XMLDOMParser>() {
            public void run(XMLDOMParser answer) {
                if (answer == null) {
                    completion.run(productIdentifier, null, null, null, new AuthError(-2));
                    return;
                }
                String user = answer.stringFromQuery("/credentials/userid");
                String password = answer.stringFromQuery("/credentials/password");
                Dictionary headers = answer.dictionaryFromQuery("/credentials/header", "@name");
                // Succeeds with a non-empty user id and any password, or with at least one header;
                // e.g. a single header element alone is enough.
                if ((user != null && user.length() > 0 && password != null) || (headers != null && headers.count() > 0)) {
                    completion.run(productIdentifier, user, password, headers, null);
                } else {
                    String status = answer.stringFromQuery("/credentials/error/@status");
                    // SubscriptionExpired maps to -4, PurchaseCancelled to -3, and any other or
                    // missing status to -1.
                    int code = "SubscriptionExpired".equalsIgnoreCase(status) ? -4 : "PurchaseCancelled".equalsIgnoreCase(status) ? -3 : -1;
                    completion.run(productIdentifier, null, null, null, new AuthError(code, answer.stringFromQuery("/credentials/error/@message"), null, false));
                }
            }
        });
    }

    private void load(String url, RunnableWith<XMLDOMParser> completion) {
        // Instance requests follow the configured POST setting; the static form lets store
        // validators choose their own.
        load(url, shouldUsePostParameter, completion);
    }

    /** Fetches the URL off the main thread and hands the parsed answer (null if none) to the completion on the main thread. */
    private static void load(final String url, final boolean post, final RunnableWith<XMLDOMParser> completion) {
        new Thread(new Runnable() {
            public void run() {
                XMLDOMParser answer = null;
                try {
                    int query = url.indexOf('?');
                    // For POST the query is cut off the URL and sent as the body, e.g. a/b?x=1
                    // posts x=1 to a/b.
                    HttpURLConnection connection = (HttpURLConnection) new URL(post && query >= 0 ? url.substring(0, query) : url).openConnection();
                    // Thirty seconds each for connecting and for reading.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    if (post) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(query >= 0 ? url.substring(query + 1).getBytes("UTF-8") : new byte[0]);
                        out.close();
                    }
                    // Status 400 and above reads the error stream, so an XML error document is
                    // still parsed.
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reading stops at end of stream, or at once if there is no stream.
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    answer = (XMLDOMParser) new XMLDOMParser().initWithData(data.toByteArray());
                    // A body without a root element counts as no answer.
                    if (answer.stringFromQuery("/*") == null) {
                        answer = null;
                    }
                } catch (Exception e) {
                    // Any failure, network or parsing, yields null, which callers report as -2 or
                    // treat as no answer.
                    answer = null;
                }
                final XMLDOMParser result = answer;
                // The completion runs on the main queue, not on the fetching thread.
                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        completion.run(result);
                    }
                });
            }
        }).start();
    }

    private static String encode(String value) {
        try {
            // A null value encodes as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // throw.
            throw new IllegalStateException(e);
        }
    }
}
