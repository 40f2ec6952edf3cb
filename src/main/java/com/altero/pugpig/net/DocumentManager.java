package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The documents of the OPDS feed, in feed order, each kept in its own directory under
 * files/Library/Documents. The last feed read is kept there too, so the list survives a restart.
 */
public class DocumentManager {
    /** Posted on the main thread with the OPDSFeed whenever a feed has been read. */
    public static final String OPDSChangedNotification = "KGOPDSChangedNotification";

    /**
     * Created on first use under the class lock in sharedManager().
     */
    private static DocumentManager sharedManager;
    /**
     * Falls back to FileURLCache whenever an instance of this class cannot be created.
     */
    private static Class<? extends FileURLCache> cacheClass = FileURLCache.class;
    private static boolean useCacheAge;

    private final File root;
    private final ArrayList<Document> documents = new ArrayList<>();
    /**
     * Holds Authorisation objects in the order they were added.
     */
    private final ArrayList authProviders = new ArrayList();
    private Document currentlyReadingDocument;
    private PPDownloadDelegate downloadDelegate;

    /**
     * Restores the list from the feed stored by the last successful read. If either stored file is
     * missing, an IOException leaves the list empty.
     */
    private DocumentManager() {
        root = new File(Application.context().getFilesDir(), "Library/Documents");
        root.mkdirs();
        try {
            // The feed is initialised with the URL it was read from, so that URL is read first.
            URL feedURL = URLUtils.URLWithString(new String(Files.readAllBytes(new File(root, "opds.url").toPath()), StandardCharsets.UTF_8).trim());
            OPDSFeed feed = (OPDSFeed) new OPDSFeed().initWithData(Files.readAllBytes(new File(root, "opds.xml").toPath()), feedURL);
            if (feed != null) {
                applyFeed(feed, true);
            }
        } catch (IOException e) {
            // no feed read yet
        }
    }

