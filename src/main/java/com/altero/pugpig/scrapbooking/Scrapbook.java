/*
 * Keeps the reader's saved pages as a list of JSON objects in memory, mirrored to an index file.
 * initWithPath sets the folder and loads that file. addPage and removePageAtIndex change the list
 * and then rewrite the whole file. The inner data source and image store read the same list, using
 * a page's position in it as its page number. Images are not stored here; they are looked up in
 * the image stores of the downloaded documents that contain the saved URL.
 */
package com.altero.pugpig.scrapbooking;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

/**
 * Pages the reader has saved, kept as an index file in the folder at the scrapbook's path (under
 * the app's files folder when the path is relative), so they are there again after a restart.
 */
public class Scrapbook {

    /**
     * save() overwrites this file in full with a JSON array of all pages.
     */
    private static final String kIndexFileName = "scrapbook.json";
    /**
     * A page's pane model is copied from its source under this scheme and handed back by the data
     * source; it is the only scheme propertiesForPageNumber answers.
     */
    private static final String kPaneModelScheme = "http://schema.pugpig.com/pane_model";

    private File folder;
    /**
     * Each object has the keys url, title, section, summary, author, an optional paneModel and
     * saved; a page's index in this list is its page number.
     */
    private final ArrayList<JSONObject> pages = new ArrayList<>();
    private final PagesDataSource dataSource = new PagesDataSource();
    private final PagesImageStore imageStore = new PagesImageStore();

    /**
     * Must run before any add or remove, since those write into the folder set here. It also
     * replaces the in-memory pages with those read from the index file.
     */
    public Object initWithPath(String path) {
        folder = new File(path);
        if (!folder.isAbsolute()) {
            folder = new File(Application.context().getFilesDir(), path);
        }
        folder.mkdirs();
        load();
        return this;
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass) {
        return DocumentPaneManagement.withClass(paneManagerClass, dataSource);
    }

    /**
     * Saves a page of a data source; a page already in the scrapbook is not saved twice.
     */
    public boolean addPage(DocumentExtendedDataSource source, int pageNumber) {
        URL url = source.urlForPageNumber(pageNumber);
        // A null URL gives nothing to key the page by, and a URL already saved, compared as a
        // string, makes the page a duplicate.
        if (url == null || dataSource.pageNumberForURL(url) != -1) {
            return false;
        }
        try {
            JSONObject page = new JSONObject();
            page.put("url", url.toString());
            // org.json drops a key whose value is null, so a missing title or other field reads
            // back as null through string().
            page.put("title", source.titleForPageNumber(pageNumber));
            page.put("section", source.sectionForPageNumber(pageNumber));
            page.put("summary", source.summaryForPageNumber(pageNumber));
            page.put("author", source.authorForPageNumber(pageNumber));
            ArrayList paneModel = source.propertiesForPageNumber(pageNumber, kPaneModelScheme);
            if (paneModel != null) {
                page.put("paneModel", new JSONArray(paneModel));
            }
            // Milliseconds since the epoch, read back by dateForPageNumber.
            page.put("saved", new Date().getTime());
            pages.add(page);
        } catch (JSONException e) {
            return false;
        }
        // True only when the index file was written.
        return save();
    }

    public void removePageAtIndex(int index) {
        // Out-of-range indexes do nothing. Otherwise later pages move down one page number and the
        // index is rewritten.
        if (index >= 0 && index < pages.size()) {
            pages.remove(index);
            save();
        }
    }

