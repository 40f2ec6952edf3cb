/*
 * Checks delayed calls that are looked up by method name on a target. Dispatch queues a call after
 * a delay and can cancel it, while PPDispatchUtils.performNewSelectorAfterDelay replaces a pending
 * call of the same name, so only the latest argument arrives. Time moves only when the test
 * advances the main looper.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    static class Target {
        final ArrayList<String> calls = new ArrayList<String>();

        /**
         * showPaywall is private and searchText is package-private, so the lookup by name must
         * reach methods that are not public.
         */
        private void showPaywall() { calls.add("showPaywall"); }

        void searchText(String text) { calls.add("search " + text); }
    }

    @Test
    public void delayedCallsRunByNameAfterTheirDelayUnlessCancelled() {
        Target target = new Target();
        Dispatch.performSelectorAfterDelay(target, "showPaywall", null, 1.0);
        PPDispatchUtils.performNewSelectorAfterDelay(target, "searchText", "a", 0.5);
        // This request replaces the one for "a". At 600 ms only "search ab" has run, and
        // showPaywall, due at 1 s, has not.
        PPDispatchUtils.performNewSelectorAfterDelay(target, "searchText", "ab", 0.5);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("[search ab]", target.calls.toString());

        // Cancelling showPaywall while it is still pending means it never runs, even 2 s later.
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, "showPaywall", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[search ab]", target.calls.toString());

        // A new request made after the cancel runs normally, 0.2 s later.
        Dispatch.performSelectorAfterDelay(target, "showPaywall", null, 0.2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[search ab, showPaywall]", target.calls.toString());
    }
}
