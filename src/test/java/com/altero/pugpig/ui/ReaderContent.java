package com.altero.pugpig.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.RunnableWith;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

/** The content stand-in on loopback, with one of its issues downloaded through DocumentManager. */
public class ReaderContent {
    private ContentServer server;

    public Document start(String uuid) throws Exception {
        server = new ContentServer(new File("stubs/content"), 0);
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        shared.set(null, null);
        DocumentManager.setUseCacheAge(false);
        final Integer[] added = new Integer[1];
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(new URL(server.feedURL()), false, true, new RunnableWith<Integer>() {
            public void run(Integer count) {
                added[0] = count;
            }
        });
        runUntil(() -> added[0] != null);
        final Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
        document.authoriseAndDownload();
        runUntil(() -> document.state() == 5 || document.state() == 0);
        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        return document;
    }

    public void stop() {
        server.stop();
    }

    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
