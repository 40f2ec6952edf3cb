package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPThemeTest {
    @Test
    public void givesConfiguredColourAndNotSetValueForMissingKey() {
        PPTheme theme = PPTheme.currentTheme();

        // Theme.plist in the assets sets Toolbar.BackgroundColor to #2E4A7D.
        assertEquals(0xFF2E4A7D, theme.colorForKey("Toolbar.BackgroundColor"));
        assertEquals(0x010101, theme.colorForKey("Feeds.Title.TextColor"));
        assertEquals(0xFF000000, theme.colorForKey("Toolbar.ActionSheet.TintColor", 0xFF000000));
    }
}
