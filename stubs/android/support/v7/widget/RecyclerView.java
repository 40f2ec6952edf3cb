// Stand-in for the support library's android.support.v7.widget.RecyclerView: asks its adapter for
// one view holder per item, has its layout manager place them (a vertical list or staggered
// columns), scrolls vertically, applies item decorations, and hands touches and scrolls to the
// listeners added to it.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.rebuild();
            }
        }
    }

    /** Places the item views of a RecyclerView, below one another from its top. */
    public abstract static class LayoutManager {
        abstract void layoutChildren(RecyclerView parent, int width);
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public static class State {
    }

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<ItemDecoration>();
    private final ArrayList<OnItemTouchListener> mTouchListeners = new ArrayList<OnItemTouchListener>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private final State mState = new State();
    private OnItemTouchListener mActiveTouchListener;
    private int mContentHeight;
    private float mLastY;

    public RecyclerView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void addItemDecoration(ItemDecoration decor) {
        mDecorations.add(decor);
        requestLayout();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        mHolders.clear();
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            ViewHolder holder = mAdapter.onCreateViewHolder(this, type);
            mAdapter.onBindViewHolder(holder, i);
            mHolders.add(holder);
            addView(holder.itemView);
        }
        requestLayout();
        invalidate();
    }

    void setContentHeight(int height) {
        mContentHeight = height;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout != null) {
            mLayout.layoutChildren(this, r - l - getPaddingLeft() - getPaddingRight());
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : mDecorations) {
            decor.onDraw(c, this, mState);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        for (OnItemTouchListener listener : mTouchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                mActiveTouchListener = listener;
                return true;
            }
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = e.getY();
        }
        // Only a listener can intercept here. A drag that starts on a child that takes the touch
        // never scrolls the list, whereas the support class takes it over past the touch slop.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mActiveTouchListener != null) {
            mActiveTouchListener.onTouchEvent(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mActiveTouchListener = null;
            }
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(0, (int) (mLastY - e.getY()));
                mLastY = e.getY();
                return true;
            // Lifting the finger stops the scroll, with no fling as in the support class.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (OnItemTouchListener listener : mTouchListeners) {
            listener.onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public void scrollBy(int x, int y) {
        int max = Math.max(0, mContentHeight - getHeight());
        int target = Math.max(0, Math.min(max, getScrollY() + y));
        int dy = target - getScrollY();
        if (dy != 0) {
            // This moves the view's own scroll position, so getScrollY changes. The support
            // RecyclerView keeps it at 0, offsets its children instead, and does not support
            // scrollTo.
            scrollTo(0, target);
            for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
                listener.onScrolled(this, 0, dy);
            }
        }
    }
}
