// Stand-in for the support library's android.support.v4.widget.DrawerLayout: its first child is
// the content, children with a start/end layout_gravity are drawers that stay hidden until opened;
// a tap on the content outside an open drawer closes it and reaches nothing under it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    /** The open drawer that the touch under way began outside of. */
    private View tappedOutside;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(GONE);
        }
    }

    private int absoluteGravity(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int g = ((LayoutParams) child.getLayoutParams()).gravity;
        return g != LayoutParams.UNSPECIFIED_GRAVITY && (absoluteGravity(g) == Gravity.LEFT || absoluteGravity(g) == Gravity.RIGHT);
    }

    private View findDrawer(int gravity) {
        int wanted = absoluteGravity(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && absoluteGravity(((LayoutParams) child.getLayoutParams()).gravity) == wanted) {
                return child;
            }
        }
        return null;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        // A gravity with no matching drawer does nothing in this stub, unlike the support
        // DrawerLayout, which throws IllegalArgumentException. A found drawer shows at once, with
        // no slide.
        if (drawer != null) {
            drawer.setVisibility(VISIBLE);
            drawer.bringToFront();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tappedOutside = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawer(child) && child.getVisibility() == VISIBLE && (event.getX() < child.getLeft() || event.getX() >= child.getRight())) {
                    tappedOutside = child;
                }
            }
        }
        if (tappedOutside == null) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The drawer is hidden at once, with no closing slide as in the support class.
            tappedOutside.setVisibility(GONE);
        }
        return true;
    }
}
