package com.altero.pugpig.net.analytics;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * A fresh analytics manager and a config read from Config.plist that the test may change; both are
 * dropped afterwards so later tests start from Config.plist again.
 */
public class AnalyticsTestSupport extends ExternalResource {
    public Dictionary config;

    @Override
    protected void before() throws Exception {
        // Cleared first so the manager is built again against the config set below.
        KGAnalyticsManager.sharedInstance = null;
        PPConfig shared = new PPConfig().initWithListNamed("Config");
        // The dictionary is private; reading it by reflection lets tests edit the very object the
        // shared config uses.
        Field dict = PPConfig.class.getDeclaredField("_configDict");
        dict.setAccessible(true);
        config = (Dictionary) dict.get(shared);
        // Later edits to config still reach the shared config because it is the same dictionary.
        PPConfig.setSharedConfig(shared);
        // Cleared so logged() only sees lines from this test.
        ShadowLog.clear();
    }

    @Override
    protected void after() {
        PPConfig.setSharedConfig(null);
        KGAnalyticsManager.sharedInstance = null;
    }

    public static Dictionary dict(Object... keysAndValues) {
        Dictionary d = new Dictionary();
        // Arguments alternate key then value: dict("A", 1) puts 1 under "A". Keys must be strings,
        // and an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            d.setObject(keysAndValues[i + 1], (String) keysAndValues[i]);
        }
        return d;
    }

    /** Whether KGLogAnalytics logged a line starting with prefix. */
    public static boolean logged(String prefix) {
        // Only lines under the "Pugpig" tag are searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
