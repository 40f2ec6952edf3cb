package com.altero.pugpig.ui;

/**
 * A position in pixels.
 */
public class Point {
	/**
	 * Fields are public and mutable, so holders may change a point in place.
	 */
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
