/*
 * Checks which manifest entries become cache URLs, and that text without the manifest header gives
 * null.
 */
package com.altero.pugpig.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

public class HTMLManifestTest {

    @Test
    public void onlyExplicitAndCacheSectionEntriesAreCachedAgainstTheBase() throws Exception {
        // Only style.css (before any section header) and img/a.png (under CACHE:) are kept; the
        // NETWORK and FALLBACK entries and the # line are dropped, and the kept paths resolve
        // beside the appcache file.
        HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithString(
                "CACHE MANIFEST\n# v1\nstyle.css\nNETWORK:\n*\nlive.json\nCACHE:\nimg/a.png\nFALLBACK:\n/ offline.html\n");
        manifest.setBaseURL(new URL("http:///issues/issue1/pages.appcache"));

        assertEquals("[http:/issues/issue1/style.css, http:/issues/issue1/img/a.png]", manifest.cacheURLs().toString());
    }

    @Test
    public void aFileWithoutTheManifestHeaderHasNoCacheURLs() {
        assertNull(((HTMLManifest) new HTMLManifest().initWithString("style.css\n")).cacheURLs());
    }
}
