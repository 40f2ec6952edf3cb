package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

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
    private Dictionary headers;

    /**
     * Allows HTTP caches and waits up to 60 seconds.
     */
    public URLRequest(URL url) {
        this(url, true, 60.0f);
    }

    public URLRequest(URL url, boolean useCaches, float timeoutInterval) {
        this.url = url;
        this.useCaches = useCaches;
        this.timeoutInterval = timeoutInterval;
    }

    /** Header fields sent with the request (such as the credentials of paid content). */
    void setHeaders(Dictionary headers) {
        this.headers = headers;
    }

    /**
     * Performs the request on the calling thread. The body of an error status is returned too; only
     * a transport failure throws.
     */
    byte[] send(URLResponse[] response) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(useCaches);
        // Seconds become milliseconds, so 30.0f gives 30000. The limit applies separately to
        // connecting and to reading.
        connection.setConnectTimeout((int) (timeoutInterval * 1000));
        connection.setReadTimeout((int) (timeoutInterval * 1000));
        if (headers != null) {
            for (Object key : headers.allKeys()) {
                // Keys and values must be Strings.
                connection.setRequestProperty((String) key, (String) headers.objectForKey((String) key));
            }
        }
        // A non-HTTP connection, such as file:, counts as status 200.
        int status = 200;
        InputStream in;
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // From status 400 up, the body comes from the error stream. When that stream is null,
            // the body is empty.
            status = http.getResponseCode();
            in = status >= 400 ? http.getErrorStream() : http.getInputStream();
        } else {
            in = connection.getInputStream();
        }
        byte[] data = new byte[0];
        if (in != null) {
            try (InputStream body = in) {
                data = body.readAllBytes();
            }
        }
        // Filled in only after the body has been read. getLastModified gives 0 when the header is
        // absent.
        response[0] = new URLResponse(status, connection.getContentType(), connection.getHeaderField("Cache-Control"), connection.getLastModified());
        return data;
    }
}