    private void load() {
        pages.clear();
        File index = new File(folder, kIndexFileName);
        // No index file yet means an empty scrapbook.
        if (!index.exists()) {
            return;
        }
        try {
            String json = StringUtils.stringWithContentsOfURL(index.toURI().toURL());
            // A file read as null counts as an empty array.
            JSONArray array = new JSONArray(json != null ? json : "[]");
            for (int i = 0; i < array.length(); i++) {
                pages.add(array.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            // An unreadable file, bad JSON or an entry that is not an object leaves the scrapbook
            // empty rather than partly loaded.
            pages.clear();
        }
    }

    private boolean save() {
        // The folder may have gone since: SandboxReset clears the files folder on the first run.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, kIndexFileName))) {
            out.write(new JSONArray(pages).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null for an out-of-range page or a missing key, which each getter passes on.
     */
    private String string(int pageNumber, String key) {
        return (pageNumber >= 0 && pageNumber < pages.size()) ? pages.get(pageNumber).optString(key, null) : null;
    }

    /**
     * The images that the saved pages have in their documents' image stores, where the reader
     * keeps them.
     */
    private class PagesImageStore implements DocumentImageStore {

        @Override
        public Bitmap imageForPageNumber(int pageNumber) {
            // Asks the image store of the first document whose data source has a page with the
            // saved URL; null if no document has one.
            URL url = dataSource.urlForPageNumber(pageNumber);
            for (Document document : DocumentManager.sharedManager().documents()) {
                int page = document.dataSource() != null ? document.dataSource().pageNumberForURL(url) : -1;
                if (page != -1) {
                    return document.imageStore().imageForPageNumber(page);
                }
            }
            return null;
        }

        @Override
        public void setImageForPageNumber(Bitmap image, int pageNumber) {
            // The reader stores the images, in the documents' stores.
        }
    }

    /**
     * The saved pages in the order they were saved.
     */
    private class PagesDataSource implements DocumentExtendedDataSource {

        @Override
        public int numberOfPages() {
            return pages.size();
        }

        @Override
        public URL urlForPageNumber(int pageNumber) {
            // Rebuilt from the string that addPage stored.
            return URLUtils.URLWithString(string(pageNumber, "url"));
        }

        @Override
        public int pageNumberForURL(URL url) {
            // Linear search comparing string forms, the same test addPage uses to refuse
            // duplicates; a null URL ends the loop at once with -1.
            for (int i = 0; url != null && i < pages.size(); i++) {
                if (url.toString().equals(string(i, "url"))) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public String titleForPageNumber(int pageNumber) {
            return string(pageNumber, "title");
        }

        @Override
        public String sectionForPageNumber(int pageNumber) {
            return string(pageNumber, "section");
        }

        @Override
        public String summaryForPageNumber(int pageNumber) {
            return string(pageNumber, "summary");
        }

        @Override
        public String authorForPageNumber(int pageNumber) {
            return string(pageNumber, "author");
        }

        @Override
        public Date dateForPageNumber(int pageNumber) {
            // A missing or zero saved time gives no date.
            long saved = (pageNumber >= 0 && pageNumber < pages.size()) ? pages.get(pageNumber).optLong("saved") : 0;
            return saved != 0 ? new Date(saved) : null;
        }

        @Override
        public URL externalURLForPageNumber(int pageNumber) {
            return null;
        }

        @Override
        public URL linkForPageNumber(int pageNumber, String rel) {
            return null;
        }

        @Override
        public Dictionary linksForPageNumber(int pageNumber) {
            return new Dictionary();
        }

        @Override
        public String pageTypeForPageNumber(int pageNumber) {
            return null;
        }

        @Override
        public String uniqueIdForPageNumber(int pageNumber) {
            // The URL doubles as the id, since addPage never lets two saved pages share one.
            return string(pageNumber, "url");
        }

        @Override
        public Dictionary propertiesForPageNumber(int pageNumber) {
            Dictionary properties = new Dictionary();
            // Wraps the pane model under its scheme when the page has one; otherwise the
            // dictionary stays empty.
            ArrayList paneModel = propertiesForPageNumber(pageNumber, kPaneModelScheme);
            if (paneModel != null) {
                properties.setObject(paneModel, kPaneModelScheme);
            }
            return properties;
        }

        @Override
        public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
            // Any other scheme, an out-of-range page or a page saved without a pane model gives
            // null.
            JSONArray values = (kPaneModelScheme.equals(scheme) && pageNumber >= 0 && pageNumber < pages.size()) ? pages.get(pageNumber).optJSONArray("paneModel") : null;
            if (values == null) {
                return null;
            }
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                // optString turns each entry into a string, so the list holds only strings.
                result.add(values.optString(i));
            }
            return result;
        }
    }
}
