// Stand-in for the support library's android.support.v4.app.FragmentStatePagerAdapter: gives a
// ViewPager one fragment a page, adding each page's fragment to the given FragmentManager when the
// pager needs it and removing it when the page goes out of range.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        mFragmentManager.beginTransaction().add(container, fragment).run();
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed pages keep no saved state, unlike the support library.
        mFragmentManager.beginTransaction().remove((Fragment) object).run();
    }

    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
