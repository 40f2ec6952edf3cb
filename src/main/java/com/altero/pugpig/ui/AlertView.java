package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;

/**
 * An alert over the top activity with a title, a message, a cancel button (index 0) and up to two
 * other buttons (indexes 1 and 2). The delegate, when there is one, is told which was clicked.
 */
public class AlertView {

	public interface Delegate {
		void alertViewClickedButtonAtIndex(AlertView alertView, int buttonIndex);
	}

	private final String title;
	private final String message;
	private final Delegate delegate;
	private final String cancelButtonTitle;
	private final ArrayList<String> otherButtonTitles = new ArrayList<String>();

	/**
	 * Null titles among the others are dropped before indexes are given, so ("A", null, "B") gives
	 * "B" index 2; titles past the second are never shown.
	 */
	public AlertView(String title, String message, Delegate delegate, String cancelButtonTitle, String... otherButtonTitles) {
		this.title = title;
		this.message = message;
		this.delegate = delegate;
		this.cancelButtonTitle = cancelButtonTitle;
		if (otherButtonTitles != null) {
			for (String other : otherButtonTitles) {
				if (other != null)
					this.otherButtonTitles.add(other);
			}
		}
	}

	/**
	 * Does nothing while no activity is showing.
	 */
	public void show() {
		Activity activity = Application.topActivity();
		if (activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
		// The negative, positive and neutral buttons carry indexes 0, 1 and 2; where each one
		// appears is up to the platform.
		if (cancelButtonTitle != null)
			builder.setNegativeButton(cancelButtonTitle, clickListener(0));
		if (otherButtonTitles.size() > 0)
			builder.setPositiveButton(otherButtonTitles.get(0), clickListener(1));
		if (otherButtonTitles.size() > 1)
			builder.setNeutralButton(otherButtonTitles.get(1), clickListener(2));
		builder.show();
	}

	private DialogInterface.OnClickListener clickListener(final int buttonIndex) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the fixed index rather than Android's which, whose button constants are
				// negative.
				if (delegate != null)
					delegate.alertViewClickedButtonAtIndex(AlertView.this, buttonIndex);
			}
		};
	}
}
