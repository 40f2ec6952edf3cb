package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Frame-based placement of views. Autoresizing masks: 1 flexible left margin, 2 flexible width,
 * 4 flexible right margin, 8 flexible top margin, 16 flexible height, 32 flexible bottom margin;
 * a flexible size with both its margins fixed follows the parent's size.
 */
public class PPViewUtils {
	public static final int FLEXIBLE_LEFT_MARGIN = 1;
	public static final int FLEXIBLE_WIDTH = 2;
	public static final int FLEXIBLE_RIGHT_MARGIN = 4;
	public static final int FLEXIBLE_TOP_MARGIN = 8;
	public static final int FLEXIBLE_HEIGHT = 16;
	public static final int FLEXIBLE_BOTTOM_MARGIN = 32;

	public static void addSubview(RelativeLayout parent, View view, Rect frame, int autoresizingMask) {
		// Index -1 appends the view, which puts it on top of its siblings.
		addSubview(parent, view, frame, autoresizingMask, -1);
	}

	/**
	 * Adds the view to the parent at the frame, at the given child index (-1 for on top).
	 */
	public static void addSubview(View parent, View view, Rect frame, int autoresizingMask, int index) {
		RelativeLayout.LayoutParams params = layoutParams(frame);
		// Only flexible width with neither side margin flexible follows the parent. Any flexible
		// margin keeps the frame's fixed width.
		if ((autoresizingMask & (FLEXIBLE_WIDTH | FLEXIBLE_LEFT_MARGIN | FLEXIBLE_RIGHT_MARGIN)) == FLEXIBLE_WIDTH)
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		if ((autoresizingMask & (FLEXIBLE_HEIGHT | FLEXIBLE_TOP_MARGIN | FLEXIBLE_BOTTOM_MARGIN)) == FLEXIBLE_HEIGHT)
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		((ViewGroup)parent).addView(view, index, params);
	}

	private static RelativeLayout.LayoutParams layoutParams(Rect frame) {
		// Sizes and origin are rounded to whole pixels: 10.5 becomes 11.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(frame.size.width), Math.round(frame.size.height));
		params.leftMargin = Math.round(frame.origin.x);
		params.topMargin = Math.round(frame.origin.y);
		return params;
	}

	/**
	 * The view's frame in its parent: its laid-out position when it has been laid out, else the
	 * frame it was given.
	 */
	public static Rect getViewFrame(View view) {
		// The laid-out position counts once either side is above zero. Before layout the frame is
		// read back from the margins, and negative sizes such as MATCH_PARENT read as 0.
		if (view.getWidth() > 0 || view.getHeight() > 0 || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
			return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		return new Rect(params.leftMargin, params.topMargin, Math.max(params.width, 0), Math.max(params.height, 0));
	}

	public static void setViewFrame(View view, Rect frame) {
		// The params serve later layout passes, while layout() places the view at once without
		// waiting for one.
		view.setLayoutParams(layoutParams(frame));
		view.layout(Math.round(frame.origin.x), Math.round(frame.origin.y), Math.round(frame.origin.x + frame.size.width), Math.round(frame.origin.y + frame.size.height));
	}

	/**
	 * The rect, given in fromView's coordinates, in toView's coordinates.
	 */
	public static Rect convertRect(View toView, Rect rect, View fromView) {
		int[] from = new int[2];
		int[] to = new int[2];
		fromView.getLocationInWindow(from);
		toView.getLocationInWindow(to);
		// The rect moves by the difference of the two window positions. With fromView at (100,50)
		// and toView at (20,10), origin (5,5) becomes (85,45); the size is unchanged.
		return new Rect(rect.origin.x + from[0] - to[0], rect.origin.y + from[1] - to[1], rect.size.width, rect.size.height);
	}

	public static boolean rectIntersectsRect(Rect a, Rect b) {
		// The comparisons are strict, so rects that only share an edge do not intersect.
		return a.origin.x < b.origin.x + b.size.width && b.origin.x < a.origin.x + a.size.width
				&& a.origin.y < b.origin.y + b.size.height && b.origin.y < a.origin.y + a.size.height;
	}

	/**
	 * Configuration.ORIENTATION_LANDSCAPE for a size wider than high, else ORIENTATION_PORTRAIT.
	 */
	public static int orientationForSize(Size size) {
		// A square size counts as portrait.
		return size.width > size.height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}
}
