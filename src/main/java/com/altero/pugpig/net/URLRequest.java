package com.altero.pugpig.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A GET request for a URL, with whether HTTP caches may answer it and a timeout in seconds.
 */
public class URLRequest {
    private final URL url;
    private final boolean useCaches;
    private final float timeoutInterval;

    public URLRequest(URL url) {
        this(url, true, 60.0f);
    }

    public URLRequest(URL url, boolean useCaches, float timeoutInterval) {
        this.url = url;
        this.useCaches = useCaches;
        this.timeoutInterval = timeoutInterval;
    }

    public URL url() {
        return url;
    }

    /**
     * Performs the request on the calling thread. The body of an error status is returned too; only
     * a transport failure throws.
     */
    byte[] send(URLResponse[] response) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(useCaches);
        connection.setConnectTimeout((int) (timeoutInterval * 1000));
        connection.setReadTimeout((int) (timeoutInterval * 1000));
        int status = 200;
        InputStream in;
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            status = http.getResponseCode();
            in = status >= 400 ? http.getErrorStream() : http.getInputStream();
        } else {
            in = connection.getInputStream();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        response[0] = new URLResponse(url, status, connection.getContentType(), connection.getHeaderField("Cache-Control"), connection.getLastModified());
        return out.toByteArray();
    }
}
