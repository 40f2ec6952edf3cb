// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: lays a
// RecyclerView's items out one below another at the full width.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    @Override
    void layoutChildren(RecyclerView parent, int width) {
        int y = parent.getPaddingTop();
        // Every item is laid out, even off screen; the support class lays out only what shows.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childWidth = width;
            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int left = parent.getPaddingLeft();
            int top = y;
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            y = top + child.getMeasuredHeight();
        }
        parent.setContentHeight(y + parent.getPaddingBottom());
    }
}
