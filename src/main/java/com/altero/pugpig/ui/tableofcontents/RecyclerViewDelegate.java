package com.altero.pugpig.ui.tableofcontents;

import android.widget.ImageView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.Size;

/**
 * What a table of contents' list adapter tells its table of contents.
 */
public interface RecyclerViewDelegate {

    /**
     * Called when a row is tapped, with the token of the page to open.
     */
    void contentsItemClicked(PPUniquePageToken uniquePageToken);

    void sectionExpand(String sectionTitle, boolean expand);

    void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size);
}
