/*
 * Routes credential, key and price requests to an Amazon or a Google back end. The store is picked
 * once and cached in a static field shared by every instance. Back ends are set through addGoogle
 * and addAmazon, which swallow constructor failures. findStoreToBuyFrom returns any cached choice
 * without re-checking, so back ends should be added before the first lookup. Detection prefers the
 * installing package, then Amazon availability, then Google availability, then sandbox fallbacks.
 * Purchase checks ignore the choice and ask both back ends.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPLog;

public class KGMultipleStoreAuthorisation implements Authorisation {

	 /**
	  * UNDEFINED means no choice yet; every lookup that sees it runs detection again.
	  */
	 static Store storeToBuyFrom = Store.UNDEFINED;
	 /**
	  * May hold either AmazonAuthorisation or AmazonSubscriptionAuthorisation; findStoreToBuyFrom
	  * checks for both types.
	  */
	 protected Authorisation amazonAuthorisation;
	 private Authorisation googleAuthorisation;

      enum Store {UNDEFINED, AMAZON_STORE, GOOGLE_STORE};



	   public void addGoogle(String validationUrl, String base64PublicKey, String kgSubsPrefix) {
	        // Set before construction, so the key is stored even if the constructor then throws.
	        GoogleAuthorisation.setPublicKey(base64PublicKey);
		 
		    try {
	            // If construction throws, the field keeps its earlier value, which is null unless
	            // it was set before.
	            googleAuthorisation = new GoogleAuthorisation(validationUrl, kgSubsPrefix);
		    } catch (Exception e) {
                 // if we got here the configuration wasn't valid
		    }
		 
	     }
	 
	    public void addAmazon(String amazonSubscriberAccessValidator, String kgSubsPrefix) {
    	    try {
    	        // Same rule as Google: a throwing constructor leaves the field unchanged.
    	        amazonAuthorisation = new AmazonAuthorisation(amazonSubscriberAccessValidator, kgSubsPrefix);
		    } catch (Exception e) {
                 // if we got here the configuration wasn't valid
		    }
    
	     }
	    
	   public boolean hasPurchasedProductIdentifier(String productIdentifier) {
	 
	     try {
            // Amazon is asked first. An exception from one store is swallowed so the other is
            // still asked, and either store's purchase counts.
            if (amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) return true;
	   	    } catch (Exception e) {

	   	    }
	 
	         try {
	            if (googleAuthorisation != null && googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier))
         return true;
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {
        // UNDEFINED fails at once with -1 and nothing is forwarded.
        Store store = findStoreToBuyFrom();
        switch (store) {
            case AMAZON_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                break;
            case GOOGLE_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                googleAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                break;
            case UNDEFINED:
            default:
                authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
                break;
        }
    }

    @Override
    public String key() {
        Store store = findStoreToBuyFrom();
        switch (store) {
            case AMAZON_STORE:
                // Returns null when the chosen back end field is null; UNDEFINED falls through to
                // null as well.
                return amazonAuthorisation != null ? amazonAuthorisation.key() : null;
            case GOOGLE_STORE:
                return googleAuthorisation != null ? googleAuthorisation.key() : null;
            case UNDEFINED:
        }
        return null;
    }

    private Store setStoreToBuyFrom(Store store) {
        storeToBuyFrom = store;
        return storeToBuyFrom;
    }

    Store findStoreToBuyFrom() {
        // A cached choice is final for the process unless the static field is reset.
        if (storeToBuyFrom != Store.UNDEFINED) return storeToBuyFrom;

        // 1. Try to use package installer as a "truth"
        PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
        try {
            // The installer package names the store that installed the app. It is used only if
            // that store's back end is configured. Any exception skips to the availability checks.
            String packageInstaller = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
            if ("com.android.vending".equals(packageInstaller) && googleAuthorisation != null) {
                PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
                return setStoreToBuyFrom(Store.GOOGLE_STORE);
            } else if ("com.amazon.venezia".equals(packageInstaller) && amazonAuthorisation != null) {
                PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
                return setStoreToBuyFrom(Store.AMAZON_STORE);
            }
        } catch (Exception ignored) {

        }

        // Tri-state. null means unknown (no Amazon back end, another type, or an exception). FALSE
        // means Amazon reported unavailable, which later allows the Amazon sandbox fallback.
        Boolean amazonStoreAvailable = null;

        // 2. See if amazon is available
        if (amazonAuthorisation != null) {
            try {
                if (amazonAuthorisation instanceof AmazonAuthorisation) {
                    amazonStoreAvailable = ((AmazonAuthorisation) amazonAuthorisation).storeIsAvailable();
                }
                if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation) {
                    amazonStoreAvailable = ((AmazonSubscriptionAuthorisation) amazonAuthorisation).storeIsAvailable();
                }

                // Only an explicit TRUE selects Amazon here.
                if (Boolean.TRUE.equals(amazonStoreAvailable)) {
                    PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
                    return setStoreToBuyFrom(Store.AMAZON_STORE);
                }
            } catch (Exception ignored) {
            }
        }

        // 3. Check if the google store is available, otherwise fall back to a sandbox store
        if (googleAuthorisation != null && Boolean.TRUE.equals(((GoogleAuthorisation) googleAuthorisation).storeIsAvailable())) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
            return setStoreToBuyFrom(Store.GOOGLE_STORE);
        } else if (amazonAuthorisation != null && Boolean.FALSE.equals(amazonStoreAvailable)) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
            return setStoreToBuyFrom(Store.AMAZON_STORE);
        } else if (googleAuthorisation != null && PPConfig.showDebugLog()) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
            return setStoreToBuyFrom(Store.GOOGLE_STORE);

        }

        PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
        // Stores UNDEFINED, so the next call repeats detection.
        return storeToBuyFrom = Store.UNDEFINED;

    }

    public String price(String productIdentifier) {
        Store store = findStoreToBuyFrom();
        String price = null;
        switch (store) {
            case AMAZON_STORE:
                // Casts to the concrete types; an UNDEFINED store returns null.
                price = ((AmazonAuthorisation) amazonAuthorisation).price(productIdentifier);
                PPLog.Log("KGMultipleStoreAuthorisation Amazon item price %s -> %s (store: %s)", productIdentifier, price == null ? "NULL" : price, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                price = ((GoogleAuthorisation) googleAuthorisation).price(productIdentifier);
                PPLog.Log("KGMultipleStoreAuthorisation Google item price %s -> %s (store: %s)", productIdentifier, price == null ? "NULL" : price, storeToBuyFrom);
                break;
            case UNDEFINED:
        }

        return price;
    }

    public double getPriceValue(String productIdentifier) {
        Store store = findStoreToBuyFrom();
        double price = 0;
        switch (store) {
            case AMAZON_STORE:
                // Amazon supplies no numeric price here, so it reports 0; UNDEFINED also returns
                // 0.
                price = 0d;
                PPLog.Log("KGMultipleStoreAuthorisation Amazon item price value %s -> %s (store: %s)", productIdentifier, price, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                price = ((GoogleAuthorisation) googleAuthorisation).priceValue(productIdentifier);
                PPLog.Log("KGMultipleStoreAuthorisation Google item price value %s -> %s (store: %s)", productIdentifier, price, storeToBuyFrom);
                break;
            case UNDEFINED:
        }

        return price;
    }

    public String getPriceCurrency(String productIdentifier) {
        Store store = findStoreToBuyFrom();
        String currency = null;
        switch (store) {
            case AMAZON_STORE:
                // Amazon gives an empty currency while UNDEFINED gives null, so callers can tell
                // the two apart.
                currency = "";
                PPLog.Log("KGMultipleStoreAuthorisation Amazon item price currency %s -> %s (store: %s)", productIdentifier, currency, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                currency = ((GoogleAuthorisation) googleAuthorisation).priceCurrency(productIdentifier);
                PPLog.Log("KGMultipleStoreAuthorisation Google item price currency %s -> %s (store: %s)", productIdentifier, currency == null ? "NULL" : currency, storeToBuyFrom);
                break;
            case UNDEFINED:
        }
        return currency;
    }

    public String getTransactionId(Object data) {
        // An Amazon purchase response yields its receipt id and a Google purchase yields its order
        // id; any other object, including null, yields null.
        if (data instanceof PurchaseResponse) {
            Receipt aReceipt = ((PurchaseResponse) data).getReceipt();
            return aReceipt.getReceiptId();
        } else if (data instanceof Purchase) {
            return ((Purchase) data).getOrderId();
        }

        return null;
    }
	 
}
