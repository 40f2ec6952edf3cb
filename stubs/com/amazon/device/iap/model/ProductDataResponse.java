// Stand-in for the Amazon in-app purchasing SDK's answer about products: prices by sku.
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {
    private final RequestStatus status;
    private final Map<String, String> prices;

    public ProductDataResponse(RequestStatus status, Map<String, String> prices) {
        this.status = status;
        this.prices = prices;
    }

    public RequestStatus getRequestStatus() { return status; }

    public Map<String, String> getPrices() { return prices; }
}