    public static synchronized DocumentManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new DocumentManager();
        }
        return sharedManager;
    }

    /** The cache class of documents' content; documents already listed move to it. */
    public static void setCacheClass(Class<? extends FileURLCache> cacheClass) {
        // Static and not synchronised. Only documents listed at the time of the call get a fresh
        // cache of the new class; later ones get it through newCache.
        DocumentManager.cacheClass = cacheClass;
        if (sharedManager != null) {
            for (Document document : sharedManager.documents) {
                document.cache = sharedManager.newCache(document.uniqueName());
            }
        }
    }

    /** Whether downloads keep cached files that are still within the max-age they were served with. */
    public static void setUseCacheAge(boolean useCacheAge) {
        DocumentManager.useCacheAge = useCacheAge;
    }

    public static boolean useCacheAge() {
        return useCacheAge;
    }

    public ArrayList<Document> documents() {
        return documents;
    }

    public Document documentWithUuid(String uuid) {
        return documentWithUuid(uuid, documents);
    }

    /**
     * The first match wins. A null uuid always gives null.
     */
    private static Document documentWithUuid(String uuid, ArrayList<Document> list) {
        if (uuid != null) {
            for (Document document : list) {
                if (uuid.equals(document.uuid())) {
                    return document;
                }
            }
        }
        return null;
    }

    /**
     * Reads the feed at url (on a background thread unless synchronous) and updates the list on
     * the main thread: documents already known keep their objects and state, new ones are added,
     * and the list takes the feed's order. With removeMissingDocuments, documents the feed no
     * longer names are dropped unless they have content; otherwise they stay after the feed's.
     * The completion gets the number of new documents, or -1 when the feed could not be read,
     * in which case the list is left as it was.
     */
    public void addDocumentsFromOPDSFeedURL(final URL url, boolean synchronous, final boolean removeMissingDocuments, final RunnableWith<Integer> completion) {
        Runnable load = new Runnable() {
            public void run() {
                byte[] data = null;
                try {
                    // A one-element array used as an out parameter. It stays null if send throws.
                    URLResponse[] response = new URLResponse[1];
                    data = new URLRequest(url, false, 30.0f).send(response);
                    // A body sent with an error status is dropped, so it is never parsed as a
                    // feed.
                    if (!response[0].isSuccess()) {
                        data = null;
                    }
                } catch (IOException e) {
                    data = null;
                }
                final byte[] feedData = data;
                final OPDSFeed feed = data != null ? (OPDSFeed) new OPDSFeed().initWithData(data, url) : null;
                Runnable apply = new Runnable() {
                    public void run() {
                        int added = -1;
                        if (feed == null) {
                            Helper.Log("DocumentManager: could not read the OPDS feed %s", url.toString());
                        } else {
                            // The feed files are written only after the feed has been applied, so
                            // opds.xml and opds.url always hold a feed that was read successfully.
                            added = applyFeed(feed, removeMissingDocuments);
                            FileURLCache.writeFile(new File(root, "opds.xml"), feedData);
                            FileURLCache.writeFile(new File(root, "opds.url"), url.toString().getBytes(StandardCharsets.UTF_8));
                            NotificationCenter.postNotification(OPDSChangedNotification, feed);
                        }
                        if (completion != null) {
                            completion.run(added);
                        }
                    }
                };
                // When synchronous, the apply step, the notification and the completion all run on
                // the calling thread, which is not necessarily the main thread.
                if (synchronous) {
                    apply.run();
                } else {
                    Dispatch.mainQueue().post(apply);
                }
            }
        };
        if (synchronous) {
            load.run();
        } else {
            new Thread(load).start();
        }
    }

    /**
     * Entries without an atom:id are skipped, and a repeated id keeps its first position. For
     * example, a feed A, B, A with only B already known gives the list A, B and returns 1. Old
     * documents the feed does not name follow in their previous order. With
     * removeMissingDocuments, only those whose state() is not 0 are kept.
     */
    private int applyFeed(OPDSFeed feed, boolean removeMissingDocuments) {
        ArrayList<Document> list = new ArrayList<>();
        int added = 0;
        for (AtomEntry entry : feed.documentEntries()) {
            String uuid = entry.stringFromQuery("atom:id");
            if (uuid == null || documentWithUuid(uuid, list) != null) {
                continue;
            }
            Document document = documentWithUuid(uuid);
            if (document == null) {
                // The document's directory and its cache directory are both named by
                // fileName(uuid).
                document = new Document(uuid, new File(root, fileName(uuid)), newCache(fileName(uuid)));
                added++;
            }
            document.updateWithEntry(entry);
            list.add(document);
        }
        for (Document document : documents) {
            if (!list.contains(document) && (!removeMissingDocuments || document.state() != 0)) {
                list.add(document);
            }
        }
        // The list is refilled in place, so anyone holding the list from documents() sees the new
        // order.
        documents.clear();
        documents.addAll(list);
        return added;
    }

    private static String fileName(String uuid) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_". For
        // example "urn:uuid:1/2" becomes "urn_uuid_1_2". Distinct ids such as "a:b" and "a/b" give
        // the same name.
        return uuid.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The cache lives at root/name/cache. Any failure to instantiate cacheClass, such as a missing
     * public no-argument constructor, falls back to a plain FileURLCache.
     */
    private DocumentCache newCache(String name) {
        FileURLCache cache;
        try {
            cache = cacheClass.newInstance();
        } catch (Exception e) {
            cache = new FileURLCache();
        }
        return (DocumentCache) cache.initWithPath(new File(new File(root, name), "cache").getPath());
    }

    /** Downloads the newest document by date, unless it is downloading or downloaded already. */
    public void downloadMostRecentDocument() {
        // A dated document beats an undated one, and on equal dates the earlier document in the
        // list wins. For example, dates (none, March 1, March 1) pick the second document. If no
        // document has a date, the first one is picked.
        Document mostRecent = null;
        for (Document document : documents) {
            if (mostRecent == null || (document.date() != null && (mostRecent.date() == null || document.date().after(mostRecent.date())))) {
                mostRecent = document;
            }
        }
        if (mostRecent != null) {
            mostRecent.authoriseAndDownload();
        }
    }

    /** Restarts the downloads that were under way when the app last stopped. */
    public void resumeDownloads() {
        for (Document document : documents) {
            if (document.resumePending()) {
                document.authoriseAndDownload();
            }
        }
    }

    public Document currentlyReadingDocument() {
        return currentlyReadingDocument;
    }

    public void setCurrentlyReadingDocument(Document document) {
        currentlyReadingDocument = document;
    }

    /** Forgets every document and the stored feed; meant for after their content was cleared. */
    public void removeAllDocuments() {
        // This deletes the whole Library/Documents tree, opds.xml and opds.url included, so the
        // next start begins with an empty list. The directory is then recreated so that later
        // writes under root still work.
        documents.clear();
        currentlyReadingDocument = null;
        FileManager.removeItemAtPath(root.getPath());
        root.mkdirs();
    }

    /** Drops every document's rendered page images, so pages render afresh. */
    public void clearRenderState() {
        for (Document document : documents) {
            document.clearRenderState();
        }
    }

    public void setDownloadDelegate(PPDownloadDelegate downloadDelegate) {
        this.downloadDelegate = downloadDelegate;
    }

    /** Adds a provider, asked after those already there. */
    @SuppressWarnings("unchecked")
    public void addAuthorisation(Authorisation authorisation) {
        authProviders.add(authorisation);
    }

    /** The authorisation providers that documents needing authorisation ask, in order. */
    public ArrayList authProviders() {
        return authProviders;
    }
}
