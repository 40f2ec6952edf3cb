/*
 * Checks NotificationCenter, which calls an observer's method by name when a notification with the
 * registered name is posted. A method that takes a Notification gets the posted object and user
 * info, a method with no parameters is called without them, and a name that no one registered
 * reaches no one. removeObserver with a name drops that registration, and with a null name it
 * drops all of the observer's registrations. The test ends with that call because the center is
 * reached through static methods and would otherwise keep this observer for later tests.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    static class Observer {
        final ArrayList<Object> received = new ArrayList<Object>();

        /**
         * The lookup by name reaches this private method.
         */
        private void feedChanged(Notification notification) {
            received.add(notification.object());
            received.add(notification.userInfo().objectForKey("type"));
        }

        protected void settingsChanged() {
            received.add("settingsChanged");
        }
    }

    @Test
    public void postCallsEachObserversNamedMethodWithOrWithoutTheNotification() {
        Observer observer = new Observer();
        NotificationCenter.addObserver(observer, "feedChanged", "FeedChanged", null);
        NotificationCenter.addObserver(observer, "settingsChanged", "SettingsChanged", null);

        Dictionary info = new Dictionary();
        info.setObject("error", "type");
        // feedChanged records the object "feed" and the info's type, "error".
        NotificationCenter.postNotification("FeedChanged", "feed", info);
        NotificationCenter.postNotification("SettingsChanged", null);
        NotificationCenter.postNotification("Unobserved", null);
        assertEquals("[feed, error, settingsChanged]", observer.received.toString());

        // After FeedChanged is removed, the next FeedChanged post adds nothing, while
        // SettingsChanged still reaches settingsChanged.
        NotificationCenter.removeObserver(observer, "FeedChanged", null);
        NotificationCenter.postNotification("FeedChanged", "feed", info);
        NotificationCenter.postNotification("SettingsChanged", null);
        assertEquals("[feed, error, settingsChanged, settingsChanged]", observer.received.toString());
        NotificationCenter.removeObserver(observer, null, null);
    }
}
