// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: lays a
// RecyclerView's items out one below another at the full width.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    @Override
    void layoutChildren(RecyclerView parent, int width) {
        int y = parent.getPaddingTop();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Rect insets = parent.insetsFor(child);
            int childWidth = width - insets.left - insets.right;
            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int left = parent.getPaddingLeft() + insets.left;
            int top = y + insets.top;
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            y = top + child.getMeasuredHeight() + insets.bottom;
        }
        parent.setContentHeight(y + parent.getPaddingBottom());
    }
}
