package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

/**
 * Rendered images of a document's pages (snapshots and thumbnails), by page number.
 */
public interface DocumentImageStore {
    /** The stored image of the page, or null. */
    Bitmap imageForPageNumber(int pageNumber);

    /** Stores the page's image; null removes it. */
    void setImageForPageNumber(Bitmap image, int pageNumber);
}
