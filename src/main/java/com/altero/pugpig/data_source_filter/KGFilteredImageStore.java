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

    public KGFilteredImageStore(DocumentImageStore original, PPDataSource dataSource) {
        this.original = original;
        this.dataSource = dataSource;
    }

    public Bitmap imageForPageNumber(int pageNumber) {
        int originalPage = pageNumber >= 0 ? dataSource.getOriginalPageNumber(pageNumber) : -1;
        return (original != null && originalPage >= 0) ? original.imageForPageNumber(originalPage) : null;
    }

    public void setImageForPageNumber(Bitmap image, int pageNumber) {
        int originalPage = pageNumber >= 0 ? dataSource.getOriginalPageNumber(pageNumber) : -1;
        if (original != null && originalPage >= 0) {
            original.setImageForPageNumber(image, originalPage);
        }
    }
}
