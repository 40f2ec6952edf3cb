/*
 * A row of equally wide image segments, built by setItems, with one selected index and three tint
 * colours. Every colour setter rebuilds one ColorStateList and applies it to all segments, and
 * selection shows through each child's selected state, which that list maps to the selected
 * colour. Only a tap on an unselected segment notifies the added actions.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row of image segments, one selected at a time. Segments are tinted with the normal colour,
 * the highlighted colour while pressed and the selected colour when selected. Choosing another
 * segment sends the value-changed event (2) to the actions added for it.
 */
public class PPSegmentedControl extends LinearLayout {
	private final ControlActions actions = new ControlActions();
	/**
	 * -1 means nothing is selected. setItems keeps this index, and new segments start unselected,
	 * so setSelectedItem is what marks one.
	 */
	private int selectedItem = -1;
	private int normalColor = 0xFF808080;
	private int highlightedColor = 0xFF000000;
	private int selectedColor = 0xFF000000;

	public PPSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(ArrayList<Integer> drawableIds) {
		removeAllViews();
		for (int i = 0; i < drawableIds.size(); i++) {
			final int index = i;
			ImageView segment = new ImageView(getContext());
			segment.setImageResource(drawableIds.get(i));
			segment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			segment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the segment already selected sends nothing. The selection is updated
					// before the event, so actions reading selectedItem see the new index.
					if (index != selectedItem) {
						setSelectedItem(index);
						actions.send(PPSegmentedControl.this, ControlActions.VALUE_CHANGED);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly: three segments in 300 px get 100 px
			// each.
			addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// New segments carry no tint until this runs.
		applyColors();
	}

	public int selectedItem() {
		return selectedItem;
	}

	/**
	 * Sends no event; only taps do. An index outside the segments leaves every child unselected.
	 */
	public void setSelectedItem(int item) {
		selectedItem = item;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == item);
	}

	public void setNormalColor(int color) {
		normalColor = color;
		applyColors();
	}

	public void setHighlightedColor(int color) {
		highlightedColor = color;
		applyColors();
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
		applyColors();
	}

	private void applyColors() {
		// The first matching state set wins, so a pressed segment shows the highlighted colour
		// even while selected; the empty set, last, matches every other case as the normal colour.
		ColorStateList tint = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected }, new int[0] },
				new int[] { highlightedColor, selectedColor, normalColor });
		for (int i = 0; i < getChildCount(); i++)
			((ImageView)getChildAt(i)).setImageTintList(tint);
	}

	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		actions.add(target, action, controlEvents);
	}
}
