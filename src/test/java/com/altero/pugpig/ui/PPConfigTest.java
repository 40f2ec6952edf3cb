package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPConfigTest {
    @Test
    public void readsConfigPlistAndFallsBackToDefaultsWithoutIt() {
        PPConfig config = new PPConfig().initWithListNamed("Config");
        assertEquals("http://127.0.0.1:8642/opds.xml", ((Dictionary) config.endpoints().get(0)).objectForKey("URL"));
        assertTrue(config.enableSearch());
        assertFalse(config.enableAutoDocumentOpen());

        PPConfig missing = new PPConfig().initWithListNamed("NoSuchConfig");
        assertTrue(missing.endpoints().isEmpty());
        assertTrue(missing.enableSandboxReset());
    }
}
