/*
 * Keeps a list of subscription products from the Google and Amazon stores and sends subscription
 * checks, purchases and price lookups to the store that applies. Each Google entry carries its own
 * GoogleSubscriptionAuthorisation. Amazon entries only record a sku and share the single inherited
 * amazonAuthorisation, which the first addAmazon call creates. subscribedStore decides whether the
 * user is subscribed by checking Amazon first and then each Google entry in the order added.
 * Purchase, price and availability calls first pick a store through findStoreToBuyFrom and then
 * act on the matching entry. Per-store lists of available entries are cached, and adding an entry
 * of that store clears the cache.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {

    /**
     * Entries in the order they were added. Whether googleSubscriptionAuthorisation is null is
     * what marks an entry as Amazon (null) or Google (set) everywhere below.
     */
    private final ArrayList<KGMultipleStoreSubscription> subscriptions = new ArrayList<KGMultipleStoreSubscription>();
    /**
     * Built lazily by availableSubscriptions. A null value means stale, and addGoogle resets it.
     */
    private ArrayList<KGMultipleStoreSubscription> availableGoogleCache;
    private ArrayList<KGMultipleStoreSubscription> availableAmazonCache;

    public KGMultipleStoreSubscriptionAuthorisation() {

    }

    /**
     * The public key is set only when given, so a later call with null keeps the key set earlier.
     * If building the GoogleSubscriptionAuthorisation throws, the catch ignores it and no entry is
     * added.
     */
    public void addGoogle(String endpoint, String publicKey, String sku, String description, boolean available) {
        if (publicKey != null) {
            GoogleAuthorisation.setPublicKey(publicKey);
        }
        try {
            KGMultipleStoreSubscription sub = new KGMultipleStoreSubscription();
            sub.googleSubscriptionAuthorisation = new GoogleSubscriptionAuthorisation(endpoint, sku);
            sub.sku = sku;
            sub.description = description;
            sub.available = available;
            subscriptions.add(sub);
            // Clearing the cache makes the next availableSubscriptions call rebuild the Google
            // list with this entry included.
            availableGoogleCache = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Only the first call's endpoint and pluralSku build the shared amazonAuthorisation. Later
     * calls only add sku entries, and the entry itself stores neither endpoint nor pluralSku.
     */
    public void addAmazon(String endpoint, String pluralSku, String sku, String description, boolean available) {
        try {
            if (amazonAuthorisation == null) {
                amazonAuthorisation = new AmazonSubscriptionAuthorisation(endpoint, pluralSku);
            }

            // This entry keeps googleSubscriptionAuthorisation null, which is what the other
            // methods use to treat it as an Amazon entry.
            KGMultipleStoreSubscription sub = new KGMultipleStoreSubscription();
            // we don't create one here, just record the sku.
            sub.sku = sku;
            sub.description = description;
            sub.available = available;
            subscriptions.add(sub);
            availableAmazonCache = null;
        } catch (Exception ex) {

        }
    }

    /**
     * productIdentifier is ignored. An active subscription in either store counts as having
     * purchased any product.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return isSubscribed();
    }

    /**
     * Credentials come from whichever store holds an active subscription. Without one, the
     * completion runs at once with null values and AuthError(-1).
     */
    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion) {
        Authorisation subscribedStore = subscribedStore();
        if (subscribedStore != null){
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Subscribed store requestCredentialsForProductIdentifier: %s", subscribedStore.toString());
            subscribedStore.requestCredentialsForProductIdentifier(productIdentifier, completion);
        } else {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: No subscribed store");
            completion.run(productIdentifier, null, null, null, new AuthError(-1));
        }
    }

    /**
     * When no store has been chosen yet, Google is chosen if any entry reports its store as
     * available. Otherwise the field stays undefined and the superclass makes the choice; its
     * result is what gets returned. Once storeToBuyFrom is set, this scan is skipped on later
     * calls.
     */
    @Override
    Store findStoreToBuyFrom()
    {
       if( storeToBuyFrom == Store.UNDEFINED) {
          for( int i = 0; i < subscriptions.size(); i++ )
          {
             KGMultipleStoreSubscription sub = subscriptions.get(i);
             if(sub.googleStoreIsAvailable())
             {
                storeToBuyFrom = Store.GOOGLE_STORE;
                break;
             }
          }
       }
       Store found = super.findStoreToBuyFrom();

       PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Subscription found store: %s", found);

        return found;
    }

    /**
     * Amazon receives the sku directly through the shared authorisation. For Google, only the
     * first entry with a matching sku subscribes, and an unknown sku does nothing. With no store
     * found, this throws IllegalArgumentException.
     */
    public void subscribe(String sku){
        Store store = findStoreToBuyFrom();
        switch (store){
            case AMAZON_STORE:
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon subscription, %s", sku);
                ((AmazonSubscriptionAuthorisation)amazonAuthorisation).subscribe(sku);
                break;

            case GOOGLE_STORE:

                for (int i = 0; i < subscriptions.size(); i++){
                    KGMultipleStoreSubscription sub = subscriptions.get(i);
                    // The null check skips Amazon entries, even when one has the same sku.
                    if (sub.googleSubscriptionAuthorisation!=null && sub.sku.equals(sku)){
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subscription, %s", sku);
                        sub.googleSubscriptionAuthorisation.subscribe();
                        break;
                    }
                }
                break;

            default:
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: No store to subscribe through.");
                throw new IllegalArgumentException("No subscription store is available.");
        }
    }

    public boolean isSubscribed(){
        return subscribedStore()!=null;
    }

    /**
     * Amazon is checked first, so a user subscribed in both stores resolves to Amazon. Among
     * Google entries, the first subscribed one in list order wins. An exception from any status
     * check is ignored: that store counts as not subscribed and the loop goes on.
     */
    private Authorisation subscribedStore() {
        try {
            if (amazonAuthorisation != null && ((AmazonSubscriptionAuthorisation)amazonAuthorisation).isSubscribed()) {
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon : isSubscribed");
                return amazonAuthorisation;
            }
        } catch(Exception ex) {

        }
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                try {
                    GoogleSubscriptionAuthorisation gsa = subscriptions.get(i).googleSubscriptionAuthorisation;
                    if (gsa != null && gsa.isSubscribed()) {
                        PPLog.Log("Google Play : isSubscribed (%d)", i);
                        return gsa;
                    }
                } catch(Exception ex) {

                }
            }
        }
        return null;
    }

    /**
     * Returns null when no store is found or no Google entry matches. For example, with Google
     * entry "a", Amazon entry "b" and store GOOGLE_STORE, price("b") gives null because the "b"
     * entry has no Google authorisation.
     */
    @Override
    public String price(String productIdentifier){
        String value = null;
        Store store = findStoreToBuyFrom();
        switch (store){
            case AMAZON_STORE:
                // For Amazon, the identifier goes straight to the shared authorisation without
                // checking it against the registered entries.
                value = ((AmazonSubscriptionAuthorisation)amazonAuthorisation).price(productIdentifier);
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon subs price %s -> %s (store: %s)", productIdentifier, value==null? "NULL" : value, storeToBuyFrom);
                break;

            case GOOGLE_STORE:

                for (int i = 0; i < subscriptions.size(); i++){
                    KGMultipleStoreSubscription sub = subscriptions.get(i);
                    GoogleSubscriptionAuthorisation gsa = sub.googleSubscriptionAuthorisation;
                    if (gsa!=null && sub.sku.equals(productIdentifier)){
                        value = gsa.price();
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subs price %s -> %s (store: %s)", productIdentifier, value==null? "NULL" : value, storeToBuyFrom);
                        break;
                    }
                }
                break;
        }
        return value;
    }

    /**
     * Amazon always gives 0.0. An unmatched sku or any other store also leaves the value at 0.0.
     */
    @Override
    public double getPriceValue(String productIdentifier)
    {
        double value = 0.0;
        Store store = findStoreToBuyFrom();
        switch (store){
            case AMAZON_STORE:
                value = 0.0;
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon item price value %s -> %s (store: %s)", productIdentifier, value, storeToBuyFrom);
                break;

            case GOOGLE_STORE:

                for (int i = 0; i < subscriptions.size(); i++){
                    KGMultipleStoreSubscription sub = subscriptions.get(i);
                    GoogleSubscriptionAuthorisation gsa = sub.googleSubscriptionAuthorisation;
                    if (gsa!=null && sub.sku.equals(productIdentifier)){
                        value = gsa.priceValue(productIdentifier);
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subs price value %s -> %s (store: %s)", productIdentifier, value, storeToBuyFrom);
                        break;
                    }
                }
                break;
        }
        return value;
    }

    /**
     * Amazon gives an empty string, while an unmatched sku or any other store gives null.
     */
    @Override
    public String getPriceCurrency(String productIdentifier)
    {
        String currency = null;
        Store store = findStoreToBuyFrom();
        switch (store)
        {
            case AMAZON_STORE:
                currency = "";
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon item price currency %s -> %s (store: %s)",
                    productIdentifier, currency, storeToBuyFrom);
                break;

            case GOOGLE_STORE:
                for (int i = 0; i < subscriptions.size(); i++)
                {
                   KGMultipleStoreSubscription sub = subscriptions.get(i);
                   GoogleSubscriptionAuthorisation gsa = sub.googleSubscriptionAuthorisation;
                   if (gsa!=null && sub.sku.equals(productIdentifier))
                   {
                       currency = gsa.priceCurrency(productIdentifier);
                       PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subs price currency %s -> %s (store: %s)",
                           productIdentifier, currency, storeToBuyFrom);
                        break;
                    }
                }
                break;
        }
        return currency;
    }

    /**
     * The cached list itself is returned, so a change a caller makes to it also changes the cache.
     * Entries with available set to false are left out. With no store, a new empty list is
     * returned on each call.
     */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions(){
        ArrayList<KGMultipleStoreSubscription> toReturn = null;
        Store store = findStoreToBuyFrom();
        switch (store){
            case AMAZON_STORE:
                if (availableAmazonCache==null){
                    availableAmazonCache = new ArrayList<KGMultipleStoreSubscription>();
                    for (KGMultipleStoreSubscription sub : subscriptions){
                        if (sub.googleSubscriptionAuthorisation == null && sub.available){
                            availableAmazonCache.add(sub);
                        }
                    }
                }
                toReturn = availableAmazonCache;
                break;

            case GOOGLE_STORE:
                if (availableGoogleCache==null){
                    availableGoogleCache = new ArrayList<KGMultipleStoreSubscription>();
                    for (KGMultipleStoreSubscription sub : subscriptions){
                        if (sub.googleSubscriptionAuthorisation != null && sub.available){
                            availableGoogleCache.add(sub);
                        }
                    }
                }
                toReturn = availableGoogleCache;
                break;

            default:
                toReturn = new ArrayList<KGMultipleStoreSubscription>();
                break;
        }
        return toReturn;
    }
}
