package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a document picker as it builds, renders, refreshes and removes each document's view.
 */
public interface DocumentPickerDelegate {
    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view);

    /**
     * PPDocumentPicker calls this right after the controls call, with the tile's index as
     * pagePosition.
     */
    void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float pagePosition);

    void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view);

    /**
     * PPDocumentPicker ignores the returned value.
     */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view);
}
