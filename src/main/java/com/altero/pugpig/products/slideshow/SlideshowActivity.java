/*
 * Hosts the slideshow and keeps the visible page when the activity is recreated. onCreate builds a
 * SlideshowFragment whose arguments are the saved-state bundle, so a recreated activity reopens on
 * the page stored under SAVE_POSITION, and a first launch (null bundle) starts at page 0. The
 * fragment reports its page through saveCurrentPosition when paused, and onSaveInstanceState
 * writes that value back into the bundle.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.altero.pugpig.ui.PPTheme;

public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener {
    static final String SAVE_POSITION = "current_position";
    /**
     * Last page reported by the fragment, or 0 until the first report.
     */
    private int mCurrentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instantiateFragment(savedInstanceState);
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
    }

    private void instantiateFragment(Bundle savedInstanceState)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        SlideshowFragment newFragment = new SlideshowFragment();
        newFragment.setArguments(savedInstanceState);

        // On tablets the slideshow is a dialog, shown unless the recreated activity got its dialog
        // back; on phones it replaces the whole content view.
        if (PPTheme.currentTheme().isTablet()) {
            if (fragmentManager.findFragmentByTag("dialog") == null) {
                newFragment.show(fragmentManager, "dialog");
            }
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(android.R.id.content, newFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish after the default handling means back always closes the whole slideshow
        // activity.
        this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void saveCurrentPosition(int position) {
        mCurrentPosition = position;
    }
}
