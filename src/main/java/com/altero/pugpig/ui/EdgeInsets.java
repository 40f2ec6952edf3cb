package com.altero.pugpig.ui;

/**
 * Insets from each edge, in pixels (negative values reach outside).
 */
public class EdgeInsets {
	public int top;
	public int left;
	public int bottom;
	public int right;

	/**
	 * Arguments run top, left, bottom, right, not clockwise.
	 */
	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
