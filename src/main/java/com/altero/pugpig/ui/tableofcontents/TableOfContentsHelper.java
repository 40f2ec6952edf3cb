package com.altero.pugpig.ui.tableofcontents;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * What the stacked and tiled tables of contents share: their view, the reader they serve, the
 * data source they list, and the images and feed styling of their items.
 */
public class TableOfContentsHelper {

    /**
     * These are the link rel for item images and the property scheme for item styles in the page
     * feed.
     */
    private static final String kImageRel = "http://opds-spec.org/image/thumbnail";
    private static final String kItemStyleScheme = "http://schema.pugpig.com/toc_style";

    private View rootView;
    private PPContentViewTableOfContentsInterface contentView;
    private DocumentExtendedDataSource dataSource;

    public View rootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    public void setContentView(PPContentViewTableOfContentsInterface contentView, Fragment fragment) {
        this.contentView = contentView;
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Document document() {
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    /**
     * The configured width, but never wider than the screen.
     */
    public static float getTableOfContentsWidth(int maxWidthDimen) {
        // For example, a configured 400 px on a 360 px-wide screen gives 360.
        return Math.min(PPTheme.dimenResourceValueInPixels(maxWidthDimen), Application.context().getResources().getDisplayMetrics().widthPixels);
    }

    public URL itemImageUrl(int pageNumber) {
        // Null when there is no data source or the page has no such link.
        return dataSource != null ? dataSource.linkForPageNumber(pageNumber, kImageRel) : null;
    }

    /**
     * Shows the item image of a page when it is on disk, and hides the image view otherwise; the
     * image view scales it to its size.
     */
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        URL url = itemImageUrl(pageNumber);
        // Only file URLs are decoded. A remote image, or one that fails to decode, leaves the view
        // hidden.
        Bitmap bitmap = (url != null && "file".equals(url.getProtocol())) ? BitmapFactory.decodeFile(url.getPath()) : null;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives an item the colours named by its page's toc_style property ("color" and "background").
     */
    public void styleContentsItemFromFeed(Object item) {
        if (!(item instanceof TableOfContentsItem) || dataSource == null) {
            return;
        }
        TableOfContentsItem contentsItem = (TableOfContentsItem) item;
        // Only the first toc_style property of the page is read.
        ArrayList styles = dataSource.propertiesForPageNumber(contentsItem.pageNumber(), kItemStyleScheme);
        Dictionary style = (styles != null && styles.size() > 0) ? PPStringUtils.dictionaryFromPugpigPropertyString((String) styles.get(0)) : null;
        if (style != null) {
            // A key that is absent leaves that colour as it was.
            if (style.objectForKey("color") != null) {
                contentsItem.setTextColor(PPColorUtils.colorFromString((String) style.objectForKey("color")));
            }
            if (style.objectForKey("background") != null) {
                contentsItem.setBackgroundColor(PPColorUtils.colorFromString((String) style.objectForKey("background")));
            }
        }
    }
}
