package com.altero.pugpig.ui;

/**
 * A width and height in pixels.
 */
public class Size {
	/**
	 * Fields are public and mutable, so holders may change a size in place.
	 */
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
