package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * A source of access to paid documents: it says whether a product is owned and hands out the
 * credentials that download it.
 */
public interface Authorisation {

    /** The "type" of a KGAuthChangeNotification's userInfo. */
    enum ChangeType { purchase, subscribe, error }

    interface AuthCompletionHandler {
        /** Either credentials (a user and password and/or HTTP headers) or an error. */
        void run(String productIdentifier, String userName, String password, Dictionary httpHeaders, AuthError error);
    }

    /**
     * Checked before credentials are requested.
     */
    boolean hasPurchasedProductIdentifier(String productIdentifier);

    String key();

    /**
     * The handler gets the product identifier back with the result, success or failure.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler);
}
