package com.altero.pugpig.net.analytics;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** A fresh analytics manager and a config read from Config.plist that the test may change. */
public class AnalyticsTestSupport {
    public static Dictionary freshConfig() throws Exception {
        KGAnalyticsManager.sharedInstance = null;
        PPConfig config = new PPConfig().initWithListNamed("Config");
        Field dict = PPConfig.class.getDeclaredField("_configDict");
        dict.setAccessible(true);
        PPConfig.setSharedConfig(config);
        ShadowLog.clear();
        return (Dictionary) dict.get(config);
    }

    public static Dictionary dict(Object... keysAndValues) {
        Dictionary d = new Dictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            d.setObject(keysAndValues[i + 1], (String) keysAndValues[i]);
        }
        return d;
    }

    /** Whether KGLogAnalytics logged a line starting with prefix. */
    public static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
