/*
 * Deletes files in a document's cache that the document no longer needs. gc queues documents under
 * gcLock, and one background thread takes them in order. For each, it lists every file under the
 * cache root, subtracts the needed paths and deletes the rest. The needed paths are the cached
 * source feed, the page URLs and, for Atom sources, each page's manifest assets and zip
 * enclosures, plus their .plist companions. The thread then posts to the main queue, which
 * restores state 5 and drops the document from the list.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

public class GarbageCollector {

    /**
     * Index in gcDocumentList of the next document to sweep. Entries before it are already swept
     * and wait for their main-queue removal. Guarded by gcLock.
     */
    private int gcDocumentOffset;

    private final ConditionLock gcLock = new ConditionLock();
    private final ArrayList<Document> gcDocumentList = new ArrayList<>();

    /**
     * Creates the instance and starts its single worker thread on the first call only; that thread
     * loops for the life of the process.
     */
    public static GarbageCollector sharedGarbageCollector() {
        if (sharedInstance == null) {
            sharedInstance = new GarbageCollector();

            new Thread(new Runnable() {
                public void run() {
                    sharedInstance.gcThread();
                }
            }).start();
        }

        return sharedInstance;
    }

    /**
     * The notification's object must be an Issue, and its name is used as the document UUID; an
     * unknown name does nothing.
     */
    void downloadCompleted(Notification notification) {
        Issue issue = (Issue)notification.object();
        Document doc = DocumentManager.sharedManager().documentWithUuid(issue.name());
        if (doc != null) {
            gc(doc);
        }
    }

    /**
     * Only a document in state 5 is queued. Moving it to 6 first makes further calls no-ops until
     * the main-queue step sets 5 again, and the contains check keeps out duplicates.
     */
    public void gc(final Document doc) {
        if (doc.state() == 5) {
            doc.setState(6);

            gcLock.lock();

            if (!gcDocumentList.contains(doc)) {
                gcDocumentList.add(doc);
                gcLock.signalAll();
            }

            gcLock.unlock();
        }
    }

    /**
     * Recursively gathers the canonical path of each regular file under base, so directories
     * themselves are never deleted. A file whose canonical path throws IOException is left out and
     * so is kept.
     */
    private HashSet<String> buildCachedFileList(String base) {
        HashSet<String> fileSet = new HashSet<>();

        File baseFile = new File(base);
        File[] files = baseFile.listFiles();
        for (File f : files) {
            String path = null;
            try {
                path = f.getCanonicalPath();
            } catch (IOException e) {
            }
            if (path != null) {
                if (f.isDirectory()) {
                    fileSet.addAll(buildCachedFileList(path));
                } else {
                    fileSet.add(path);
                }
            }
        }

        return fileSet;
    }

    private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
        URL baseURL = URLUtils.URLWithString("http:///");
        URL baseCacheURL = cache.cacheURLForURL(baseURL);

        String basePath = baseCacheURL.getPath();
        String urlPath = url.getPath();

        String path = urlPath.substring(basePath.length());

        return URLUtils.URLWithString(path, baseURL);
    }

    private HashSet<String> assetsForPageNumber(final int pageNumber, Document document) {
        final HashSet<String> requirements = new HashSet<>();

        try {
            // toURI().getPath() decodes percent escapes so the path matches the canonical file
            // list; the raw path is the fallback for a URL that is not a valid URI.
            requirements.add(document.dataSource().urlForPageNumber(pageNumber).toURI().getPath());
        } catch (URISyntaxException e1) {
            requirements.add(document.dataSource().urlForPageNumber(pageNumber).getPath());
        }

        if (document.dataSource() instanceof AtomFeedDataSource) {
            URL manifestUrl = ((AtomFeedDataSource) document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
            if (manifestUrl != null) {
                requirements.add(manifestUrl.getPath());

                // The manifest is read from its cached copy but given its remote URL as base.
                // Relative entries then resolve to remote URLs, which cacheURLForURL maps back
                // into the cache.
                HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(manifestUrl);
                URL remoteManifestURL = remoteURLForCacheURL(manifestUrl, document.cache());
                manifest.setBaseURL(remoteManifestURL);

                if (manifest.cacheURLs() != null) {
                    for (URL assetURL : manifest.cacheURLs()) {
                        requirements.add(getUnescapedPath(document.cache().cacheURLForURL(assetURL)));
                    }
                }
            }

            HashSet<String> enclosures = enclosuresForPageNumber(pageNumber,(AtomFeedDataSource) document.dataSource());
            requirements.addAll(enclosures);
        }

        return requirements;
    }

    private HashSet<String> enclosuresForPageNumber(final int pageNumber, AtomFeedDataSource dataSource) {
        String query = "atom:link[@rel='enclosure' and @type='application/zip']";

        final HashSet<String> enclosures = new HashSet<>();
        AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
        AtomFeed feed = entry.feed();

        Node[] enclosureNodes = feed.nodesFromQuery(query,entry.node());
        if (enclosureNodes != null) {

            for (Node node : enclosureNodes) {
                URL href = feed.urlFromQuery("@href",node);
                enclosures.add(href.getPath());
            }

        }

        return enclosures;
    }

    private String getUnescapedPath(URL url) {

        // Drops the scheme and its colon and decodes the escapes, "file:/a%20b" giving "/a b", so
        // the path matches the canonical file listing. getPath would drop the query and
        // fragment, so the whole string is used.
        return Uri.decode(url.toString().substring(url.getProtocol().length() + 1));
    }

    private void gcThread() {
        Document doc;
        HashSet<String> cachedPaths;
        HashSet<String> neededPaths;

        while (true) {
            gcLock.lock();
            while (gcDocumentOffset >= gcDocumentList.size()) {
                gcLock.await();
            }

            // The lock is released for the slow sweep so gc and the main-queue step are not
            // blocked; the document stays in the list until that step removes it.
            doc = gcDocumentList.get(gcDocumentOffset);
            gcLock.unlock();

            DocumentCache docCache = doc.cache;

            URL cacheBase = docCache.cacheURLForURL(URLUtils.URLWithString("http:///"));

            cachedPaths = buildCachedFileList(cacheBase.getPath());

            neededPaths = new HashSet<>();
            neededPaths.add(docCache.cacheURLForURL(doc.sourceURL).getPath());

            for (int i = 0; i < doc.dataSource().numberOfPages(); ++i) {
                neededPaths.addAll(assetsForPageNumber(i, doc));
            }

            cachedPaths.removeAll(neededPaths);
            // Also keep the .plist companion of every needed file
            for (String path : neededPaths) {
                cachedPaths.remove(StringUtils.stringByAppendingPathExtension(path, "plist"));
            }
            for (String staleFile : cachedPaths) {
                FileManager.removeItemAtPath(staleFile);
            }

            gcLock.lock();
            // Advancing the offset, rather than removing the entry, lets the worker move on. The
            // main-queue step pulls the offset back when it removes an earlier entry: with [A, B]
            // and offset 1, removing A at index 0 leaves [B] with offset 0.
            ++gcDocumentOffset;
            gcLock.unlock();

            final Document finalDoc = doc;
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {

                    finalDoc.setState(5);

                    gcLock.lock();
                    int offset = gcDocumentList.indexOf(finalDoc);
                    if (offset != -1) {
                        gcDocumentList.remove(offset);
                        if (offset < gcDocumentOffset) {
                            --gcDocumentOffset;
                        }

                        gcLock.signalAll();
                    }
                    gcLock.unlock();
                }
            });
        }
    }

    private static GarbageCollector sharedInstance;
}
