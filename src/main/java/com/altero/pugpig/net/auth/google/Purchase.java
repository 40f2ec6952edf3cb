package com.altero.pugpig.net.auth.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product owned in Google Play, read from the purchase data that the billing service hands over.
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        // The order id is optional and becomes an empty string when absent.
        this.orderId = o.optString("orderId");
        // A missing productId or purchaseToken throws JSONException, and purchaseForSku then skips
        // that purchase.
        this.sku = o.getString("productId");
        this.token = o.getString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
