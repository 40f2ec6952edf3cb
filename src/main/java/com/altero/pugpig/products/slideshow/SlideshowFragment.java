/*
 * Shows a pager of slideshow images built from a string array resource, either inside a dialog or
 * as plain content, depending on how the activity added the fragment. onCreateView reads the start
 * page from the arguments, sizes the pager for the mode, wires the close button and reports the
 * first page to analytics; onPageSelected reports every later page change. onPause hands the
 * current page to the hosting activity, which must implement SaveStateListener. Close, back and
 * cancel all finish that activity.
 */
package com.altero.pugpig.products.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.lib.R;

/**
 * Shows the slideshow images in a {@link ViewPager}, either full screen or as a dialog.
 */
public class SlideshowFragment extends DialogFragment
        implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private SaveStateListener mCallback;

    private final View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is done once at attach, so onPause can report without checks; a host that
            // does not implement the interface fails here rather than later.
            mCallback = (SaveStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    public interface SaveStateListener {
        void saveCurrentPosition(int position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mPager is assigned in onCreateView, which runs before the fragment can pause.
        mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int currentPosition = 0;


        Bundle args = getArguments();
        // Null arguments mean a first launch, so the pager opens on page 0.
        if (args != null)
            currentPosition = getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0);

        // Inflate a new layout from our resources
        View rootView = inflater.inflate(R.layout.slideshow,
                container, false);

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.slideshow_close);
        closeButton.setOnClickListener(mCloseListener);

        // Find the ViewPager and set it's PagerAdapter so that it can display items
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // getDialog() is non-null only when the fragment was shown with show(). When it is added
        // through a transaction into a container it gets no dialog, and the pager wraps its
        // content.
        mPager.setLayoutParams(pagerLayoutParameters(getDialog() != null));
        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));

        mPager.addOnPageChangeListener(this);
        mPager.setCurrentItem(currentPosition);
        // The listener is not notified when setCurrentItem leaves the pager where it already is,
        // for example at position 0, so the starting page is reported here directly.
        onPageSelected(currentPosition);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The pager is still null if the view was never created.
        if (mPager != null)
            mPager.removeOnPageChangeListener(this);
    }

    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                getActivity().finish();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside cannot dismiss the dialog; only the close button, back or a cancel ends
        // the slideshow.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                SlideshowFragment.this.getActivity().finish();
            }
        });

        return dialog;
    }

    /**
     * Calculate the layout parameters of the Viewpager.
     * If in dialog mode, the pager fills the display minus the slideshow margins.
     * In full screen mode, the pager wraps its content.
     */
    private LinearLayout.LayoutParams pagerLayoutParameters(boolean isDialog) {
        LinearLayout.LayoutParams layoutParams;

        int widthMargin = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
        int heightMargin = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (!isDialog)
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        else {
            // In landscape the margins swap axes: the width loses the height margin and the height
            // loses the width margin. For example, a 1280 by 800 display with a width margin of
            // 100 and a height margin of 60 gives a 1220 by 700 pager, and in portrait 800 by 1280
            // gives 700 by 1220.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams = new LinearLayout.LayoutParams(
                        width - heightMargin,
                        height - widthMargin);
            } else {
                layoutParams = new LinearLayout.LayoutParams(
                        width - widthMargin,
                        height - heightMargin);
            }
        }

        return layoutParams;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        PPAnalyticsManager.sharedInstance().setScreenSlideshow(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Creates one SlideshowItemFragment per entry of the slideshow_images array; each entry is the
     * name of a drawable resource.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private final String[] mImages;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            mImages = getResources().getStringArray(R.array.slideshow_images);
        }

        @Override
        public Fragment getItem(int position) {
            // getIdentifier returns 0 for a name with no matching drawable, and the item fragment
            // then shows no image.
            int imageId = SlideshowFragment.this.getResources().getIdentifier(mImages[position], "drawable", getActivity().getPackageName());

            SlideshowItemFragment itemFragment = new SlideshowItemFragment();
            // Each item also gets the total page count, because it draws its own page indicator.
            itemFragment.create(position, imageId, getCount());
            return itemFragment;
        }

        @Override
        public int getCount() {
            return mImages.length;
        }
    }
}
