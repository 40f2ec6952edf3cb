package com.altero.pugpig.products;

import com.altero.pugpig.net.Document;

/**
 * What StartupController asks of the app while it starts; its "hasEndpoint" is observed by key
 * path.
 */
public interface StartupControllerDelegate {
    /**
     * Pair each call with removeObserver using the same observer and key path; "hasEndpoint" is
     * the key path observed.
     */
    void addObserver(Object observer, String keyPath, int options, Object context);

    void removeObserver(Object observer, String keyPath);

    boolean hasEndpoint();

    boolean hasDocuments();

    boolean hasDocumentPicker();

    boolean shouldAutomaticallyOpenLatestDocument();

    Document newestDocument();

    Document lastLoadedDocument();

    void pickEndpoint();

    void refreshDocuments();

    void openLoadingScreen();

    void openDocument(Document document);

    void returnToDocumentPicker();
}
