package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.KeyValueObservable;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * One issue of the OPDS feed: its description from the feed entry, its content kept in a cache
 * on disk, and its state, observable by key path ("state", "downloadProgress", "coverImage").
 *
 * States: 0 not downloaded (or the download failed), 1 openable (set by callers while only
 * authorising), 3 downloading, 4 unpacking (building the data source), 5 downloaded, 6 busy
 * clearing its content or collecting its garbage.
 */
public class Document extends KeyValueObservable {
    /** Posted on the main thread with the document's Issue once a download has completed. */
    public static final String DataSourceReadyNotification = "KGIssueDataSourceReadyNotification";

    private static final String feedType = "application/atom+xml";
    private static final String manifestType = "text/cache-manifest";
    private static final String acquisitionRel = "http://opds-spec.org/acquisition";
    private static final String coverRel = "http://opds-spec.org/image";

    public DocumentCache cache;
    /** Where the content on disk comes from: the issue's acquisition link, or its sample while only the preview is there. */
    public URL sourceURL;
    public int state;

    private final String uuid;
    private final File directory;
    private final Issue issue;
    private String name;
    private String author;
    private Date date;
    private String sourceType;
    private URL issueURL;
    private URL previewURL;
    private URL coverURL;
    private final ArrayList<String[]> categories = new ArrayList<>();
    private final ArrayList<Object> links = new ArrayList<>();
    private boolean requiresAuthorisation;
    /** Header fields that open the content, from the provider that authorised it. */
    private Dictionary credentialHeaders;
    private boolean downloadFailed;
    private boolean resumePending;
    private boolean clearRequested;
    private boolean loadingCover;
    private float downloadProgress;
    private DocumentDataSource dataSource;
    private PageImageStore imageStore;

    /**
     * A document kept in directory; a download interrupted last time (state 3 or 4 on disk)
     * comes back as 0 and is resumed by DocumentManager.resumeDownloads.
     */
    Document(String uuid, File directory, DocumentCache cache) {
        this.uuid = uuid;
        this.directory = directory;
        this.cache = cache;
        this.issue = new Issue(uuid);
        directory.mkdirs();
        int saved = readSavedState();
        // A saved 5 or 6 reopens as downloaded; anything else, including a missing or unreadable
        // state file, reopens as 0.
        state = (saved == 5 || saved == 6) ? 5 : 0;
        // State 3 or 4 on disk means a download stopped part way through.
        resumePending = saved == 3 || saved == 4;
    }

    /**
     * Takes name, author, date, categories, links, cover and source from the feed entry.
     * Acquisition rels other than the plain and open-access ones (buy, subscribe, borrow) need
     * authorisation; a sample link (of the source's type, see PPDocumentUtils.hasPreview) is the
     * preview, downloaded instead while the issue itself is refused.
     */
    void updateWithEntry(AtomEntry entry) {
        AtomFeed feed = entry.feed();
        name = entry.stringFromQuery("atom:title");
        author = entry.author();
        date = feed.dateFromQuery("atom:updated", entry.node());
        // Cleared first so a re-read entry replaces the old categories instead of adding to them.
        categories.clear();
        org.w3c.dom.Node[] categoryNodes = feed.nodesFromQuery("atom:category", entry.node());
        if (categoryNodes != null) {
            for (org.w3c.dom.Node node : categoryNodes) {
                categories.add(new String[] { feed.stringFromQuery("@scheme", node), feed.stringFromQuery("@term", node) });
            }
        }
        links.clear();
        // Reset so a cover or sample link dropped from the feed does not linger.
        coverURL = null;
        previewURL = null;
        org.w3c.dom.Node[] linkNodes = feed.nodesFromQuery("atom:link", entry.node());
        if (linkNodes != null) {
            for (org.w3c.dom.Node node : linkNodes) {
                String rel = feed.stringFromQuery("@rel", node);
                String type = feed.stringFromQuery("@type", node);
                URL href = feed.urlFromQuery("@href", node);
                Dictionary link = new Dictionary();
                link.setObject(rel, "rel");
                link.setObject(type, "type");
                link.setObject(href != null ? href.toString() : null, "href");
                links.add(link);
                // The link is still listed in links() when it lacks a rel or href; it just plays
                // no part below.
                if (rel == null || href == null) {
                    continue;
                }
                if (rel.equals(coverRel)) {
                    coverURL = href;
                } else if (rel.equals(acquisitionRel + "/sample")) {
                    previewURL = href;
                } else if (rel.startsWith(acquisitionRel)) {
                    issueURL = href;
                    // Parameters after ';' are dropped, e.g. "application/atom+xml; charset=utf-8"
                    // gives "application/atom+xml", so it compares equal to feedType.
                    sourceType = type != null ? type.split(";")[0].trim() : null;
                    // With several acquisition links, the last one decides issueURL, sourceType
                    // and requiresAuthorisation.
                    requiresAuthorisation = !(rel.equals(acquisitionRel) || rel.equals(acquisitionRel + "/open-access"));
                }
            }
        }
        // The preview is the source only while it is on disk and the full issue is not.
        sourceURL = previewURL != null && isCached(previewURL) && !isCached(issueURL) ? previewURL : issueURL;
    }

