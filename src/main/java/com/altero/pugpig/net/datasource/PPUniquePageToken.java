/*
 * Identifies a page so it can be found again in the same or another data source, and so it can be
 * stored between runs. A token holds a unique id, a URL, or both, and the factory methods never
 * build one with neither. Lookup prefers the unique id when the data source can report ids.
 * Serialisation writes only strings, and a URL under the document cache is recorded as a
 * cache-relative path, which uniqueTokenWithSerialisedDictionary rebuilds against the cache root.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Names a page independently of how a data source is filtered: by its unique id when it has one,
 * otherwise by its URL.
 */
public class PPUniquePageToken {
    private static final String uniqueIdKey = "uniqueId";
    private static final String pathKey = "path";
    private static final String urlKey = "url";

    /**
     * At least one of these is non-null in any instance, which equals and hashCode rely on.
     */
    private final String uniqueId;
    private final URL url;

    private PPUniquePageToken(String uniqueId, URL url) {
        this.uniqueId = uniqueId;
        this.url = url;
    }

    public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            return null;
        }
        // Only extended data sources report page ids; with other sources the token rests on the
        // URL alone.
        String uniqueId = (dataSource instanceof DocumentExtendedDataSource) ? ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(pageNumber) : null;
        URL url = dataSource.urlForPageNumber(pageNumber);
        return (uniqueId == null && url == null) ? null : new PPUniquePageToken(uniqueId, url);
    }

    public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource) {
        if (token == null || dataSource == null) {
            return -1;
        }
        // With an id and an extended source, the id alone decides, so a page whose URL matches but
        // whose id differs is not found. Otherwise the URL is looked up.
        if (token.uniqueId != null && dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource eds = (DocumentExtendedDataSource) dataSource;
            for (int i = 0; i < eds.numberOfPages(); i++) {
                if (token.uniqueId.equals(eds.uniqueIdForPageNumber(i))) {
                    return i;
                }
            }
            return -1;
        }
        return token.url != null ? dataSource.pageNumberForURL(token.url) : -1;
    }

    /**
     * The token as strings only; a URL inside the cache is kept relative to the cache, so the
     * token still resolves if the cache moves.
     */
    public Dictionary serialisableDictionaryWithCache(DocumentCache cache) {
        Dictionary dict = new Dictionary();
        if (uniqueId != null) {
            dict.setObject(uniqueId, uniqueIdKey);
        }
        if (url != null) {
            String cachePath = cache != null ? cacheRoot(cache).getPath() : null;
            // Example: a cache root path of /cache/ and a page path of /cache/issue1/p3.html with
            // query v=2 store "issue1/p3.html?v=2" under path.
            if (cachePath != null && url.getPath().startsWith(cachePath)) {
                dict.setObject(url.getPath().substring(cachePath.length()) + (url.getQuery() != null ? "?" + url.getQuery() : ""), pathKey);
            } else {
                dict.setObject(url.toString(), urlKey);
            }
        }
        return dict.count() > 0 ? dict : null;
    }

    public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary dict, DocumentCache cache) {
        if (dict == null) {
            return null;
        }
        String uniqueId = (String) dict.objectForKey(uniqueIdKey);
        URL url = null;
        String path = (String) dict.objectForKey(pathKey);
        // A stored path needs the cache to resolve it; without a cache, only a stored absolute url
        // can rebuild the URL.
        if (path != null && cache != null) {
            url = URLUtils.URLWithString(path, cacheRoot(cache));
        } else if (dict.objectForKey(urlKey) != null) {
            url = URLUtils.URLWithString((String) dict.objectForKey(urlKey));
        }
        return (uniqueId == null && url == null) ? null : new PPUniquePageToken(uniqueId, url);
    }

    private static URL cacheRoot(DocumentCache cache) {
        // The cache's URL for a root URL with no host; its path is the prefix removed from stored
        // paths and used to resolve them again.
        return cache.cacheURLForURL(URLUtils.URLWithString("http:///"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PPUniquePageToken)) {
            return false;
        }
        PPUniquePageToken other = (PPUniquePageToken) o;
        // If either side has an id, the ids alone decide equality; only two id-less tokens compare
        // their URLs as strings, matching hashCode.
        if (uniqueId != null || other.uniqueId != null) {
            return uniqueId != null && uniqueId.equals(other.uniqueId);
        }
        return url.toString().equals(other.url.toString());
    }

    @Override
    public int hashCode() {
        return uniqueId != null ? uniqueId.hashCode() : url.toString().hashCode();
    }
}
