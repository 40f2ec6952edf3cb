package com.altero.pugpig.ui;

/**
 * A frame: its top-left origin and its size, in pixels.
 */
public class Rect {
	/**
	 * Each Rect builds its own Point and Size from the four numbers.
	 */
	public Point origin;
	public Size size;

	public Rect(float x, float y, float width, float height) {
		origin = new Point(x, y);
		size = new Size(width, height);
	}
}
