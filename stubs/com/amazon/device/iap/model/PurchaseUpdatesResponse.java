// Stand-in for the Amazon in-app purchasing SDK's list of the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    private final RequestStatus status;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() { return status; }

    public List<Receipt> getReceipts() { return receipts; }
}
