/*
 * Registers the test as a NetworkReachability observer by method name, then sends a connectivity
 * broadcast while no network is active. It checks that the observer ran once and that reachability
 * reads false; tearDown removes the static registration so it cannot count broadcasts sent by
 * later tests.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.altero.pugpig.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkReachabilityTest {
    private int changes;

    /**
     * Only called by name through addObserver, so nothing in the source refers to it.
     */
    @SuppressWarnings("unused")
    private void networkChange() {
        changes++;
    }

    @After
    public void tearDown() {
        NetworkReachability.removeObserver(this);
    }

    @Test
    public void observersHearOfConnectivityChanges() {
        NetworkReachability.addObserver(this, "networkChange");
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        Application.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idling it delivers the broadcast before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes);
        assertFalse(NetworkReachability.isNetworkReachable());
    }
}
