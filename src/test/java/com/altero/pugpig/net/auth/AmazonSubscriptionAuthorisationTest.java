/*
 * Asks the Amazon subscription authorisation for credentials when no Amazon user is signed in, and
 * expects the handler's error to have code -1. The store URL points at port 1 on the loopback
 * address. The assertion runs straight after the call with no waiting, so the handler must already
 * have run when requestCredentialsForProductIdentifier returns.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonSubscriptionAuthorisationTest {

    @Test
    public void answersMinusOneWhenNoAmazonUserIsSignedIn() {
        AmazonSubscriptionAuthorisation auth = new AmazonSubscriptionAuthorisation("http://127.0.0.1:1/store/amazon", "sample.subscription");
        final AuthError[] result = new AuthError[1];
        auth.requestCredentialsForProductIdentifier("sample.special", new Authorisation.AuthCompletionHandler() {
            public void run(String productIdentifier, String userName, String password, Dictionary httpHeaders, AuthError error) {
                result[0] = error;
            }
        });
        assertEquals(-1, result[0].code());
    }
}
