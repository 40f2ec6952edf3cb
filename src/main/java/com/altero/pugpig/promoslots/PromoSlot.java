/*
 * Shows a promo image sized to fit the slot. The setters fill in the promo's fields and two
 * parallel lists, one of image URLs and one of image dimensions. onMeasure derives the height from
 * the layout's aspect ratio. onSizeChanged then picks the image for the new width and shows it
 * from a cache shared by all slots, downloading it first when it is not cached. shownUrl remembers
 * the image last chosen, so a repeated size or a late download cannot replace a newer choice.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * A promo shown among the documents of the picker: an image, padded by its spacing, that the
 * manager's click listener answers. Of its images it shows the narrowest one at least as wide as
 * the slot (or else the widest), downloaded once the slot has a size.
 */
public class PromoSlot extends ImageView {
    private String identifier;
    private String placement;
    private PromoSlotTypes type = PromoSlotTypes.Generic;
    /**
     * Parallel with imageDimensions: entry i there gives the width of the image at entry i here,
     * and only indexes present in both lists are considered.
     */
    private ArrayList<URL> imageUrls = new ArrayList<URL>();
    private ArrayList<Size> imageDimensions = new ArrayList<Size>();
    private int layoutWidth;
    private int layoutHeight;
    private URL link;
    private URL shownUrl;
    /**
     * Created on first use by imageCache() and shared by every PromoSlot.
     */
    private static FileURLCache imageCache;

    public PromoSlot(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public String identifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String placement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public PromoSlotTypes type() {
        return type;
    }

    public void setType(PromoSlotTypes type) {
        this.type = type;
    }

    public void setSpacing(int spacing) {
        setPadding(spacing, spacing, spacing, spacing);
    }

    public ArrayList<URL> imageUrls() {
        return imageUrls;
    }

    @SuppressWarnings("unchecked")
    public void setImageUrls(ArrayList imageUrls) {
        this.imageUrls = imageUrls;
    }

    @SuppressWarnings("unchecked")
    public void setImageDimensions(ArrayList imageDimensions) {
        this.imageDimensions = imageDimensions;
    }

    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    public URL link() {
        return link;
    }

    public void setLink(URL link) {
        this.link = link;
    }

    /**
     * The slot keeps the shape of its "layout" (width x height) at whatever width it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (layoutWidth > 0 && layoutHeight > 0) {
            int width = getMeasuredWidth();
            // Integer arithmetic, truncating: a 320 x 100 layout measured 640 wide gets a height
            // of 640 * 100 / 320 = 200. Without positive layout sizes the normal measurement
            // stands.
            setMeasuredDimension(width, width * layoutHeight / layoutWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final URL url = imageUrlForWidth(w);
        // With no image to pick, or the same one already chosen, the view is left as it is, so
        // resizes that keep the choice do not reload.
        if (url == null || url.equals(shownUrl)) {
            return;
        }
        // Set before any download starts, so the callback below can tell whether this URL is still
        // the one wanted.
        shownUrl = url;
        byte[] data = imageCache().dataForURL(url);
        if (data != null) {
            showImage(data);
        } else {
            imageCache().downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean success) {
                    // If the slot was resized meanwhile to a width that needs another image,
                    // shownUrl differs and this stale result is dropped.
                    if (success && url.equals(shownUrl)) {
                        showImage(imageCache().dataForURL(url));
                    }
                }
            });
        }
    }

    private void showImage(byte[] data) {
        // Null data, or data BitmapFactory cannot decode, clears the image.
        setImageBitmap(data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null);
    }

    /**
     * Images go in PromoSlotsManager's cache folder, so the manager removes those of promos that
     * are gone.
     */
    private static FileURLCache imageCache() {
        if (imageCache == null) {
            imageCache = (FileURLCache) new FileURLCache().initWithPath(
                    StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGPromoSlots"));
        }
        return imageCache;
    }

    /**
     * With widths 300, 600 and 1200 and a slot 500 wide, 300 is taken first. 600 replaces it
     * because it fits and 300 does not, and 1200 is skipped as a wider fitting one, giving 600. A
     * slot 2000 wide fits none, so each wider image replaces the last, giving 1200. Returns null
     * when either list is empty.
     */
    private URL imageUrlForWidth(int width) {
        URL best = null;
        float bestWidth = 0;
        for (int i = 0; i < imageUrls.size() && i < imageDimensions.size(); i++) {
            float w = imageDimensions.get(i).width;
            boolean fits = w >= width;
            boolean bestFits = best != null && bestWidth >= width;
            if (best == null || (fits && (!bestFits || w < bestWidth)) || (!fits && !bestFits && w > bestWidth)) {
                best = imageUrls.get(i);
                bestWidth = w;
            }
        }
        return best;
    }
}
