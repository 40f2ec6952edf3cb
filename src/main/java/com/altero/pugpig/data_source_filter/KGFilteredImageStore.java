package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.PPDataSource;

/**
 * The image store of a filtered data source: page numbers of the filtered view are mapped to the
 * original store's page numbers.
 */
public class KGFilteredImageStore implements DocumentImageStore {
    private final DocumentImageStore original;
    private final PPDataSource dataSource;

    /**
     * Both arguments are kept as given; a null original makes every page unmapped.
     */
    public KGFilteredImageStore(DocumentImageStore original, PPDataSource dataSource) {
        this.original = original;
        this.dataSource = dataSource;
    }

    /**
     * A page the filtered view cannot map reads as no image and never reaches the original store.
     */
    public Bitmap imageForPageNumber(int pageNumber) {
        int originalPage = originalPage(pageNumber);
        return originalPage >= 0 ? original.imageForPageNumber(originalPage) : null;
    }

    /**
     * Images for unmapped pages are dropped without notice.
     */
    public void setImageForPageNumber(Bitmap image, int pageNumber) {
        int originalPage = originalPage(pageNumber);
        if (originalPage >= 0) {
            original.setImageForPageNumber(image, originalPage);
        }
    }

    /** The page number in the original store, or -1 when there is no such page or no store. */
    private int originalPage(int pageNumber) {
        // Negative page numbers are refused before the data source is asked; callers treat any
        // negative answer from it as no page.
        return (original != null && pageNumber >= 0) ? dataSource.getOriginalPageNumber(pageNumber) : -1;
    }
}
