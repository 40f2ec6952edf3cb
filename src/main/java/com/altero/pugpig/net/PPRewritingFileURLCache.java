package com.altero.pugpig.net;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A FileURLCache that rewrites absolute links to the content server inside downloaded text (HTML,
 * CSS, XML, manifests) into links to the cached copies, so pages read offline find their assets.
 */
public class PPRewritingFileURLCache extends FileURLCache {

    @Override
    protected byte[] contentToStore(URL url, URLResponse response, byte[] data) {
        String type = response.contentType();
        // Bodies that are not text and not XML, or that have no content type, are stored
        // unchanged.
        if (type == null || !(type.startsWith("text/") || type.contains("xml"))) {
            return data;
        }
        String origin = url.getProtocol() + "://" + url.getAuthority() + "/";
        String text = new String(data, StandardCharsets.UTF_8);
        if (!text.contains(origin)) {
            return data;
        }
        return text.replace(origin, root.toURI().toString()).getBytes(StandardCharsets.UTF_8);
    }
}
