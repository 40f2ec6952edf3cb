/*
 * Turns authorisation provider descriptions into live auth objects and answers purchase and
 * subscription questions from them. The descriptions come from a JSON list cached in UserDefaults,
 * the app config, or an OPDS feed's pp:authorisation elements, which are parsed into Dictionary
 * entries. setupWithFeed re-applies only when the concatenated signature of the parsed list
 * differs from the stored one. applyProviders empties the shared PPDocumentUtils provider list and
 * this object's references, then builds pugpig auths, plus at most one shared single-issue auth
 * and one subscription auth for Google and Amazon. Each apply is followed by an analytics update.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Single shared instance, reached through sharedManager; the constructor is private.
 */
public class PPPurchasesManager {

    /**
     * Filled in provider order by applyPugpigProvider and emptied by applyProviders and
     * resetAuthorisationProviders, so the order matches the provider list last applied.
     */
    public final ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<>();       // the pugpig auths that have been applied
    /**
     * Non-null only after a Google or Amazon provider with a single-purchase prefix has been
     * applied; canBuySingleIssues and priceStringForDocument depend on that.
     */
    public KGMultipleStoreAuthorisation appStoreSingleAuth;                             // the single auth instance if it's been defined
    /**
     * Non-null only after a Google or Amazon provider declaring subscriptions has been applied;
     * buySubscription dereferences it without a check.
     */
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;                   // the subs auth instance if it's been defined

    /**
     * UserDefaults key for the provider list serialised to JSON, which setup prefers over the
     * config.
     */
    private static final String KGActiveAuthProviderList = "KGActiveAuthProviderList";
    /**
     * UserDefaults key for the signature string from hashForProviders, used by setupWithFeed to
     * skip re-applying an unchanged list.
     */
    private static final String KGActiveAuthProvidersHash = "KGActiveAuthProvidersHash";
    private static final String KGAuthProviderName = "Name";
    private static final String KGAuthProviderStore = "Store";
    private static final String KGAuthProviderMethods = "Methods";
    private static final String KGAuthProviderParameters = "Parameters";
    /**
     * Holds a "userFormatting:passwordFormatting" pair, built from placeholder suffixes in the
     * sign-in template by pugpigProviderForFeed.
     */
    private static final String KGAuthProviderParameterFormatting = "Parameter Formatting";
    private static final String KGAuthProviderParametersUserId = "User ID";
    private static final String KGAuthProviderParametersPassword = "User Password";
    private static final String KGAuthParameterTokenProductId = "Product ID";
    private static final String KGAuthParameterToken = "Token";
    private static final String KGAuthParameterTokenShouldPost = "Should POST";
    private static final String KGAuthMethodKeySignIn = "Sign In";
    private static final String KGAuthMethodKeyRenew = "Renew Token";
    private static final String KGAuthMethodKeyVerify = "Verify Subscription";
    private static final String KGAuthMethodKeyEditionCredentials = "Edition Credentials";
    private static final String KGAuthMethodKeySignOut = "Sign Out";
    private static final String KGAuthProviderKey = "Key";
    private static final String KGAuthProviderEndpoint = "Endpoint";
    private static final String KGAuthProviderSubscriptionsParent = "Subscriptions Parent";
    private static final String KGAuthProviderSubscriptions = "Subscriptions";
    private static final String KGAuthProviderSingleAuthProductPrefix = "Single Purchase Prefix";
    private static final String KGAuthProviderAllowSingleIssuePurchase = "Allow Single Issue Purchase";
    private static final String KGSubscriptionIdentifier = "Identifier";
    private static final String KGSubscriptionDuration = "Duration";
    private static final String KGSubscriptionName = "Name";
    private static final String KGSubscriptionAvailable = "Available";
    /**
     * Store values are compared case-insensitively, and a missing store is treated as pugpig
     * everywhere it is read.
     */
    private static final String KGAuthProviderStoreGoogle = "google";
    private static final String KGAuthProviderStoreAmazon = "amazon";
    private static final String KGAuthProviderStorePugpig = "pugpig";

    static private PPPurchasesManager sharedInstance;

