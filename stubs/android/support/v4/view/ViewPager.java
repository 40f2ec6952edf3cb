// Stand-in for the support library's android.support.v4.view.ViewPager: shows its adapter's pages
// side by side one page wide, keeps the current page and its neighbours built, pages by
// setCurrentItem or a horizontal swipe, and tells page-change listeners.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        /**
         * Only onPageSelected is ever called in this stub. The support library also reports scroll
         * offsets and drag and settle state changes through the other two methods.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private FragmentStatePagerAdapter mAdapter;
    private int mCurItem;
    private final HashMap<Integer, Object> mItems = new HashMap<Integer, Object>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private float mDownX;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        for (Map.Entry<Integer, Object> e : new ArrayList<Map.Entry<Integer, Object>>(mItems.entrySet())) {
            if (mAdapter != null) {
                mAdapter.destroyItem(this, e.getKey(), e.getValue());
            }
        }
        mItems.clear();
        mAdapter = adapter;
        mCurItem = 0;
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        requestLayout();
        scrollTo(item * getWidth(), 0);
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                l.onPageSelected(item);
            }
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        for (Map.Entry<Integer, Object> e : new ArrayList<Map.Entry<Integer, Object>>(mItems.entrySet())) {
            if (Math.abs(e.getKey() - mCurItem) > 1 || e.getKey() >= count) {
                mItems.remove(e.getKey());
                mAdapter.destroyItem(this, e.getKey(), e.getValue());
            }
        }
        for (int i = Math.max(0, mCurItem - 1); i <= Math.min(count - 1, mCurItem + 1); i++) {
            if (!mItems.containsKey(i)) {
                mItems.put(i, mAdapter.instantiateItem(this, i));
            }
        }
    }

    private int positionOf(View child) {
        for (Map.Entry<Integer, Object> e : mItems.entrySet()) {
            if (mAdapter.isViewFromObject(child, e.getValue())) {
                return e.getKey();
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position < 0) {
                continue;
            }
            int left = position * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        scrollTo(mCurItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        }
        // Interception starts after a horizontal move of a tenth of the width, where the support
        // library uses the system touch slop. For example, a 400-pixel-wide pager takes over after
        // 40 pixels.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > getWidth() / 10f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(mCurItem * getWidth() - (int) (ev.getX() - mDownX), 0);
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                // Releasing past a third of the width changes the page. The support library also
                // takes fling velocity into account and scrolls smoothly to the target page.
                if (Math.abs(dx) > getWidth() / 3f) {
                    setCurrentItem(dx < 0 ? mCurItem + 1 : mCurItem - 1);
                } else {
                    scrollTo(mCurItem * getWidth(), 0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
