package com.altero.pugpig.net;

/**
 * The status and the headers of a completed request that the caches use.
 */
public class URLResponse {
    private final int statusCode;
    private final String contentType;
    private final String cacheControl;
    private final long lastModified;

    URLResponse(int statusCode, String contentType, String cacheControl, long lastModified) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.cacheControl = cacheControl;
        this.lastModified = lastModified;
    }

    public boolean isSuccess() {
        // Only 2xx counts as success, so a 304 does too little to be stored.
        return statusCode >= 200 && statusCode < 300;
    }

    public String contentType() {
        return contentType;
    }

    /**
     * The max-age of the Cache-Control header in seconds, or -1 when there is none.
     */
    public long maxAge() {
        if (cacheControl != null) {
            // The first max-age directive wins. For example, "no-cache, max-age=600" gives 600,
            // while "max-age=abc" gives -1. "s-maxage" never matches.
            for (String directive : cacheControl.split(",")) {
                directive = directive.trim();
                if (directive.startsWith("max-age=")) {
                    try {
                        return Long.parseLong(directive.substring(8));
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The Last-Modified time in milliseconds, or 0 when unknown.
     */
    public long lastModified() {
        return lastModified;
    }
}
