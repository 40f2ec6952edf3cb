// Stand-in for the Amazon in-app purchasing SDK's PurchasingService. There is no Amazon Appstore
// here: no user is signed in, the store lists no products, nothing is owned and no purchase goes
// through. Answers reach the registered listener on the main looper, as the SDK's do.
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
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** No user is signed in to the store. */
    public static void getUserData() {
        answer(new Runnable() { public void run() {
            listener.onUserDataResponse(new UserDataResponse(RequestStatus.FAILED, null));
        }});
    }

    /** Without a signed-in user there are no receipts to list. */
    public static void getPurchaseUpdates(boolean reset) {
        answer(new Runnable() { public void run() {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.FAILED, new ArrayList<Receipt>()));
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

    /** The check a receipt validator makes with the store's server: no user is signed in, so no receipt is theirs. */
    public static boolean isValidReceipt(String user, String sku, String receiptId) {
        return false;
    }

    private static void answer(Runnable r) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(r);
    }
}
