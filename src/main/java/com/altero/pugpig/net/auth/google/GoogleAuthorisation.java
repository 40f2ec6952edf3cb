/*
 * Checks, buys and redeems Google Play products through the in-app billing service. A product
 * identifier is mapped to a sku, and the service's owned purchases are searched for that sku. If
 * none is found, the sku is bought and the outcome is posted as a KGAuthChangeNotification. The
 * owned purchase's token is then sent with the sku and identifier to the validation URL, and
 * PugpigAuthorisation turns the reply into credentials. The static public key must be set before
 * any instance is built, and the price methods read the store's sku details.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Single issues bought in Google Play: the sku of an issue is the prefix followed by its product
 * identifier, in lower case as Play requires. An owned purchase is exchanged for the issue's
 * credentials at the validation endpoint, which checks its token with Google.
 */
public class GoogleAuthorisation implements Authorisation {
    /**
     * Shared by every instance and returned by key(); setPublicKey must run before the
     * constructor, which rejects a null or empty key.
     */
    private static String publicKey;

    private final String validationUrl;
    private final String skuPrefix;
    /**
     * Billing item type passed to every service call; the public constructor uses one-off in-app
     * items.
     */
    final String itemType;

    public static void setPublicKey(String base64PublicKey) {
        publicKey = base64PublicKey;
    }

    public GoogleAuthorisation(String validationUrl, String skuPrefix) {
        this(validationUrl, skuPrefix, InAppBillingService.ITEM_TYPE_INAPP);
    }

    GoogleAuthorisation(String validationUrl, String skuPrefix, String itemType) {
        if (publicKey == null || publicKey.length() == 0 || URLUtils.URLWithString(validationUrl) == null) {
            throw new IllegalArgumentException("Google Play needs a public key and a validation URL");
        }
        this.validationUrl = validationUrl;
        // A null prefix becomes empty, so concatenation doesn't put the text "null" in front of
        // every sku.
        this.skuPrefix = skuPrefix == null ? "" : skuPrefix;
        this.itemType = itemType;
    }

    String sku(String productIdentifier) {
        // Locale.US keeps the lowering independent of the device language; for example prefix
        // "mag_" and identifier "Issue7" give "mag_issue7".
        return (skuPrefix + productIdentifier).toLowerCase(Locale.US);
    }

    public Boolean storeIsAvailable() {
        return InAppBillingService.isBillingSupported(itemType) == InAppBillingService.RESULT_OK;
    }

    /**
     * Linear search of the owned purchases for an exact sku match. Entries whose JSON doesn't
     * parse, or that lack productId or purchaseToken, are skipped, and null means not owned.
     */
    Purchase purchaseForSku(String sku) {
        for (String data : InAppBillingService.getPurchases(itemType)) {
            try {
                Purchase purchase = new Purchase(data);
                if (purchase.getSku().equals(sku)) {
                    return purchase;
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /** Buys the sku and tells KGAuthChangeNotification observers how it went; null if it didn't go through. */
    Purchase buy(String sku, String identifier) {
        Purchase purchase = null;
        // The owned purchases are read only after a successful purchase call, so any other result
        // leaves purchase null.
        if (InAppBillingService.purchase(sku, itemType) == InAppBillingService.RESULT_OK) {
            purchase = purchaseForSku(sku);
        }
        Dictionary info = new Dictionary();
        info.setObject("Google", "provider");
        // The change type is error when nothing is owned afterwards, subscribe for subscription
        // items, and purchase otherwise.
        info.setObject(purchase == null ? ChangeType.error : InAppBillingService.ITEM_TYPE_SUBS.equals(itemType) ? ChangeType.subscribe : ChangeType.purchase, "type");
        info.setObject(identifier, "identifier");
        if (purchase != null) {
            info.setObject(purchase, "extra");
        }
        NotificationCenter.postNotification("KGAuthChangeNotification", this, info);
        return purchase;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return purchaseForSku(sku(productIdentifier)) != null;
    }

    @Override
    public String key() {
        return publicKey;
    }

    /** An issue that isn't owned is bought first. */
    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {
        String sku = sku(productIdentifier);
        Purchase purchase = purchaseForSku(sku);
        if (purchase == null) {
            purchase = buy(sku, productIdentifier);
        }
        if (purchase == null) {
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-3));
            return;
        }
        try {
            // Parameters are joined with '&' when the validation URL already has a query, and with
            // '?' otherwise; each value is URL-encoded as UTF-8.
            String url = validationUrl + (validationUrl.contains("?") ? "&" : "?") + "product_sku=" + URLEncoder.encode(sku, "UTF-8")
                    + "&token=" + URLEncoder.encode(purchase.getToken(), "UTF-8") + "&productid=" + URLEncoder.encode(productIdentifier, "UTF-8");
            PugpigAuthorisation.requestCredentials(url, false, productIdentifier, authCompletionHandler);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject details(String productIdentifier) {
        // Asks the store for one sku and uses the first entry; an empty list or unparsable JSON
        // gives null.
        List<String> details = InAppBillingService.getSkuDetails(itemType, Collections.singletonList(sku(productIdentifier)));
        try {
            return details.isEmpty() ? null : new JSONObject(details.get(0));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The price as the store shows it, null when the store doesn't sell the product. */
    public String price(String productIdentifier) {
        JSONObject details = details(productIdentifier);
        return details == null ? null : details.optString("price", null);
    }

    public double priceValue(String productIdentifier) {
        JSONObject details = details(productIdentifier);
        // Micros are millionths of the currency unit, so 4990000 gives 4.99; a product without
        // details, or without that field, gives 0.
        return details == null ? 0 : details.optLong("price_amount_micros") / 1000000d;
    }

    public String priceCurrency(String productIdentifier) {
        JSONObject details = details(productIdentifier);
        return details == null ? null : details.optString("price_currency_code", null);
    }
}
