package com.altero.pugpig.ui.tableofcontents;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.net.URL;

/**
 * What Article and Section share: the page they open, their image and the colours a page's
 * feed entry gives them.
 */
public abstract class TableOfContentsItem {

    /**
     * This value marks a colour the feed never gave. A feed colour equal to it is treated as
     * unset.
     */
    private static final int kNotSet = 0x010101;
    /**
     * A translucent grey.
     */
    private static final int kSelectedColor = 0x33808080;

    protected URL url;
    protected int pageNumber;
    private URL imageUrl;
    private int textColor = kNotSet;
    private int backgroundColor = kNotSet;

    public URL url() {
        return url;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public URL imageUrl() {
        return imageUrl;
    }

    public void setImageUrl(URL imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Colours the item's row: its texts in the feed's text colour, its background grey while
     * selected, else the feed's background.
     */
    public void styleRow(View row, boolean selected, TextView... texts) {
        // With no feed text colour, the text views keep whatever colour they already have.
        if (textColor != kNotSet) {
            for (TextView text : texts) {
                text.setTextColor(textColor);
            }
        }
        row.setSelected(selected);
        // Selection wins over the feed background. With neither, the row is transparent.
        row.setBackgroundColor(selected ? kSelectedColor : backgroundColor != kNotSet ? backgroundColor : Color.TRANSPARENT);
    }
}
