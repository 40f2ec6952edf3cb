/*
 * Holds a subscription's sku, description and availability flag, which starts true, and reports
 * Google availability only when an attached Google authorisation's store is available.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;

class KGMultipleStoreSubscription {

	boolean available;
	String sku;
	String description;
	GoogleSubscriptionAuthorisation googleSubscriptionAuthorisation;

    public KGMultipleStoreSubscription() {
        super();
        this.available = true;
    }

    
    boolean googleStoreIsAvailable() {
        return googleSubscriptionAuthorisation != null && googleSubscriptionAuthorisation.storeIsAvailable();
       
    }
    
    
}
