// Stand-in for the Amazon in-app purchasing SDK's PurchasingService. There is no Amazon Appstore
// here: no user is signed in, the store lists no products, nothing is owned and no purchase goes
// through. Only a test's own call (signInUser, setOwned) changes that. Answers reach the
// registered listener on the main looper, as the SDK's do.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static String userId;
    private static final Map<String, Receipt> owned = new HashMap<>();

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        final String user = userId;
        answer(new Runnable() { public void run() {
            listener.onUserDataResponse(new UserDataResponse(user == null ? RequestStatus.FAILED : RequestStatus.SUCCESSFUL, user));
        }});
    }

    public static void getPurchaseUpdates(boolean reset) {
        final RequestStatus status = userId == null ? RequestStatus.FAILED : RequestStatus.SUCCESSFUL;
        final ArrayList<Receipt> receipts = new ArrayList<>();
        synchronized (owned) {
            if (userId != null) receipts.addAll(owned.values());
        }
        answer(new Runnable() { public void run() {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(status, receipts));
        }});
    }

    /** The store lists no products, so no asked sku gets a price. */
    public static void getProductData(Set<String> skus) {
        answer(new Runnable() { public void run() {
            listener.onProductDataResponse(new ProductDataResponse(RequestStatus.SUCCESSFUL, new HashMap<String, String>()));
        }});
    }

    /** No purchase goes through here. */
    public static void purchase(final String sku) {
        answer(new Runnable() { public void run() {
            listener.onPurchaseResponse(new PurchaseResponse(RequestStatus.FAILED, sku, null));
        }});
    }

    /** The check a receipt validator makes with the store's server. */
    public static boolean isValidReceipt(String user, String sku, String receiptId) {
        synchronized (owned) {
            Receipt receipt = owned.get(sku);
            return user != null && user.equals(userId) && receipt != null && receipt.getReceiptId().equals(receiptId);
        }
    }

    /** For tests: signs a user in to the store (null signs out). */
    public static void signInUser(String user) {
        userId = user;
    }

    /** For tests: makes the signed-in user own the sku. */
    public static void setOwned(String sku) {
        synchronized (owned) {
            owned.put(sku, new Receipt(UUID.randomUUID().toString(), sku));
        }
    }

    private static void answer(Runnable r) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(r);
    }
}
