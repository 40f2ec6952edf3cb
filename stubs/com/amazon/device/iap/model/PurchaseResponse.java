// Stand-in for the Amazon in-app purchasing SDK's answer to a purchase.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    private final RequestStatus status;
    private final String sku;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, String sku, Receipt receipt) {
        this.status = status;
        this.sku = sku;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() { return status; }

    public String getSku() { return sku; }

    public Receipt getReceipt() { return receipt; }
}
