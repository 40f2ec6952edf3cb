/*
 * Wraps the Amazon purchasing service in one lazily created listener that caches what the store
 * reports. Registration asks for the store user, and a successful answer sets the user and then
 * asks for all receipts, filling the sku-to-receipt map that decides ownership. Prices are
 * requested at most once per sku and cached when they arrive. A purchase parks its change type and
 * completion under its sku until onPurchaseResponse removes them, records the receipt, posts a
 * KGAuthChangeNotification and reports success to the completion.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The one listener of the Amazon Appstore: keeps the signed-in store user, the receipts of the
 * skus they own and the prices asked for, and runs purchases.
 */
public class AmazonManager implements PurchasingListener {
    /** Null until the store has answered; then whether a store user could be read. */
    static Boolean storeIsAvailableFlag;

    /**
     * Created by the first registerInstance call and reused afterwards.
     */
    private static AmazonManager instance;

    private String userId;
    /**
     * Sku to receipt id; a sku counts as purchased exactly when it has an entry here.
     */
    private final Map<String, String> receiptIds = new HashMap<>();
    private final Map<String, String> prices = new HashMap<>();
    /**
     * Skus already requested, so a sku whose request failed keeps a null price and is not asked
     * again.
     */
    private final Set<String> pricesAsked = new HashSet<>();
    /**
     * Sku to {change type, completion or null}; a second purchase of the same sku before the
     * answer replaces the first entry.
     */
    private final Map<String, Object[]> pendingPurchases = new HashMap<>();

    static AmazonManager registerInstance() {
        if (instance == null) {
            instance = new AmazonManager();
            PurchasingService.registerListener(Application.context(), instance);
            // The answer arrives in onUserDataResponse.
            PurchasingService.getUserData();
        }
        return instance;
    }

    /**
     * Builds the userInfo of a KGAuthChangeNotification: provider and type always, identifier and
     * extra only when not null.
     */
    static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, String identifier, Object extra) {
        Dictionary info = new Dictionary();
        info.setObject("Amazon", "provider");
        info.setObject(type, "type");
        if (identifier != null) {
            info.setObject(identifier, "identifier");
        }
        if (extra != null) {
            info.setObject(extra, "extra");
        }
        return info;
    }

    String activeUserId() {
        return userId;
    }

    boolean isLoggedIn() {
        return userId != null;
    }

    boolean hasPurchased(String sku) {
        return receiptIds.containsKey(sku);
    }

    String tokenForSku(String sku) {
        return receiptIds.get(sku);
    }

    /** Null until the store has told the price; the first call asks it. */
    String price(String sku) {
        // Set.add is true only the first time, so each sku triggers one product data request.
        if (pricesAsked.add(sku)) {
            PurchasingService.getProductData(Collections.singleton(sku));
        }
        return prices.get(sku);
    }

    /**
     * Subscribing is a purchase of the child sku tagged as a subscription, with no completion.
     */
    void subscribe(String childSku, String parentSku) {
        purchase(childSku, Authorisation.ChangeType.subscribe, null);
    }

    /** The completion, if any, learns whether the purchase went through. */
    void purchase(String sku, Authorisation.ChangeType type, RunnableWith<Boolean> completion) {
        pendingPurchases.put(sku, new Object[] { type, completion });
        PurchasingService.purchase(sku);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        boolean available = response.getRequestStatus() == RequestStatus.SUCCESSFUL;
        storeIsAvailableFlag = available;
        // A failed answer clears the user, so isLoggedIn turns false.
        userId = available ? response.getUserId() : null;
        if (available) {
            // The true flag asks for every receipt from the start, not only changes since the last
            // request.
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            // Adds the sku-to-price map of the answer; a failed answer leaves earlier prices as
            // they were.
            prices.putAll(response.getPrices());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                // A later receipt for the same sku overwrites the earlier receipt id.
                receiptIds.put(receipt.getSku(), receipt.getReceiptId());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Removed before anything else, so the entry is cleared whatever the outcome.
        Object[] pending = pendingPurchases.remove(response.getSku());
        // Success needs both a successful status and a receipt.
        boolean success = response.getRequestStatus() == RequestStatus.SUCCESSFUL && response.getReceipt() != null;
        if (success) {
            receiptIds.put(response.getReceipt().getSku(), response.getReceipt().getReceiptId());
        }
        // An answer with no parked entry is reported as a plain purchase.
        Authorisation.ChangeType type = pending != null ? (Authorisation.ChangeType) pending[0] : Authorisation.ChangeType.purchase;
        // A failure is posted with type error and no extra; a success carries the store's response
        // as extra.
        NotificationCenter.postNotification("KGAuthChangeNotification", this,
                buildNotificationDictionary(success ? type : Authorisation.ChangeType.error, response.getSku(), success ? response : null));
        // The completion learns the same success flag that decided the notification.
        if (pending != null && pending[1] != null) {
            ((RunnableWith<Boolean>) pending[1]).run(success);
        }
    }
}