    private boolean isCached(URL url) {
        // Cached means the cache's file for the URL exists on disk.
        return url != null && new File(cache.cacheURLForURL(url).getPath()).isFile();
    }

    public String uuid() {
        return uuid;
    }

    /** The uuid as a file name; also names the document's directory. */
    public String uniqueName() {
        return directory.getName();
    }

    public String name() {
        return name;
    }

    public String author() {
        return author;
    }

    Date date() {
        return date;
    }

    public ArrayList<String> categoriesWithScheme(String scheme) {
        ArrayList<String> terms = new ArrayList<>();
        for (String[] category : categories) {
            if (scheme.equals(category[0])) {
                terms.add(category[1]);
            }
        }
        // Null rather than an empty list; callers test for null.
        return terms.isEmpty() ? null : terms;
    }

    public String categoryWithScheme(String scheme) {
        ArrayList<String> terms = categoriesWithScheme(scheme);
        return terms != null ? terms.get(0) : null;
    }

    /** Each link of the feed entry as a Dictionary of "rel", "type" and "href". */
    public List<Object> links() {
        return links;
    }

    public URL sourceURL() {
        return sourceURL;
    }

    public String sourceType() {
        return sourceType;
    }

    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }

    public void setRequiresAuthorisation(boolean requiresAuthorisation) {
        this.requiresAuthorisation = requiresAuthorisation;
    }

    /**
     * Free documents count as purchased, and so do paid ones whose full issue is on disk (the
     * content server lets it through only with an authorisation provider's credentials); others
     * are vouched for by the authorisation providers.
     */
    public boolean isPurchased() {
        return !requiresAuthorisation || isCached(issueURL);
    }

    public DocumentCache cache() {
        return cache;
    }

    public int state() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Only 0, 3 and 5 are written to disk; 1, 4 and 6 are transient, so after a restart the
        // constructor sees the last of 0, 3 or 5.
        if (state == 0 || state == 3 || state == 5) {
            FileURLCache.writeFile(new File(directory, "state"), Integer.toString(state).getBytes(StandardCharsets.UTF_8));
        }
        didChangeValueForKey("state");
    }

    public float downloadProgress() {
        return downloadProgress;
    }

    private void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
        didChangeValueForKey("downloadProgress");
    }

    public boolean downloadFailed() {
        return downloadFailed;
    }

    boolean resumePending() {
        return resumePending;
    }

    /**
     * The pages of the downloaded content; built from the cache when first asked for, null while
     * there is no content.
     */
    public DocumentDataSource dataSource() {
        // Built lazily, and only in the states whose content is on disk.
        if (dataSource == null && (state == 1 || state == 5 || state == 6)) {
            dataSource = buildDataSource(sourceURL);
        }
        return dataSource;
    }

    public void setDataSourceCache(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DocumentImageStore imageStore() {
        if (imageStore == null) {
            imageStore = new PageImageStore(new File(directory, "images"));
        }
        return imageStore;
    }

    /** A pane manager of the given class over this document's pages. */
    public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass) {
        return DocumentPaneManagement.withClass(paneManagerClass, dataSource());
    }

    void clearRenderState() {
        FileManager.removeItemAtPath(new File(directory, "images").getPath());
    }

    /** A directory for the reader's own files about this document, outside its content cache. */
    public String configurationPath() {
        File config = new File(directory, "config");
        config.mkdirs();
        return config.getPath();
    }

    /**
     * The cover, or null while it is not on disk yet; then it is downloaded and observers of
     * "coverImage" are told when it arrives.
     */
    public Bitmap coverImage() {
        final File coverFile = new File(directory, "cover");
        // A stored cover is decoded from disk on every call.
        if (coverFile.isFile()) {
            return BitmapFactory.decodeFile(coverFile.getPath());
        }
        // loadingCover keeps to one cover download at a time; a failed one is tried again on the
        // next call.
        if (coverURL != null && !loadingCover) {
            loadingCover = true;
            final URL url = coverURL;
            new Thread(new Runnable() {
                public void run() {
                    boolean stored = false;
                    try {
                        URLResponse[] response = new URLResponse[1];
                        byte[] data = new URLRequest(url).send(response);
                        // Only a successful response is written, so an error body never becomes
                        // the cover.
                        stored = response[0].isSuccess() && FileURLCache.writeFile(coverFile, data);
                    } catch (IOException e) {
                        // tried again on the next call
                    }
                    final boolean changed = stored;
                    // loadingCover is read and written only on the main thread.
                    postOnMain(new Runnable() {
                        public void run() {
                            loadingCover = false;
                            if (changed) {
                                didChangeValueForKey("coverImage");
                            }
                        }
                    });
                }
            }).start();
        }
        return null;
    }

    /**
     * Authorises the document for its content and reports whether it may be downloaded. Free
     * documents need nothing; for the others the authorisation providers registered with the
     * DocumentManager are asked, and with none registered the content server decides. Providers
     * that own the document are asked first; the first that hands out credentials authorises it.
     */
    public void authoriseWithClass(Class authorisationClass, RunnableWith<Boolean> completion) {
        if (!requiresAuthorisation) {
            completion.run(true);
            return;
        }
        ArrayList<Authorisation> providers = new ArrayList<>();
        // Owning providers are inserted at index owning++, in their order, and the others
        // appended: A, B (owns), C, D (owns) gives B, D, A, C.
        int owning = 0;
        for (Object provider : DocumentManager.sharedManager().authProviders()) {
            providers.add(((Authorisation) provider).hasPurchasedProductIdentifier(uuid) ? owning++ : providers.size(), (Authorisation) provider);
        }
        // With no providers registered the download goes ahead and the content server decides.
        if (providers.isEmpty()) {
            completion.run(true);
        } else {
            askForCredentials(providers, completion);
        }
    }

    private void askForCredentials(final ArrayList<Authorisation> providers, final RunnableWith<Boolean> completion) {
        // Every provider refused: stale credentials are cleared and the answer is false.
        if (providers.isEmpty()) {
            credentialHeaders = null;
            completion.run(false);
            return;
        }
        // remove(0) consumes the list, so each error moves on to the next provider.
        providers.remove(0).requestCredentialsForProductIdentifier(uuid, new Authorisation.AuthCompletionHandler() {
            public void run(String productIdentifier, String userName, String password, Dictionary httpHeaders, AuthError error) {
                if (error != null) {
                    askForCredentials(providers, completion);
                    return;
                }
                Dictionary headers = new Dictionary();
                if (httpHeaders != null) {
                    for (Object key : httpHeaders.allKeys()) {
                        // Copied into a new Dictionary so the Authorization header added below
                        // goes only into this document's headers.
                        headers.setObject(httpHeaders.objectForKey((String) key), (String) key);
                    }
                }
                if (userName != null) {
                    // NO_WRAP keeps the Base64 text on one line, as a header value requires.
                    headers.setObject("Basic " + Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "Authorization");
                }
                credentialHeaders = headers;
                completion.run(true);
            }
        });
    }

    /**
     * Starts authorising and downloading a document that is neither downloading nor downloaded
     * (state 0 or 1); a refused authorisation ends as a failed download, or downloads the preview
     * when the document has one.
     */
    public void authoriseAndDownload() {
        // Ignored while downloading, unpacking, downloaded or clearing, so repeated taps start one
        // download.
        if (state != 0 && state != 1) {
            return;
        }
        resumePending = false;
        authoriseWithClass(null, new RunnableWith<Boolean>() {
            public void run(Boolean authorised) {
                // A refused document with a preview still downloads; download() then fetches only
                // the preview.
                if (authorised || PPDocumentUtils.hasPreview(Document.this)) {
                    download();
                } else {
                    downloadFailed = true;
                    setState(0);
                }
            }
        });
    }

    private void download() {
        // Reset before state 3 so observers of "state" see progress 0 and no old failure.
        downloadFailed = false;
        clearRequested = false;
        dataSource = null;
        setDownloadProgress(0);
        setState(3);
        Library.sharedLibrary().downloadIssue(new Runnable() {
            public void run() {
                // The preview is downloaded only when the issue itself was refused to an unpaid
                // document (one that needs authorisation and holds no credentials).
                boolean unpaid = !isPurchased() && credentialHeaders == null;
                // The issue is tried first; the preview only when that fails and the document
                // holds no credentials and is not purchased.
                final URL downloaded = downloadContent(issueURL) ? issueURL
                        : unpaid && PPDocumentUtils.hasPreview(Document.this) && downloadContent(previewURL) ? previewURL : null;
                final DocumentDataSource built;
                if (downloaded != null) {
                    postOnMain(new Runnable() {
                        public void run() {
                            // Posted so observers hear state 4 on the main thread; the main queue
                            // keeps it ahead of the final state below.
                            setState(4);
                        }
                    });
                    built = buildDataSource(downloaded);
                } else {
                    built = null;
                }
                postOnMain(new Runnable() {
                    public void run() {
                        // A clear asked for during the download wins over its result, success or
                        // failure.
                        if (clearRequested) {
                            clearRequested = false;
                            startClearing();
                        } else if (built != null) {
                            sourceURL = downloaded;
                            dataSource = built;
                            setState(5);
                            NotificationCenter.postNotification(DataSourceReadyNotification, issue);
                        } else {
                            downloadFailed = true;
                            setState(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on a download thread: stores the source at sourceURL, then the manifests it names, then
     * every page and asset, raising downloadProgress after each file. Stops at the first failure.
     */
    private boolean downloadContent(URL sourceURL) {
        if (sourceURL == null || !fetch(sourceURL)) {
            return false;
        }
        // A LinkedHashSet drops duplicate URLs and keeps the order found.
        LinkedHashSet<String> files = new LinkedHashSet<>();
        // sourceType comes from the issue's acquisition link and is used for the preview as well.
        if (feedType.equals(sourceType)) {
            AtomFeed feed = (AtomFeed) new AtomFeed().initWithData(((FileURLCache) cache).dataForURL(sourceURL), sourceURL);
            if (feed == null) {
                return false;
            }
            LinkedHashSet<String> manifests = new LinkedHashSet<>();
            for (AtomEntry entry : feed.entries()) {
                URL page = entry.urlFromQuery("atom:link[@rel='alternate']/@href");
                if (page != null) {
                    files.add(page.toString());
                }
                URL manifest = entry.relatedLinkOfType(manifestType);
                if (manifest != null) {
                    manifests.add(manifest.toString());
                }
            }
            // Manifests are fetched only after every entry has been read; the first one that fails
            // ends the download.
            for (String manifest : manifests) {
                if (!addManifestEntries(URLUtils.URLWithString(manifest), files)) {
                    return false;
                }
            }
        } else if (manifestType.equals(sourceType)) {
            ArrayList<URL> urls = cachedManifestURLs(sourceURL);
            if (urls == null) {
                return false;
            }
            for (URL url : urls) {
                files.add(url.toString());
            }
        } else if (!SingleFileDocumentType.isRegistered()) {
            return false;
        }
        int done = 0;
        for (String file : files) {
            // clearRequested is checked between files, so clearContent stops a download at the
            // next file.
            if (clearRequested || !fetch(URLUtils.URLWithString(file))) {
                return false;
            }
            // E.g. after 3 of 12 files the progress is 0.25.
            final float progress = (float) ++done / files.size();
            postOnMain(new Runnable() {
                public void run() {
                    setDownloadProgress(progress);
                }
            });
        }
        // With nothing beyond the source, progress jumps straight to 1.
        if (files.isEmpty()) {
            postOnMain(new Runnable() {
                public void run() {
                    setDownloadProgress(1);
                }
            });
        }
        return true;
    }

    private boolean addManifestEntries(URL manifestURL, LinkedHashSet<String> files) {
        if (manifestURL == null || !fetch(manifestURL)) {
            return false;
        }
        files.add(manifestURL.toString());
        ArrayList<URL> urls = cachedManifestURLs(manifestURL);
        if (urls != null) {
            for (URL url : urls) {
                files.add(url.toString());
            }
        }
        return true;
    }

    /** The entries of the downloaded manifest, resolved against its remote URL; null when it is malformed. */
    private ArrayList<URL> cachedManifestURLs(URL manifestURL) {
        HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithString(new String(((FileURLCache) cache).dataForURL(manifestURL), StandardCharsets.UTF_8));
        // Entries resolve against the remote manifest URL, so they name the files to fetch.
        manifest.setBaseURL(manifestURL);
        return manifest.cacheURLs();
    }

    /** Only web URLs are downloaded; a fresh copy is kept when the manager uses cache age. */
    private boolean fetch(URL url) {
        if (url == null || !(url.getProtocol().equals("http") || url.getProtocol().equals("https"))) {
            // A non-web URL counts as fetched without being stored; only null fails.
            return url != null;
        }
        // When the manager uses cache age, a copy that is not stale is kept without a request.
        if (DocumentManager.useCacheAge() && !cache.isURLStale(url)) {
            return true;
        }
        // Credentials go only to the host of the document's source.
        return ((FileURLCache) cache).storeURL(url, url.getHost().equals(sourceURL.getHost()) ? credentialHeaders : null);
    }

    private DocumentDataSource buildDataSource(URL sourceURL) {
        if (sourceURL == null) {
            return null;
        }
        // Pages are read from the cached copies, never from the network.
        URL cachedSource = cache.cacheURLForURL(sourceURL);
        if (!new File(cachedSource.getPath()).isFile()) {
            return null;
        }
        if (feedType.equals(sourceType)) {
            AtomFeed feed = (AtomFeed) new AtomFeed().initWithContentsOfURL(cachedSource);
            return feed != null ? new AtomFeedDataSource(feed) : null;
        }
        ArrayList<URL> pages = new ArrayList<>();
        if (manifestType.equals(sourceType)) {
            HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(cachedSource);
            if (manifest.cacheURLs() == null) {
                return null;
            }
            for (URL url : manifest.cacheURLs()) {
                // Pages are the cached copies of every manifest entry; HTMLManifestDataSource then
                // keeps only the HTML ones.
                pages.add(cache.cacheURLForURL(url));
            }
        } else {
            // Any other type: the single cached file is the one page.
            pages.add(cachedSource);
        }
        return new HTMLManifestDataSource(pages);
    }

    /**
     * Removes the downloaded content and returns the document to state 0, going through state 6
     * while files are deleted. A download in progress stops first. The cover is kept.
     */
    public void clearContent() {
        // While downloading or unpacking the clear is deferred until the download thread finishes.
        if (state == 3 || state == 4) {
            clearRequested = true;
        } else if (state != 6) {
            startClearing();
        }
    }

    private void startClearing() {
        setState(6);
        // Dropped at once so no page is read from files about to be deleted.
        dataSource = null;
        new Thread(new Runnable() {
            public void run() {
                FileManager.removeItemAtPath(((FileURLCache) cache).rootDirectory().getPath());
                ((FileURLCache) cache).rootDirectory().mkdirs();
                FileManager.removeItemAtPath(new File(directory, "images").getPath());
                // The cover file in the document's directory is left in place.
                FileManager.removeItemAtPath(new File(directory, "config").getPath());
                postOnMain(new Runnable() {
                    public void run() {
                        downloadFailed = false;
                        setDownloadProgress(0);
                        setState(0);
                    }
                });
            }
        }).start();
    }

    private static void postOnMain(Runnable runnable) {
        Dispatch.mainQueue().post(runnable);
    }

    private int readSavedState() {
        try {
            // trim() tolerates whitespace around the saved number.
            return Integer.parseInt(new String(Files.readAllBytes(new File(directory, "state").toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            // A missing or unreadable state file counts as not downloaded.
            return 0;
        }
    }

    /** Page images as PNG files named by page number. */
    private static class PageImageStore implements DocumentImageStore {
        private final File directory;

        PageImageStore(File directory) {
            this.directory = directory;
        }

        public Bitmap imageForPageNumber(int pageNumber) {
            File file = new File(directory, pageNumber + ".png");
            return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        }

        public void setImageForPageNumber(Bitmap image, int pageNumber) {
            // The page number names the file, e.g. page 3 is "3.png".
            File file = new File(directory, pageNumber + ".png");
            if (image == null) {
                file.delete();
                return;
            }
            // The directory is made on first write, since clearing removes it.
            directory.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A partly written file is removed so a truncated image is never read back.
                file.delete();
            }
        }
    }
}
