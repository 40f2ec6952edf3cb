package com.altero.pugpig.net.auth.google;

import com.android.vending.billing.InAppBillingService;

/**
 * One Google Play subscription: while it is owned, every issue is, and its purchase is exchanged
 * for an issue's credentials at the validation endpoint.
 */
public class GoogleSubscriptionAuthorisation extends GoogleAuthorisation {
    private final String subscriptionSku;

    public GoogleSubscriptionAuthorisation(String validationUrl, String subscriptionSku) {
        // The subscription sku is passed as the prefix too, but sku() is overridden, so it never
        // takes part in a lookup.
        super(validationUrl, subscriptionSku, InAppBillingService.ITEM_TYPE_SUBS);
        this.subscriptionSku = subscriptionSku;
    }

    @Override
    String sku(String productIdentifier) {
        // Every issue maps to the one subscription sku, so while it is owned every issue counts as
        // purchased. It is used as given, without lower-casing.
        return subscriptionSku;
    }

    public boolean isSubscribed() {
        return purchaseForSku(subscriptionSku) != null;
    }

    public String price() {
        return price(subscriptionSku);
    }

    public void subscribe() {
        // With no issue involved, the sku also serves as the notification's identifier.
        buy(subscriptionSku, subscriptionSku);
    }
}