    /**
     * The first call creates the instance and registers it for "KGAuthChangeNotification".
     * Registration happens only at creation, so the observer is never added twice. The handler is
     * named by a string that must match the private authChangeNotification method.
     */
    static public PPPurchasesManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new PPPurchasesManager().init();
            NotificationCenter.addObserver(sharedInstance, "authChangeNotification", "KGAuthChangeNotification", null);
        }

        return sharedInstance;
    }

    private PPPurchasesManager() {}

    /**
     * Returns this so sharedManager can construct and assign the instance in one expression.
     */
    private PPPurchasesManager init() {
        return this;
    }

    /**
     * Call at startup. The cached list reflects the last feed that carried authorisation data, so
     * it takes precedence over the config. If neither source yields a list, no providers are
     * applied, but the analytics refresh still runs.
     */
    public void setup() {
        ArrayList<Dictionary> providers = null;
        @SuppressWarnings("unchecked")
        ArrayList<Dictionary> cachedAuthList = (ArrayList<Dictionary>)PPJSONSerialization.deserializeArrayList((String)new UserDefaults().stringForKey(KGActiveAuthProviderList));
        if (cachedAuthList != null) {
            // If we have a cached provider list then assume a redownloaded feed contained authorisation elements, albeit perhaps different from first time
            providers = cachedAuthList;
        }
        else {
            // If we don't have a cached set, refer to our config file for auth details
            providers = PPConfig.sharedConfig().authProviders();
        }

        if (providers != null) {
            applyProviders(providers);
        }

        // Runs even when nothing was applied; with no auths, userInfo returns null.
        authChangeNotification(null);
    }

    /**
     * Expected to be called whenever a feed is loaded. For example, the first feed with auth data
     * finds no saved signature, so its list is cached and applied. Reloading an identical feed
     * yields the same signature, so nothing changes.
     */
    public void setupWithFeed(OPDSFeed feed) {
        // If authProvidersFromFeed returns null, we don't yet have a feed or our content provider
        // doesn't supply authorisation info so we leave our previous auth info alone
        ArrayList<Dictionary> providers = authProvidersFromFeed(feed);
        if (providers != null) {
            UserDefaults defaults = new UserDefaults();
            String hash = hashForProviders(providers);
            String savedHash = defaults.stringForKey(KGActiveAuthProvidersHash);

            // Any difference in the signature string counts as a new set. That includes a feed
            // whose authorisation element holds no usable providers: it yields an empty list, and
            // applying it removes every auth.
            if (savedHash == null || !savedHash.equals(hash)) {
                // If we have a new set of auth info, apply it and cache it for next startup
                defaults.setObject(PPJSONSerialization.serialize(providers), KGActiveAuthProviderList);
                defaults.setObject(hash, KGActiveAuthProvidersHash);
                defaults.synchronize();

                applyProviders(providers);
                authChangeNotification(null);
            }
        }
    }

    /**
     * Tears down all auth state and removes the cached list and signature, so the next setup falls
     * back to the config file.
     */
    public void resetAuthorisationProviders() {
        // Reset global list for PPDocumentUtils
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }

        // Log out any auths that have a purchased subscription
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            // Only auths reporting a purchased subscription are logged out before their references
            // are dropped.
            if (auth.hasPurchasedSubscription()) {
                auth.logout();
            }
        }

        // Clear store specific objects
        appStoreSingleAuth = null;
        appStoreSubsAuth = null;
        pugpigAuths.clear();
        // Also resets the store choice kept statically on KGMultipleStoreAuthorisation, which
        // applyProviders does not touch.
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;

        // Clear cached auth provider list
        UserDefaults defaults = new UserDefaults();
        defaults.remove(KGActiveAuthProviderList);
        defaults.remove(KGActiveAuthProvidersHash);
        defaults.synchronize();
    }

    /**
     * The notification argument is ignored, which is why setup and setupWithFeed call this
     * directly with null.
     */
    private void authChangeNotification(Notification notification) {
        // Best to update analytics service to what is now the best candidate for the current user details to use
        PPAnalyticsManager.sharedInstance().setCustomUserProperties(userInfo());
    }

    /**
     * Returns the userInfo of the first auth with an active subscription. Failing that, it returns
     * the first non-null userInfo in list order. For example, with [A inactive giving a, B active
     * giving b] the result is b. With [A inactive giving null, B inactive giving b] the result is
     * also b. With no auths the result is null.
     */
    public Dictionary userInfo() {
        // Return the userInfo of the first subscribed auth we encounter
        Dictionary retVal = null;

        for(PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.subscriptionActive) {
                retVal = auth.userInfo();
                break;
            }
            else if (retVal == null) {
                retVal = auth.userInfo();
            }
        }

        return retVal;
    }

    /**
     * Returns "activeToken:globalCredentials" from the first auth whose global credentials are
     * non-empty. For example, token "t1" with credentials "abc" yields "t1:abc". Returns null when
     * no auth supplies any.
     */
    public String globalAuthCredentials() {
        // Credentials of the first auth that supplies global credentials (if any)
        String retVal = null;

        for (PPPugpigAuthorisation auth : pugpigAuths) {
            String globalAuth = auth.globalCredentials();
            if (globalAuth != null && globalAuth.length() > 0) {
                retVal = PPStringUtils.machineFormat("%s:%s", auth.activeToken(), globalAuth);
                break;
            }
        }

        return retVal;
    }

    public boolean canBuySingleIssues() {
        return appStoreSingleAuth != null;   // if the auth object exists then we have an app store id prefix for buying single mags
    }

    public String priceStringForDocument(Document doc) {
        String priceString = null;

        if(null != appStoreSingleAuth) {
            // The document's uuid is used as the product identifier when asking the store auth for
            // a price.
            priceString = appStoreSingleAuth.price(doc.uuid());
        }

        // The store tells no price until it sells the product
        return priceString != null ? priceString : Application.context().getResources().getString(R.string.pugpig_if_no_price);
    }

    /**
     * The document's own purchased flag is checked first. Only when it is false is each auth in
     * the shared PPDocumentUtils list asked, stopping at the first that reports the uuid as
     * purchased.
     */
    public boolean hasPurchasedDocument(Document doc) {
        boolean hasPurchased = doc.isPurchased();

        if(false == hasPurchased) {

            // Every entry in the shared list is cast to Authorisation. Store auths sit at its
            // front, so they are asked before any other entry.
            for(Object auth : PPDocumentUtils.authProviders()) {
                hasPurchased = ((Authorisation)auth).hasPurchasedProductIdentifier(doc.uuid());
                if( hasPurchased ) {
                    break;
                }
            }
        }

        return hasPurchased;

    }

    public boolean canBuySubscription() {
        // As long as the subs auth object exists and has at least one subscription defined (available to buy or not)
        // then offering subs to buy might prove to be useful
        return appStoreSubsAuth != null && appStoreSubsAuth.availableSubscriptions().size() > 0 && !isSubscriber();
    }

    public boolean canLogin() {
        // If the global auth list has at least one or more auths, then logging in
        // with that might actually accomplish something
        return (pugpigAuths != null && pugpigAuths.size() > 0);
    }

    /**
     * True if either source reports a subscription; see the two methods below.
     */
    public boolean isSubscriber() {
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    public boolean isAppStoreSubscriber() {
        // Has the app store auth object been instantiated and does it say the
        // user has currently purchased some active subscriptions
        return (appStoreSubsAuth != null && appStoreSubsAuth.isSubscribed());
    }

    public boolean isPugpigSubscriber() {
        // Does the global auth list contain one or more auths that currently have active subscription purchases
        boolean retVal = false;

        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasPurchasedSubscription()) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Expects appStoreSubsAuth to be set, as canBuySubscription ensures. The analytics action is
     * tracked before any dialog appears, including when the "no subscriptions" alert is shown.
     */
    public void buySubscription() {
        KGAnalyticsManager.sharedInstance().trackSubscriptionAction();

        // The dialog is bound to the context of the current top view controller.
        AlertDialog.Builder alert = new AlertDialog.Builder(Application.topViewController().getContext());
        alert.setTitle(R.string.pugpig_alert_title_subscription);

        final ArrayList<KGMultipleStoreSubscription> availableSubscriptions = appStoreSubsAuth.availableSubscriptions();
        // With an empty list, a separate AlertView is shown and the builder is never displayed.
        if (availableSubscriptions.size() == 0) {
            new AlertView("Subscriptions", "No active subscriptions have been defined.", null, PPStringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null).show();
        }
        else {
            // Descriptions are built in list order, so the index the click listener receives
            // selects the matching subscription.
            CharSequence [] subscriptionDescriptions = new CharSequence[availableSubscriptions.size()];
            for (int i = 0; i < availableSubscriptions.size(); i++) {
                subscriptionDescriptions[i] = availableSubscriptions.get(i).description;
            }

            alert.setItems(subscriptionDescriptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {

                    // The listener captures the final list, so it reads the same entries the
                    // dialog was built from.
                    String sku = availableSubscriptions.get(i).sku;

                    KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(sku);

                    appStoreSubsAuth.subscribe(sku);
                }
            });

            alert.show();
        }
    }

    /**
     * Rebuilds all auth state from scratch. The shared list and local references are emptied
     * first, so auths from a previous set never survive alongside the new one.
     */
    private void applyProviders(@NonNull ArrayList<Dictionary> authProviders) {
        // Used when initiating auth from config or incoming feed, and when going from
        // authorised (downloaded issues) to unauthorised state (logged out already)
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }

        appStoreSingleAuth = null;
        appStoreSubsAuth = null;
        pugpigAuths.clear();

        for (Dictionary provider : authProviders) {
            String store = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
            // A missing store means a pugpig provider. Store values other than pugpig, google and
            // amazon are ignored.
            if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                applyPugpigProvider(provider);
            }
            else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle) ||
                    store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                applyMultipleStoreProvider(provider);
            }
        }
    }

    /**
     * Each endpoint becomes a format template. Sign-in keeps a single trailing %s. Verify, edition
     * credentials, renew and sign-out get "name=%s" pairs, with names taken from the provider's
     * Parameters dictionary.
     */
    private void applyPugpigProvider(Dictionary provider) {
        // Create the auth provider and propagate all the relevant endpoints to its properties
        String signIn = authMethodForKey(KGAuthMethodKeySignIn, provider);
        String verify = authMethodForKeyWithParameters(KGAuthMethodKeyVerify, new String[]{KGAuthParameterToken}, provider);
        String editionCredentials = authMethodForKeyWithParameters(KGAuthMethodKeyEditionCredentials, new String[]{KGAuthParameterToken, KGAuthParameterTokenProductId}, provider);
        String renewToken = authMethodForKeyWithParameters(KGAuthMethodKeyRenew, new String[]{KGAuthParameterToken}, provider);
        String signOut = authMethodForKeyWithParameters(KGAuthMethodKeySignOut, new String[]{KGAuthParameterToken}, provider);
        // An absent "Should POST" entry means POST; only an explicit false selects the other mode.
        boolean postToken = (provider.objectForKey(KGAuthParameterTokenShouldPost) == null || provider.boolForKey(KGAuthParameterTokenShouldPost));

        PPPugpigAuthorisation pugpigAuth = PPPugpigAuthorisation.initWithEndpoints(signIn, renewToken, verify, editionCredentials, signOut, postToken);
        pugpigAuth.providerName = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderName);
        pugpigAuth.parameterFormatting = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting);
        // Without a Parameters dictionary, the user ID and password parameter names stay unset on
        // the auth.
        Dictionary parametersDict = (Dictionary)provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
        if (null != parametersDict) {
            pugpigAuth.userIDParameter = (String)parametersDict.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId);
            pugpigAuth.passwordParameter = (String)parametersDict.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword);
        }

        // Add to shared document manager
        DocumentManager.sharedManager().addAuthorisation(pugpigAuth);

        // Keep our own reference
        pugpigAuths.add(pugpigAuth);
    }

    /**
     * Reached only from applyProviders for google or amazon, so store is non-null here. A provider
     * is ignored unless it has an endpoint and either a single-purchase prefix or a subscription
     * list.
     */
    private void applyMultipleStoreProvider(Dictionary provider) {
        // Get the store (Google Play or Amazon).
        String store = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);

        // Key (Google Play only) the public key to validate against.
        String key = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderKey);

        // Get the endpoint url
        String endPoint = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);

        // Sku prefix for the mag pins
        String singleAuthProductPrefix = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix);

        // Parent sub sku (Amazon stores only).
        String subscriptionParentSku = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptionsParent);

        // Optional: a list of dictionaries containing the details of the subscriptions available to buy from the app store.
        @SuppressWarnings("unchecked")
        ArrayList<Dictionary> appStoreSubs = (ArrayList<Dictionary>)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);

        // If a verification endpoint has been defined, we assume that any purchases (single ids or subs) will be verified against same
        if (endPoint != null  && (singleAuthProductPrefix != null || appStoreSubs != null)) {

            // An empty prefix is non-null, so it still creates the single-issue auth.
            if (singleAuthProductPrefix != null) {
                // Google and Amazon providers share one single-issue auth object, which collects
                // each store's settings. It goes at the front of the document auth list, ahead of
                // pugpig auths, only when it is created.
                if (appStoreSingleAuth == null) {
                    appStoreSingleAuth = new KGMultipleStoreAuthorisation();
                    PPDocumentUtils.authProviders().add(0, appStoreSingleAuth);
                }

                if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                    appStoreSingleAuth.addAmazon(endPoint, singleAuthProductPrefix);
                }
                else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                    appStoreSingleAuth.addGoogle(endPoint, key, singleAuthProductPrefix);
                }
            }

            // If 1+ subscriptions are declared, we will support the ability to buy these subscriptions and a verification end point is required.
            if (appStoreSubs != null) {
                if (appStoreSubsAuth == null) {
                    // The subscription auth goes right after the single-issue auth if one exists,
                    // otherwise at the front. A single-issue auth created later is still inserted
                    // at index 0, ahead of it.
                    int index = appStoreSingleAuth != null ? 1 : 0;
                    appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation();
                    PPDocumentUtils.authProviders().add(index, appStoreSubsAuth);
                }

                for (Dictionary current: appStoreSubs) {
                    String sKU = (String)current.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier);
                    // A subscription without an "Available" entry counts as available.
                    boolean available = (current.objectForCaseInsensitiveStringKey(KGSubscriptionAvailable) == null || current.boolForKey(KGSubscriptionAvailable));
                    String description = (String)current.objectForCaseInsensitiveStringKey(KGSubscriptionName);
                    if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                        appStoreSubsAuth.addAmazon(endPoint, subscriptionParentSku, sKU, description, available);
                    }
                    else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                        appStoreSubsAuth.addGoogle(endPoint, key, sKU, description, available);
                    }
                }
            }
        }
    }

    /**
     * The method value is resolved against the provider's Endpoint when one is given; otherwise it
     * must be absolute on its own. If it has no host, null is returned. A resolved ".../signin"
     * becomes ".../signin?%s", and ".../signin?v=1" becomes ".../signin?v=1&%s".
     */
    private static String authMethodForKey(String key, Dictionary authProvider) {
        // Generate a complete endpoint with the base endpoint and any parameters
        final Dictionary authMethods = (Dictionary)authProvider.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
        final String endpointString = (String)authProvider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);

        // Requires the provider to have a Methods dictionary. A missing or empty method yields
        // null, which leaves that endpoint unset.
        String method = (String)authMethods.objectForCaseInsensitiveStringKey(key);
        if ((null == method) || (0 == method.length())) {
            return null;
        }

        URL endpoint = null;
        if ((null != endpointString) && (0 != endpointString.length())) {
            endpoint = URLUtils.URLWithString(endpointString);
        }

        if (null != endpoint) {
            endpoint = URLUtils.URLWithString(method, endpoint);
        }
        else {
            endpoint = URLUtils.URLWithString(method);
        }

        if (null == endpoint || null == endpoint.getHost()) {
            return null;
        }

        String endpointAsString = endpoint.toString();

        String appender = endpointAsString.lastIndexOf("?") != -1 ? "&" : "?";
        // Existing percent signs are doubled so a later format call restores them. For example,
        // "%20" becomes "%%20". The "%%s" is emitted as a "%s" slot for the query string.
        endpointAsString = PPStringUtils.machineFormat("%s%s%%s", endpointAsString.replace("%", "%%"), appender);

        return endpointAsString;
    }

    /**
     * Fills the base template's slot with one "name=%s" pair per requested parameter, joined by
     * "&". For example, Token named "auth_token" turns "X?%s" into "X?auth_token=%s", leaving a
     * slot for the token value.
     */
    private static String authMethodForKeyWithParameters(String key, String [] parameters, Dictionary authProvider) {
        String baseEndpoint = authMethodForKey(key, authProvider);
        // A missing method or a null parameter array returns the base template unchanged, or null.
        if ((null == baseEndpoint) || (null == parameters)) {
            return baseEndpoint;
        }

        Dictionary parametersDict = (Dictionary)authProvider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);

        StringBuilder queryString = new StringBuilder();
        for (String parameter : parameters) {
            if (queryString.length() != 0) {
                queryString.append("&");
            }

            queryString.append(PPStringUtils.machineFormat("%s=%%s", (String)parametersDict.objectForCaseInsensitiveStringKey(parameter)));
        }

        return PPStringUtils.machineFormat(baseEndpoint, queryString.toString());
    }

    /**
     * Produces a plain concatenated signature string rather than a digest. Equal strings mean
     * setupWithFeed treats two provider lists as the same. Provider order matters, since the
     * pieces are appended in list order.
     */
    private static String hashForProviders(ArrayList<Dictionary> authProviders) {
        // Generate a hash for an auth providers list so we can quickly determine if a incoming set is the same as the current set
        StringBuilder settingsAuthProvidersHash = new StringBuilder();
        for (Dictionary provider : authProviders) {
            String hashString = null;
            String store = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);

            if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                // Pugpig providers are expected to carry both Methods and Parameters dictionaries,
                // as pugpigProviderForFeed always sets them.
                Dictionary methods = (Dictionary) provider.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
                Dictionary parameters = (Dictionary) provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
                // "Should POST" is read as a Boolean; absent or true maps to "POST", matching
                // applyPugpigProvider.
                String postOrGet = provider.objectForCaseInsensitiveStringKey(KGAuthParameterTokenShouldPost) == null || ((Boolean) provider.objectForCaseInsensitiveStringKey(KGAuthParameterTokenShouldPost)) ? "POST" : "GET";
                hashString = PPStringUtils.machineFormat(
                        "%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s",
                        methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeySignIn),
                        methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyRenew),
                        methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyVerify),
                        methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyEditionCredentials),
                        methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeySignOut),
                        postOrGet,
                        provider.objectForCaseInsensitiveStringKey(KGAuthProviderName),
                        provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthParameterToken),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthParameterTokenProductId));
            }
            else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle) ||
                    store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                String endPoint = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);
                String singleBuyPrefix = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix);
                // Store providers contribute "multiple/endpoint/prefix/", followed by
                // "/id/name/duration/available" for each subscription in order.
                hashString = PPStringUtils.machineFormat("multiple/%s/%s/", endPoint, singleBuyPrefix);

                @SuppressWarnings("unchecked")
                ArrayList<Dictionary> subscriptions = (ArrayList<Dictionary>) provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);
                if (subscriptions != null) {
                    for (Dictionary current : subscriptions) {
                        hashString = PPStringUtils.machineFormat("%s/%s/%s/%s/%s", hashString, current.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier),
                                current.objectForCaseInsensitiveStringKey(KGSubscriptionName), current.objectForCaseInsensitiveStringKey(KGSubscriptionDuration),
                                current.objectForCaseInsensitiveStringKey(KGSubscriptionAvailable));
                    }
                }
            }

            // Now append the hashString to the main (full set) hashString
            if (null != hashString) {
                settingsAuthProvidersHash.append(hashString);
            }
        }

        return settingsAuthProvidersHash.toString();
    }

    /**
     * Returns null only when the feed has no pp:authorisation element. If the element exists but
     * no provider survives parsing, an empty list is returned instead.
     */
    private ArrayList<Dictionary> authProvidersFromFeed(OPDSFeed feed) {
        // Iterate over the feed's `authorisation` elements to build our auth array and return
        // it to the caller (null if the feed has no authorisation element)
        ArrayList<Dictionary> providers = null;
        boolean providersExist;

        // The "pp" prefix must be registered before any query in this class uses it.
        feed.registerNamespacePrefix("pp","http://pugpig.com/2014/atom/");
        providersExist = feed.nodeFromQuery("//pp:authorisation") != null;

        if (providersExist) {
            providers = new ArrayList<Dictionary>();
        }

        // These nodes sit under pp:authorisation, so finding any means providers was already
        // created above.
        Node[] providerNodes = feed.nodesFromQuery("//pp:authorisation/pp:authorisationprovider");
        if (providerNodes != null) {

            for(Node provider : providerNodes) {

                Dictionary providerDict = null;
                // Provider nodes with an unrecognised store attribute produce no entry.
                String store = feed.stringFromQuery("@store", provider);
                if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                    providerDict = pugpigProviderForFeed(feed, provider);
                }
                else if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                    providerDict = multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store.AMAZON_STORE, feed, provider);
                }
                else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                    providerDict = multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store.GOOGLE_STORE, feed, provider);
                }

                if (providerDict != null) {
                    providers.add(providerDict);
                }
            }
        }

        return providers;
    }

    /**
     * Builds a provider only when the sign-in, verify and edition-credentials endpoints all
     * resolve to URLs; otherwise it returns null. Renew and sign-out are optional and are only
     * looked up after that check passes.
     */
    private Dictionary pugpigProviderForFeed(OPDSFeed feed, Node provider) {

        String name = feed.stringFromQuery("@name", provider);

        String signIn = null, verify = null, editionCredentials = null, renewToken = null, signOut = null;
        String userIdParam = null, passwordParam = null;
        String tokenParam = null, productIdParam = null;
        String parameterFormatting = null;
        boolean shouldPost = true;

        Node ppNode;

        // Signin
        ppNode = feed.nodeFromQuery("pp:endpoint[@type='signin']", provider);
        if (ppNode != null) {
            String postOrGet = feed.stringFromQuery("@method", ppNode);
            // A missing method attribute means POST. The comparison is case-sensitive, so any
            // other value, including "post", turns posting off.
            shouldPost = (postOrGet == null || postOrGet.equals("POST"));

            // The returned dictionary maps each matched placeholder to its query parameter name.
            // It also holds "__URL__", which starts with neither prefix, so the loop below skips
            // it.
            Dictionary endpointDict = endpointFromFeed(feed, ppNode, new String[] { "user", "password" });

            signIn = (String)endpointDict.objectForCaseInsensitiveStringKey("__URL__");
            if (signIn != null) {
                String userFormatting = null;
                String passwordFormatting = null;

                @SuppressWarnings("unchecked")
                ArrayList<String> allParamKeys = (ArrayList<String>)endpointDict.allKeys();
                for(String key : allParamKeys) {
                    if (null != key) {
                        // For example, a template query "u={user:email}" gives the key
                        // "user:email" mapped to "u". That sets userIdParam to "u" and
                        // userFormatting to "email".
                        ArrayList<String> components = StringUtils.componentsSeparatedByString(key, ":");

                        if (key.startsWith("user")) {
                            userIdParam = (String)endpointDict.objectForCaseInsensitiveStringKey(key);
                            if (2 == components.size()) {
                                userFormatting = components.get(1);
                            }
                        }
                        else if (key.startsWith("password")) {
                            passwordParam = (String)endpointDict.objectForCaseInsensitiveStringKey(key);
                            if (2 == components.size()) {
                                passwordFormatting = components.get(1);
                            }
                        }
                    }
                }

                // The two formatting suffixes are joined with ":" into one value, so both halves
                // are stored together even when only one was given.
                if ((userFormatting != null) || (passwordFormatting != null)) {
                    parameterFormatting = PPStringUtils.machineFormat("%s:%s", userFormatting, passwordFormatting);
                }
            }
        }

        // Verify
        ppNode = feed.nodeFromQuery("pp:endpoint[@type='verify']", provider);
        if (ppNode != null) {
            Dictionary endpointDict = endpointFromFeed(feed, ppNode, new String[] { "token" });

            verify = (String)endpointDict.objectForCaseInsensitiveStringKey("__URL__");
            // The token parameter name comes only from the verify endpoint. The token placeholders
            // of other endpoints are removed from their URLs, but their names are not kept.
            tokenParam = (String)endpointDict.objectForCaseInsensitiveStringKey("token");
        }

        // Edition credentials
        ppNode = feed.nodeFromQuery("pp:endpoint[@type='editioncredentials']", provider);
        if (ppNode != null) {
            Dictionary endpointDict = endpointFromFeed(feed, ppNode, new String[] { "token", "productid" });

            editionCredentials = (String)endpointDict.objectForCaseInsensitiveStringKey("__URL__");
            // Only the product-id name is kept from this endpoint.
            productIdParam = (String)endpointDict.objectForCaseInsensitiveStringKey("productid");
        }

        if (signIn != null && verify != null && editionCredentials != null) {
            ppNode = feed.nodeFromQuery("pp:endpoint[@type='renewtoken']", provider);
            if (ppNode != null) {
                Dictionary endpointDict = endpointFromFeed(feed, ppNode, new String[] { "token" });

                renewToken = (String)endpointDict.objectForCaseInsensitiveStringKey("__URL__");
            }

            ppNode = feed.nodeFromQuery("pp:endpoint[@type='signout']", provider);
            if (ppNode != null) {
                Dictionary endpointDict = endpointFromFeed(feed, ppNode, new String[] { "token" });

                signOut = (String)endpointDict.objectForCaseInsensitiveStringKey("__URL__");
            }

            final Dictionary newProvider = new Dictionary();
            if (name != null) {
                newProvider.setObject(name, KGAuthProviderName);
            }

            Dictionary newProviderMethods = new Dictionary();
            newProviderMethods.setObject(signIn, KGAuthMethodKeySignIn);
            if (renewToken != null) {
                newProviderMethods.setObject(renewToken, KGAuthMethodKeyRenew);
            }
            newProviderMethods.setObject(verify, KGAuthMethodKeyVerify);
            newProviderMethods.setObject(editionCredentials, KGAuthMethodKeyEditionCredentials);
            if (signOut != null) {
                newProviderMethods.setObject(signOut, KGAuthMethodKeySignOut);
            }
            newProvider.setObject(newProviderMethods, KGAuthProviderMethods);

            // Always written, which lets hashForProviders cast the entry to Boolean.
            newProvider.setBool(shouldPost, KGAuthParameterTokenShouldPost);

            if (null != parameterFormatting) {
                newProvider.setObject(parameterFormatting, KGAuthProviderParameterFormatting);
            }

            Dictionary newProviderParameters = new Dictionary();
            if (userIdParam != null) {
                newProviderParameters.setObject(userIdParam, KGAuthProviderParametersUserId);
            }
            if (passwordParam != null) {
                newProviderParameters.setObject(passwordParam, KGAuthProviderParametersPassword);
            }
            if (tokenParam != null) {
                newProviderParameters.setObject(tokenParam, KGAuthParameterToken);
            }
            if (productIdParam != null) {
                newProviderParameters.setObject(productIdParam, KGAuthParameterTokenProductId);
            }

            // Parameters is always set, even when empty, so later lookups in it find a dictionary.
            newProvider.setObject(newProviderParameters, KGAuthProviderParameters);
            // Add it to the auth array passed back to caller
            return newProvider;

        }

        return null;
    }

    /**
     * Returns a store provider dictionary, or null when it is incomplete. A provider needs an
     * endpoint template plus a single-purchase prefix or at least one valid subscription. Google
     * also requires a Key, and Amazon requires a Subscriptions Parent when subscriptions exist.
     */
    private Dictionary multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store store, OPDSFeed feed, Node provider) {
        String endPoint = null;

        Node ppEndpoint = feed.nodeFromQuery("pp:endpoint", provider);
        if (ppEndpoint != null) {
            endPoint = feed.stringFromQuery("@template", ppEndpoint);
        }

        // Can single issues be purchased as opposed to subscriptions
        String allowSinglePurchase = feed.stringFromQuery("pp:parameter[@name='" + KGAuthProviderAllowSingleIssuePurchase + "']/@value", provider);

        // Sku value for the issue
        String singleAuthProductPrefix = feed.stringFromQuery("pp:parameter[@name='" + KGAuthProviderSingleAuthProductPrefix + "']/@value", provider);

        // An allow flag of "true" with no prefix gives an empty prefix. Being non-null, that
        // enables single-issue purchasing downstream.
        if (singleAuthProductPrefix == null && allowSinglePurchase != null && allowSinglePurchase.equalsIgnoreCase("true")) {
            singleAuthProductPrefix = "";
        }

        ArrayList<Dictionary> products = new ArrayList<Dictionary>();

        Node[] ppNodes = feed.nodesFromQuery("pp:subscription", provider);
        if (ppNodes != null) {
            for (Node subscription : ppNodes) {
                String productId = feed.stringFromQuery("@term", subscription);
                String name = feed.stringFromQuery("@label", subscription);
                String duration = feed.stringFromQuery("@duration", subscription);
                // A missing or unparsable duration becomes 0, which fails the check below.
                int durationInt = PPStringUtils.intFromString(duration, 0);
                String available = feed.stringFromQuery("@available", subscription);
                // Only a literal "true", in any case, marks a subscription available; a missing
                // attribute means unavailable here.
                boolean availableBool = (available != null && available.equalsIgnoreCase("true"));
                // Entries without an id, a label or a positive duration are logged and skipped
                // rather than failing the whole provider.
                if (productId != null && name != null && durationInt > 0) {
                    Dictionary subsInfo = new Dictionary();
                    subsInfo.setObject(productId, KGSubscriptionIdentifier);
                    subsInfo.setInteger(durationInt, KGSubscriptionDuration);
                    subsInfo.setObject(name, KGSubscriptionName);
                    subsInfo.setBool(availableBool, KGSubscriptionAvailable);
                    products.add(subsInfo);
                }
                else {
                    Helper.Log("OPDS: malformed store subscription in feed (%s)", productId != null ? productId : "?");
                }
            }
        }

        // If there is an endpoint and the store info contains an app store id for single issues and/or any subscriptions then this info
        // is interesting enough for us to allow the purchase of single issues and/or subscriptions
        if ((endPoint != null) && ((null != singleAuthProductPrefix) || (products.size() > 0))) {
            final Dictionary storeDict = new Dictionary();
            if (store == KGMultipleStoreAuthorisation.Store.AMAZON_STORE) {
                storeDict.setObject(KGAuthProviderStoreAmazon, KGAuthProviderStore);

                // The parent subscription is required only when subscriptions were found;
                // single-issue-only Amazon providers skip it.
                String parentSub = feed.stringFromQuery("pp:parameter[@name='Subscriptions Parent']/@value", provider);
                if (products.size() > 0) {
                    if ((null == parentSub) || parentSub.isEmpty()) {
                        Helper.Log("OPDS: Amazon store settings specifies subs but has no '%s' in feed", "Subscriptions Parent");
                        return null;
                    }

                    storeDict.setObject(parentSub, KGAuthProviderSubscriptionsParent);
                }
            }
            else {
                storeDict.setObject(KGAuthProviderStoreGoogle, KGAuthProviderStore);

                // A non-empty Key is mandatory for Google whether or not subscriptions are
                // present.
                String key = feed.stringFromQuery("pp:parameter[@name='Key']/@value", provider);
                if ((null == key) || key.isEmpty()) {
                    Helper.Log("OPDS: Google store settings require the Play Store '%s' to be specified in the feed", "Key");
                    return null;
                }

                storeDict.setObject(key, KGAuthProviderKey);
            }

            storeDict.setObject(endPoint, KGAuthProviderEndpoint);

            if (singleAuthProductPrefix != null) {
                storeDict.setObject(singleAuthProductPrefix, KGAuthProviderSingleAuthProductPrefix);
            }

            if (products.size() > 0) {
                storeDict.setObject(products, KGAuthProviderSubscriptions);
            }

            return storeDict;
        }

        return null;
    }

    /**
     * Splits an endpoint template into its URL and its placeholders. Each query value of the form
     * "{param}" or "{param:suffix}" whose param is expected is removed from the URL. It is
     * recorded as placeholder → query name. For example, "auth?token={token}&v=2" with expected
     * ["token"] gives "token" → "token" and URL "auth?v=2".
     */
    private static Dictionary endpointFromFeed(OPDSFeed feed, Node ppEndpoint, String [] expectedParams) {
        Dictionary retVal = new Dictionary();
        String urlString = feed.stringFromQuery("@template", ppEndpoint);

        if (null != urlString) {
            int questionMarkPosition = urlString.indexOf('?');

            if (-1 != questionMarkPosition) {
                // Split into keys-values and verify
                final Uri uri = Uri.parse(urlString);
                StringBuilder remainingQuery = new StringBuilder();
                for (String key : uri.getQueryParameterNames()) {
                    String value = uri.getQueryParameter(key);

                    // value must be something that looks vaguely like '{xxx}'
                    if ((value.length() < 2) || !value.startsWith("{") || !value.endsWith("}")) {
                        value = null;
                    }

                    // If it matches, check that it's one of our expected parameters
                    if (null != value) {
                        value = value.substring(1, value.length() - 1);
                        boolean foundValue = false;

                        for (String param : expectedParams) {
                            // The exact-match test runs first, so the charAt call only sees longer
                            // values. For example, "{userid}" does not match "user", because
                            // character 4 is 'i', not ':'.
                            if (value.equals(param) ||
                                    ((value.startsWith(param)) &&
                                            (value.charAt(param.length()) == ':'))) {
                                foundValue = true;
                                break;
                            }
                        }

                        if (!foundValue) {
                            value = null;
                        }
                    }

                    // if it's not what we expected, add it back in unchanged for composing the unchanged query
                    if (value == null) {
                        if (remainingQuery.length() > 0) {
                            remainingQuery.append("&");
                        }

                        // The raw value is read again because value was cleared above. Key and
                        // value are re-encoded, and a key with no value gets no "=".
                        value = uri.getQueryParameter(key);
                        String compose = PPStringUtils.machineFormat("%s%s%s", Uri.encode(key), (null != value) ? "=" : "", Uri.encode(value));

                        remainingQuery.append(compose);
                    }
                    else {
                        // it is expected, so we take it out
                        retVal.setObject(key, value);
                    }
                }

                // The whole original query is dropped and replaced by only the retained
                // parameters; no "?" is added when none remain.
                urlString = urlString.substring(0, questionMarkPosition);
                if (remainingQuery.length() > 0) {
                    urlString = urlString + "?" + remainingQuery.toString();
                }
            }

            // Relative templates are resolved against the feed's base URL. If that fails, no
            // "__URL__" entry is stored, and callers then read the URL as null.
            URL url = URLUtils.URLWithString(urlString, feed.baseURL());
            if (url != null) {
                urlString = url.toString();
            }
            else {
                urlString = null;
            }

            if (null != urlString) {
                retVal.setObject(urlString, "__URL__");
            }
        }

        return retVal;
    }
}
