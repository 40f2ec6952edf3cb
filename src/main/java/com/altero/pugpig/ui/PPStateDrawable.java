/*
 * Wraps a normal image and an optional selected image, forwarding bounds, alpha and colour filter
 * to both and drawing whichever current() picks. Colour comes from an SRC_IN filter, so the icon's
 * shape is kept and every visible pixel takes the one colour. The intrinsic size always comes from
 * the normal image.
 */
package com.altero.pugpig.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.altero.pugpig.app.Application;

/**
 * A toolbar icon drawn in one colour: its normal image, or its selected image (when it has one)
 * while selected.
 */
public class PPStateDrawable extends Drawable {
	private final Drawable normal;
	private final Drawable selected;
	private boolean isSelected = false;

	public PPStateDrawable(int resId, int color) {
		this(resId, color, 0);
	}

	public PPStateDrawable(int resId, int color, int selectedResId) {
		// mutate gives each drawable its own state, so the filter and alpha set here stay off
		// other uses of the same resource.
		normal = Application.context().getDrawable(resId).mutate();
		// 0 means there is no selected image; current() then falls back to the normal one.
		selected = selectedResId != 0 ? Application.context().getDrawable(selectedResId).mutate() : null;
		setColor(color);
	}

	private Drawable current() {
		return (isSelected && selected != null) ? selected : normal;
	}

	public void setColor(int color) {
		// SRC_IN keeps the icon's alpha and replaces its colour, so a grey icon tinted red stays
		// the same shape in red.
		setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		current().draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		normal.setBounds(bounds);
		if (selected != null)
			selected.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		return normal.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return normal.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		normal.setAlpha(alpha);
		if (selected != null)
			selected.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		normal.setColorFilter(colorFilter);
		if (selected != null)
			selected.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the icon's edges and background keep their alpha.
		return PixelFormat.TRANSLUCENT;
	}
}
