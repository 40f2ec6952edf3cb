package com.altero.pugpig.container;

import com.altero.pugpig.util.URLUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An HTML application cache manifest ("CACHE MANIFEST" then one URL a line). Entries of the
 * explicit and CACHE: sections are kept; NETWORK:, FALLBACK: and comments are skipped. Entries
 * resolve against the base URL, which is the manifest's own URL unless set.
 */
public class HTMLManifest {
    private final ArrayList<String> entries = new ArrayList<>();
    private URL baseURL;
    private boolean valid;

    /**
     * Always returns this; an unreadable or malformed manifest leaves cacheURLs() null.
     */
    public Object initWithContentsOfURL(URL url) {
        // Set before reading, so a later setBaseURL call overrides it.
        baseURL = url;
        try (InputStream in = url.openStream()) {
            initWithString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Only a failed read lands here. Parsing problems just leave valid false.
            valid = false;
        }
        return this;
    }

    public Object initWithString(String text) {
        // Accepts CRLF, LF and CR line endings.
        String[] lines = text.split("\r\n|\n|\r");
        // The first line must start with "CACHE MANIFEST". Empty text gives one empty line, so it
        // is invalid.
        valid = lines.length > 0 && lines[0].startsWith("CACHE MANIFEST");
        boolean caching = true;
        // Starts after the header, inside the explicit section, which caches.
        for (int i = 1; valid && i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A section header is one word ending in a colon. Only CACHE: turns caching back on.
            if (line.endsWith(":") && line.indexOf(' ') == -1) {
                caching = line.equals("CACHE:");
            } else if (caching) {
                entries.add(line);
            }
        }
        return this;
    }

    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    public ArrayList<URL> cacheURLs() {
        if (!valid) {
            return null;
        }
        ArrayList<URL> urls = new ArrayList<>();
        for (String entry : entries) {
            // Entries that can't be made into a URL are dropped.
            URL url = baseURL != null ? URLUtils.URLWithString(entry, baseURL) : URLUtils.URLWithString(entry);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }
}
