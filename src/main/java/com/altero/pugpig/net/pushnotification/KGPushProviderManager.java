/*
 * Fans each notification out to every registered push provider, in the order they were added,
 * through a lazily created shared instance. Providers are added with addPushProvider, and the list
 * is created on first use.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class KGPushProviderManager implements KGPushProvider {
    private static KGPushProviderManager sharedInstance;
    private ArrayList<KGPushProvider> _delegates;

    /**
     * Created lazily, so didReceiveNotification before any add simply loops over an empty list.
     */
    private ArrayList<KGPushProvider> delegates() {
        if (_delegates == null) {
            _delegates = new ArrayList<>();
        }

        return _delegates;
    }

    public static KGPushProviderManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = (KGPushProviderManager) new KGPushProviderManager().init();
        }

        return sharedInstance;
    }

    public KGPushProviderManager() {
    }

    @Override
    public Object init() {
        return this;
    }

    @Override
    public Object init(Dictionary config) {
        return this;
    }

    @Override
    public void didReceiveNotification(Dictionary userInfo) {
        // Duplicates are not filtered, so a provider added twice receives each notification twice.
        for (KGPushProvider pushProvider : delegates()) {
            pushProvider.didReceiveNotification(userInfo);
        }
    }

    public void addPushProvider(KGPushProvider pushProvider) {
        delegates().add(pushProvider);
    }
}
