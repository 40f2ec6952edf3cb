// Stand-in for the support library's android.support.v7.widget.StaggeredGridLayoutManager
// (vertical): lays a RecyclerView's items out in equal-width columns, each item going to the
// column that is shortest so far.
package android.support.v7.widget;

import android.view.View;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    private final int mSpanCount;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        // A horizontal orientation throws here. The support class lays items out in rows for it.
        if (orientation != VERTICAL) {
            throw new IllegalArgumentException("Only vertical staggered grids are supported");
        }
        mSpanCount = Math.max(1, spanCount);
    }

    @Override
    void layoutChildren(RecyclerView parent, int width) {
        int columnWidth = width / mSpanCount;
        int[] bottoms = new int[mSpanCount];
        for (int c = 0; c < mSpanCount; c++) {
            bottoms[c] = parent.getPaddingTop();
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            int column = 0;
            for (int c = 1; c < mSpanCount; c++) {
                if (bottoms[c] < bottoms[column]) {
                    column = c;
                }
            }
            View child = parent.getChildAt(i);
            int childWidth = columnWidth;
            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int left = parent.getPaddingLeft() + column * columnWidth;
            int top = bottoms[column];
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            bottoms[column] = top + child.getMeasuredHeight();
        }
        int height = 0;
        for (int bottom : bottoms) {
            height = Math.max(height, bottom);
        }
        parent.setContentHeight(height + parent.getPaddingBottom());
    }
}
