package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URLEncoder;

/**
 * Single issues bought in the Amazon Appstore: the sku of an issue is the prefix followed by its
 * product identifier. The receipt of an owned sku is exchanged for the credentials at the
 * validator endpoint.
 */
public class AmazonAuthorisation implements Authorisation {
    private final AmazonManager manager;
    private final String endPoint;
    private final String skuPrefix;

    public AmazonAuthorisation(String endPoint, String skuPrefix) {
        if (URLUtils.URLWithString(endPoint) == null) {
            throw new IllegalArgumentException("Amazon needs a validator URL");
        }
        this.manager = AmazonManager.registerInstance();
        this.endPoint = endPoint + "?user_id=%s&product_sku=%s&token=%s&productid=%s";
        this.skuPrefix = skuPrefix == null ? "" : skuPrefix;
    }

    public String price(String productIdentifier) {
        return manager.price(skuPrefix + productIdentifier);
    }

    public Boolean storeIsAvailable() {
        return AmazonManager.storeIsAvailableFlag;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return manager.hasPurchased(skuPrefix + productIdentifier);
    }

    @Override
    public String key() {
        return null;
    }

    /** An issue that isn't owned is bought first. */
    @Override
    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler authCompletionHandler) {
        final String sku = skuPrefix + productIdentifier;
        if (!manager.isLoggedIn()) {
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
        } else if (manager.hasPurchased(sku)) {
            validate(productIdentifier, sku, authCompletionHandler);
        } else {
            manager.purchase(sku, ChangeType.purchase, new RunnableWith<Boolean>() {
                public void run(Boolean success) {
                    if (success) {
                        validate(productIdentifier, sku, authCompletionHandler);
                    } else {
                        authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-3));
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void validate(String productIdentifier, String sku, AuthCompletionHandler authCompletionHandler) {
        String url = String.format(endPoint, URLEncoder.encode(manager.activeUserId()), URLEncoder.encode(sku),
                URLEncoder.encode(manager.tokenForSku(sku)), URLEncoder.encode(productIdentifier));
        PugpigAuthorisation.requestCredentials(url, false, productIdentifier, authCompletionHandler);
    }
}
