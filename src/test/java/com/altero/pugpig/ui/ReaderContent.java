/*
 * Starts a content server on the stub files and returns a downloaded issue as the document being
 * read; stop shuts the server down. start clears DocumentManager's static sharedManager by
 * reflection and turns off cache age, so each call loads the feed into a new manager.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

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
        ContentServerTestSupport.loadFeed(new URL(server.feedURL()));
        final Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
        // The download runs in the background. The loop polls until the state is either 5 or 0,
        // and the document is returned in whichever of the two states it reached.
        document.authoriseAndDownload();
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return document.state() == 5 || document.state() == 0;
            }
        });
        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        return document;
    }

    public void stop() {
        // Must follow start, since server is only set there.
        server.stop();
    }
}
