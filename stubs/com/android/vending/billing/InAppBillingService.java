// Stand-in for the Google Play in-app billing service. There is no Play Store here: billing is
// supported, but the store lists no products, nothing is owned and no purchase goes through.
// Only a test's own call to setOwned makes a product owned. Purchases are JSON purchase data
// (orderId, productId, purchaseToken, purchaseState) as the Play service hands them over.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Owned purchases by item type + sku. */
    private static final Map<String, String> owned = new LinkedHashMap<>();

    private InAppBillingService() {}

    public static int isBillingSupported(String itemType) {
        return RESULT_OK;
    }

    /** Purchase data of the owned products of the item type. */
    public static synchronized List<String> getPurchases(String itemType) {
        List<String> purchases = new ArrayList<>();
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (e.getKey().startsWith(itemType + ":")) purchases.add(e.getValue());
        }
        return purchases;
    }

    /** Details (JSON with productId, price, price_amount_micros, price_currency_code) of the listed skus the store sells: none. */
    public static List<String> getSkuDetails(String itemType, List<String> skus) {
        return new ArrayList<>();
    }

    /** Asks to buy a sku; no purchase goes through here. */
    public static int purchase(String sku, String itemType) {
        return RESULT_USER_CANCELED;
    }

    /** The check a receipt validator makes with Google's server: is the token an owned purchase of the sku. */
    public static synchronized boolean isValidPurchase(String sku, String purchaseToken) {
        for (String data : owned.values()) {
            try {
                JSONObject o = new JSONObject(data);
                if (sku.equals(o.getString("productId")) && o.getString("purchaseToken").equals(purchaseToken)) return true;
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /** Uses up an owned purchase, which then may be bought again. */
    public static synchronized int consumePurchase(String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (e.getValue().contains("\"" + purchaseToken + "\"")) {
                owned.remove(e.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** For tests: the user owns the sku; answers the purchase token. */
    public static synchronized String setOwned(String sku, String itemType) {
        String token = UUID.randomUUID().toString();
        try {
            owned.put(itemType + ":" + sku, new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", sku).put("purchaseToken", token).put("purchaseState", 0).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }
}
