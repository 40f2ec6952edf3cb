package com.altero.pugpig.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens URLs of the app's own scheme as the local files that their paths name.
 */
public class PugpigStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Scheme, host and query are dropped. A URL with path /data/a.html opens
        // file:/data/a.html.
        return new URL("file", "", url.getPath()).openConnection();
    }
}
