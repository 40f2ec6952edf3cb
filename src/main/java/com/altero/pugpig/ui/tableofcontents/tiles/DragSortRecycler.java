/*
 * Runs a drag through the list's touch events: onInterceptTouchEvent claims a gesture that starts
 * on a row's visible handle and records the row, its child index and the start y, then
 * onTouchEvent moves that row, scrolls the list near its edges, and on release or cancel resets
 * the row and reports to the listeners. The three drag fields are shared state, set together when
 * a drag starts and cleared together when it ends. The listener from getScrollListener has to be
 * added to the same list for the row to stay under the finger while the list scrolls.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets rows of a list be dragged by their handle view and dropped at another position: the row
 * floats (faded) under the finger, the list scrolls when the finger nears its top or bottom edge,
 * and the listener is told the row's old and new positions on release.
 */
class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    interface OnDragStateChangedListener {
        void onDragStart();

        void onDragStop();
    }

    /**
     * Must be set to the ID of the handle view inside each row; a row whose handle is not found,
     * or is not visible, cannot be dragged.
     */
    private int viewHandleId = View.NO_ID;
    private float floatingAlpha = 0.5f;
    private float autoScrollSpeed = 0.5f;
    private float autoScrollWindow = 0.1f;
    private OnItemMovedListener onItemMovedListener;
    private OnDragStateChangedListener onDragStateChangedListener;

    private View draggedView;
    /**
     * Index of the dragged row among the list's child views; -1 while no drag is active.
     */
    private int draggedPosition = -1;
    /**
     * Touch y when the drag started, shifted by each scroll so that the current y minus it is the
     * row's offset.
     */
    private float dragStartY;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Keeps the floating row under the finger while the list scrolls beneath it.
            dragStartY -= dy;
        }
    };

    DragSortRecycler() {
    }

    void setViewHandleId(int viewHandleId) {
        this.viewHandleId = viewHandleId;
    }

    void setFloatingAlpha(float floatingAlpha) {
        this.floatingAlpha = floatingAlpha;
    }

    void setAutoScrollSpeed(float autoScrollSpeed) {
        this.autoScrollSpeed = autoScrollSpeed;
    }

    void setAutoScrollWindow(float autoScrollWindow) {
        this.autoScrollWindow = autoScrollWindow;
    }

    void setOnItemMovedListener(OnItemMovedListener onItemMovedListener) {
        this.onItemMovedListener = onItemMovedListener;
    }

    void setOnDragStateChangedListener(OnDragStateChangedListener onDragStateChangedListener) {
        this.onDragStateChangedListener = onDragStateChangedListener;
    }

    RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Uses where each child is drawn (layout plus translation), so the floating row is found where
     * it appears; ranges are half-open, the first matching child in child order wins, and null
     * means y is over no child.
     */
    private static View childUnder(RecyclerView recyclerView, float y) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (y >= child.getTop() + child.getTranslationY() && y < child.getBottom() + child.getTranslationY()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // After the down event, every later event of an active drag is intercepted so that it
            // reaches onTouchEvent.
            return draggedView != null;
        }
        View child = childUnder(recyclerView, event.getY());
        View handle = child != null ? child.findViewById(viewHandleId) : null;
        // The handle's left is relative to its row, hence adding the row's left; a touch left of
        // that edge starts no drag, e.g. row left 0 and handle left 300 refuse x 250.
        if (handle == null || handle.getVisibility() != View.VISIBLE || event.getX() < child.getLeft() + handle.getLeft()) {
            return false;
        }
        draggedView = child;
        draggedPosition = recyclerView.indexOfChild(child);
        dragStartY = event.getY();
        child.setAlpha(floatingAlpha);
        if (onDragStateChangedListener != null) {
            onDragStateChangedListener.onDragStart();
        }
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (draggedView == null) {
            return;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                draggedView.setTranslationY(y - dragStartY);
                // Example: height 1000, window 0.1 and speed 0.5 give a 100px zone at each edge
                // and a 50px scroll per move event, up when y < 100 and down when y > 900.
                float window = recyclerView.getHeight() * autoScrollWindow;
                int step = (int) (recyclerView.getHeight() * autoScrollSpeed * 0.1f);
                if (y < window) {
                    recyclerView.scrollBy(0, -step);
                } else if (y > recyclerView.getHeight() - window) {
                    recyclerView.scrollBy(0, step);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drop target is the row under the dragged row's drawn centre; when there is
                // none, to stays equal to from and nothing is reported.
                float centre = (draggedView.getTop() + draggedView.getBottom()) / 2f + draggedView.getTranslationY();
                View target = childUnder(recyclerView, centre);
                // The row is reset and the state cleared before either listener runs, so they see
                // no drag in progress.
                draggedView.setTranslationY(0);
                draggedView.setAlpha(1f);
                int to = target != null ? recyclerView.indexOfChild(target) : draggedPosition;
                int from = draggedPosition;
                draggedView = null;
                draggedPosition = -1;
                if (onDragStateChangedListener != null) {
                    onDragStateChangedListener.onDragStop();
                }
                // Cancel only ends the drag; a move is reported only on release at a different
                // index.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && to != from && onItemMovedListener != null) {
                    onItemMovedListener.onItemMoved(from, to);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
