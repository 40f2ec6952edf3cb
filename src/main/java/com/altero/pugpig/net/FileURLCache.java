/*
 * Keeps local copies of remote files under one root directory, found by fileForURL from each URL's
 * path, with a properties companion beside each copy named by adding ".plist". storeURL fetches on
 * the calling thread and writes the body through the contentToStore hook, then the companion;
 * downloadURL runs it on a new thread and reports on the main queue. The stale and last-modified
 * checks read the companion back and fall back to defaults when it is missing. initWithPath must
 * run first, since every path is built from root.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

/**
 * Keeps remote files under a directory by URL path (the host is not part of the path), each with a
 * ".plist" companion holding when it was downloaded, its max-age and its last-modified date.
 */
public class FileURLCache implements DocumentCache {
    /**
     * Keys in the companion: download time in epoch milliseconds, max-age in seconds (-1 for
     * none), and last-modified in milliseconds (0 for unknown).
     */
    private static final String DOWNLOADED = "Downloaded";
    private static final String MAX_AGE = "MaxAge";
    private static final String LAST_MODIFIED = "LastModified";

    protected File root;

    /**
     * Canonicalising root keeps it comparable with the paths of file: URLs built from files under
     * it, which fileForURL matches by prefix; the absolute path is the fallback. Returning this
     * lets creation and setup chain in one expression.
     */
    public Object initWithPath(String path) {
        root = new File(path);
        root.mkdirs();
        try {
            root = root.getCanonicalFile();
        } catch (IOException e) {
            root = root.getAbsoluteFile();
        }
        return this;
    }

    public File rootDirectory() {
        return root;
    }

    private File fileForURL(URL url) {
        // A file: URL already inside the cache maps to itself instead of being nested under root a
        // second time, so a URL from cacheURLForURL can be passed back in.
        if ("file".equals(url.getProtocol()) && url.getPath().startsWith(root.getPath())) {
            return new File(url.getPath());
        }
        String path = url.getPath();
        return (path == null || path.isEmpty() || path.equals("/")) ? root : new File(root, path);
    }

    private File companionForURL(URL url) {
        return new File(fileForURL(url).getPath() + ".plist");
    }

    public URL cacheURLForURL(URL url) {
        try {
            return fileForURL(url).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String filePathForURL(URL url) {
        return fileForURL(url).getPath();
    }

    public byte[] dataForURL(URL url) {
        File file = fileForURL(url);
        try {
            // Null when there is no regular file (a root-path URL gives the directory) or it
            // cannot be read.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void downloadURL(final URL url, final RunnableWith<Boolean> completion) {
        new Thread(new Runnable() {
            public void run() {
                final boolean success = storeURL(url, null);
                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        if (completion != null) {
                            completion.run(success);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads url on the calling thread, sending the given header fields, and stores it with its
     * companion. An error status stores nothing and returns false.
     */
    boolean storeURL(URL url, Dictionary headers) {
        try {
            URLResponse[] response = new URLResponse[1];
            URLRequest request = new URLRequest(url, false, 30.0f);
            request.setHeaders(headers);
            byte[] data = request.send(response);
            // Returning before any write leaves an earlier copy and its companion as they were.
            if (!response[0].isSuccess()) {
                return false;
            }
            if (!writeFile(fileForURL(url), contentToStore(url, response[0], data))) {
                return false;
            }
            // The companion is written only after the body, and a failed companion write still
            // returns true; isURLStale then finds no max-age and treats the copy as stale.
            Properties info = new Properties();
            info.setProperty(DOWNLOADED, Long.toString(System.currentTimeMillis()));
            info.setProperty(MAX_AGE, Long.toString(response[0].maxAge()));
            info.setProperty(LAST_MODIFIED, Long.toString(response[0].lastModified()));
            writeInfo(url, info);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean writeFile(File file, byte[] data) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * What is written to disk for a downloaded body; subclasses may rewrite it.
     */
    protected byte[] contentToStore(URL url, URLResponse response, byte[] data) {
        return data;
    }

    public void removeURL(URL url) {
        fileForURL(url).delete();
        companionForURL(url).delete();
    }

    public Date lastModifiedDateForURL(URL url) {
        // A missing companion or key yields "0" and so null; the stored value is in milliseconds.
        long time = Long.parseLong(readInfo(url).getProperty(LAST_MODIFIED, "0"));
        return time > 0 ? new Date(time) : null;
    }

    public void setLastModifiedDate(Date date, URL url) {
        Properties info = readInfo(url);
        info.setProperty(LAST_MODIFIED, Long.toString(date != null ? date.getTime() : 0));
        writeInfo(url, info);
    }

    public boolean isURLStale(URL url) {
        if (!fileForURL(url).isFile()) {
            return true;
        }
        Properties info = readInfo(url);
        // Without a recorded max-age the copy is always stale. Example: downloaded at t with
        // max-age 300, it stays fresh until more than 300000 ms have passed.
        long maxAge = Long.parseLong(info.getProperty(MAX_AGE, "-1"));
        long downloaded = Long.parseLong(info.getProperty(DOWNLOADED, "0"));
        return maxAge < 0 || System.currentTimeMillis() - downloaded > maxAge * 1000;
    }

    private Properties readInfo(URL url) {
        Properties info = new Properties();
        // A missing or unreadable companion leaves the properties empty, so callers fall back to
        // their defaults.
        try (InputStream in = new FileInputStream(companionForURL(url))) {
            info.load(in);
        } catch (IOException e) {
            // no companion yet
        }
        return info;
    }

    private void writeInfo(URL url, Properties info) {
        File file = companionForURL(url);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            info.store(out, null);
        } catch (IOException e) {
            // the copy stays usable without its companion
        }
    }
}
