/*
 * Renders one slideshow page: its image and a row of dots, one per page, with the current page's
 * dot filled in. The page number, drawable ID and page count must be set through create before the
 * fragment is attached, and onCreateView reads them back from the arguments.
 */
package com.altero.pugpig.products.slideshow;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;

public class SlideshowItemFragment extends Fragment {
    private int mColor;
    private int mTotalPages;
    private int mPageNumber;
    private int mImageId;

    /**
     * Must be called before the fragment is shown; the values are kept in its arguments, so a
     * fragment that the system recreates reads them back.
     */
    public void create(int pageNumber, int imageId, int totalPages) {
        Bundle arguments = new Bundle();
        arguments.putInt("pageNumber", pageNumber);
        arguments.putInt("imageId", imageId);
        arguments.putInt("totalPages", totalPages);
        setArguments(arguments);
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mPageNumber = getArguments().getInt("pageNumber");
        mImageId = getArguments().getInt("imageId");
        mTotalPages = getArguments().getInt("totalPages");
        Resources resources = getResources();
        int margin = (int) resources.getDimension(R.dimen.slideshow_indicator_margin);
        int radius = (int) resources.getDimension(R.dimen.slideshow_indicator_radius);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(radius, radius);
        layoutParams.setMargins(margin, margin, margin, margin);
        // This must be read before the loop, because createCircle uses it for every dot's outline.
        mColor = DeprecatedUtils.getColor(resources, R.color.slide_indicator_color, getContext().getTheme());


        // Inflate a new layout from our resources
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.slideshow_item_fragment,
                container, false);

        ImageView image = (ImageView) rootView.findViewById(R.id.slideshow_image);
        LinearLayout indicator = (LinearLayout) rootView.findViewById(R.id.page_indicator);
        if (image != null) {
            // An ID of 0, which getIdentifier returns for an unknown name, leaves the image empty.
            if (mImageId > 0)
                image.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), mImageId));
            else
                image.setImageDrawable(null);
        }

        // With 5 pages and page number 2, this adds five dots and fills only the third with the
        // indicator color; the other four are white.
        for (int i = 0; i < mTotalPages; i++) {
            // Each dot is a freshly inflated view used only for its background. All dots share one
            // radius-by-radius size with equal margins on every side.
            View v = inflater.inflate(R.layout.slideshow_item_fragment, null);
            if (i == mPageNumber)
                DeprecatedUtils.setBackground(v, createCircle(mColor));
            else
                DeprecatedUtils.setBackground(v, createCircle(Color.WHITE));
            v.setLayoutParams(layoutParams);
            indicator.addView(v);
        }

        return rootView;
    }

    private GradientDrawable createCircle(int fillColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        // Every dot, filled or white, gets a 2-pixel outline in the indicator color.
        gradientDrawable.setStroke(2, mColor);
        gradientDrawable.setColor(fillColor);
        return gradientDrawable;
    }
}
