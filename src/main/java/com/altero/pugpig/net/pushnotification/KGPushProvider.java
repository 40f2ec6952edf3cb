package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push notification service. AppDelegate creates the one named under "Push Provider" in the
 * config and calls init(Dictionary) with that entry's other keys.
 */
public interface KGPushProvider {
    Object init();

    Object init(Dictionary config);

    void didReceiveNotification(Dictionary userInfo);
}
