/*
 * Draws a divider along the bottom edge of each list row. The line spans the list's width inside
 * its left and right padding.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line under each row of a list.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final float height;

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(0x1F000000);
        // Density is pixels per dp, so the line is about one dp thick and never thinner than a
        // pixel. For example, density 0.75 gives 1 px and density 3 gives 3 px.
        height = Math.max(1f, context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The line runs from the child's bottom downward by height, so it sits below the row
            // rather than over its content.
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
        }
    }
}
