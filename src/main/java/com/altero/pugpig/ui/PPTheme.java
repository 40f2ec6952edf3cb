package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.util.Locale;

/**
 * The current theme: colours, fonts, images, labels, styled controls and orientation locks, read
 * from assets/Theme.plist, a flat dictionary of dotted keys ("Toolbar.BackgroundColor").
 * Colours are "#RRGGBB" or "#AARRGGBB" strings, fonts a family or content font name with the
 * size in points under the same key plus "Size", images a drawable name, orientation locks
 * "Portrait" or "Landscape".
 */
public class PPTheme {
	/**
	 * What colorForKey gives for a key the theme does not set; callers test for it.
	 */
	public static final int NOT_SET = 0x010101;

	/**
	 * Read on the first call to currentTheme() and kept from then on.
	 */
	private static PPTheme currentTheme = null;

	private Dictionary themeDict;

	/**
	 * Reads assets/<name>.plist; a missing or unreadable file gives an empty theme, so every
	 * lookup falls back to its default.
	 */
	PPTheme initWithListNamed(String name) {
		themeDict = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file:///android_asset/" + name + ".plist"));
		if (themeDict == null)
			themeDict = new Dictionary();
		return this;
	}

	public static PPTheme currentTheme() {
		if (currentTheme == null)
			currentTheme = new PPTheme().initWithListNamed("Theme");
		return currentTheme;
	}

	private static Context context() {
		return Application.context();
	}

	public Object entryForKey(String key) {
		return themeDict.objectForKey(key);
	}

	public int colorForKey(String key) {
		return colorForKey(key, NOT_SET);
	}

	public int colorForKey(String key, int defaultColor) {
		Object entry = entryForKey(key);
		// Numbers are taken as packed ARGB ints, as they stand.
		if (entry instanceof Number)
			return ((Number)entry).intValue();
		if (entry instanceof String) {
			int color = PPColorUtils.colorFromString((String)entry);
			// A string the parser rejects falls through to the default.
			if (color != NOT_SET)
				return color;
		}
		return defaultColor;
	}

	public boolean booleanForKey(String key, boolean defaultValue) {
		Object entry = entryForKey(key);
		if (entry instanceof Boolean)
			return (Boolean)entry;
		if (entry instanceof String) {
			// Case and surrounding spaces are ignored, so " YES " is true; any other word gives
			// the default.
			String s = ((String)entry).trim().toLowerCase(Locale.US);
			if (s.equals("yes") || s.equals("true") || s.equals("1"))
				return true;
			if (s.equals("no") || s.equals("false") || s.equals("0"))
				return false;
		}
		return defaultValue;
	}

	public float floatForKey(String key, float defaultValue) {
		Object entry = entryForKey(key);
		if (entry instanceof Number)
			return ((Number)entry).floatValue();
		if (entry instanceof String) {
			try {
				return Float.parseFloat(((String)entry).trim());
			}
			catch (NumberFormatException e) {
				// not a number: the default applies
			}
		}
		return defaultValue;
	}

	public Font fontForKey(String key) {
		return fontForKey(key, 16);
	}

	/**
	 * The font named under the key, at the size under key + "Size" (or the default size), in
	 * points scaled to the display.
	 */
	public Font fontForKey(String key, float defaultSize) {
		Object name = entryForKey(key);
		// For "Toolbar.Font" the size is read from "Toolbar.FontSize"; 16 pt at density 2 with
		// text scale 1 becomes 32 px.
		float size = floatForKey(key + "Size", defaultSize);
		// A missing or non-string name is passed on as null.
		return Font.fontWithName(name instanceof String ? (String)name : null, scaleToDisplaySize(size));
	}

	/**
	 * The drawable named under the key, or 0 when the key is not set or names no drawable.
	 */
	public int imageForKey(Object key) {
		// String.valueOf lets any key object be used; a null key looks up "null".
		Object entry = entryForKey(String.valueOf(key));
		if (!(entry instanceof String) || ((String)entry).length() == 0)
			return 0;
		// getIdentifier gives 0 when no drawable has that name.
		return context().getResources().getIdentifier((String)entry, "drawable", context().getPackageName());
	}

	public boolean isTablet() {
		// A smallest width of 600 dp or more counts as a tablet. It is the shorter side, so
		// rotation does not change the answer.
		return context().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isPhone() {
		return !isTablet();
	}

	private DisplayMetrics displayMetrics() {
		return context().getResources().getDisplayMetrics();
	}

	/**
	 * Density-independent units to pixels.
	 */
	public float scaleToDisplayDensity(int value) {
		// For example, 48 at density 3 gives 144 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics());
	}

	/**
	 * Points to pixels, following the user's text size setting as well as the density.
	 */
	public float scaleToDisplaySize(float value) {
		// For example, 16 at density 2 with font scale 1.3 gives 41.6 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, displayMetrics());
	}

	public static float dimenResourceValueInPixels(int resId) {
		return context().getResources().getDimension(resId);
	}

	/**
	 * Locks an activity to the orientation set under the key; other values leave it free.
	 */
	public void setOrientation(Object controller, String key) {
		// Anything that is not an activity is left alone.
		if (!(controller instanceof Activity))
			return;
		Object entry = entryForKey(key);
		// Matching ignores case. A missing or non-string entry, or any other word, releases a
		// lock.
		String lock = entry instanceof String ? ((String)entry).toLowerCase(Locale.US) : "";
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (lock.equals("portrait"))
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if (lock.equals("landscape"))
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		((Activity)controller).setRequestedOrientation(orientation);
	}

	public void registerContentFonts() {
		Font.registerFontsInAssets(context().getAssets());
	}

	/**
	 * A label in the colour and font set under name + ".TextColor" and name + ".Font"; without a
	 * colour it takes one that reads on the given background.
	 */
	public TextView labelWithName(String name, int defaultFontSize, int backgroundColor) {
		Label label = new Label(context());
		// With no theme colour, the text colour is worked out from the background passed in.
		label.setTextColor(colorForKey(name + ".TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)));
		label.setFont(fontForKey(name + ".Font", defaultFontSize));
		return label;
	}

	public Button buttonWithName(String name, Rect frame, int backgroundColor) {
		Button button = new Button(context());
		button.setMinimumWidth((int)frame.size.width);
		button.setMinimumHeight((int)frame.size.height);
		styleButtonWithName(button, name, backgroundColor);
		return button;
	}

	/**
	 * Background from name + ".BackgroundColor" (else the given colour), text colour from
	 * name + ".TextColor" (else one that reads on the background), font from name + ".Font".
	 */
	public void styleButtonWithName(Button button, String name, int backgroundColor) {
		int background = colorForKey(name + ".BackgroundColor", backgroundColor);
		// With no theme colour and NOT_SET passed in, the button keeps its own background.
		if (background != NOT_SET)
			button.setBackgroundColor(background);
		button.setTextColor(colorForKey(name + ".TextColor", PPColorUtils.textColorForBackgroundColor(background)));
		Font font = fontForKey(name + ".Font");
		button.setTypeface(font.typeface);
		// fontForKey already gives the size in pixels, so it is set as PX to avoid scaling a
		// second time.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}

	public int settingsBackgroundColor() {
		return colorForKey("Settings.BackgroundColor", Color.WHITE);
	}

	public int settingsTextColor() {
		return colorForKey("Settings.TextColor", PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor()));
	}

	public int settingsLinkTextColor() {
		return colorForKey("Settings.LinkTextColor", settingsTextColor());
	}

	/**
	 * Settings menu rows: text colour and font from the prefix; in two-pane mode the selected row
	 * gets prefix + ".SelectedBackgroundColor" and prefix + ".SelectedTextColor".
	 */
	public void styleSettingsMenuItems(TextView item, TextView selectedItem, boolean twoPaneMode, String prefix) {
		Font font = fontForKey(prefix + ".Font");
		item.setTypeface(font.typeface);
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		boolean selected = twoPaneMode && item == selectedItem;
		int textColor = colorForKey(prefix + ".TextColor", settingsTextColor());
		// Rows that are not selected get a transparent background.
		int background = Color.TRANSPARENT;
		if (selected) {
			// By default the selected row swaps colours: the background takes the text colour and
			// the text takes the settings background.
			background = colorForKey(prefix + ".SelectedBackgroundColor", textColor);
			textColor = colorForKey(prefix + ".SelectedTextColor", settingsBackgroundColor());
		}
		item.setTextColor(textColor);
		item.setBackgroundColor(background);
	}

	public void styleSearchControl(SearchControl searchControl, String prefix) {
		int background = colorForKey(prefix + ".Search.BackgroundColor");
		// Colours the theme does not set leave the control's own colours in place.
		if (background != NOT_SET)
			searchControl.setBackgroundColor(background);
		int textColor = colorForKey(prefix + ".Search.TextColor");
		if (textColor != NOT_SET)
			searchControl.setTextColor(textColor);
	}

	public void styleSoundPlayer(View soundPlayer, String prefix) {
		int background = colorForKey(prefix + ".Sounds.BackgroundColor");
		if (background != NOT_SET)
			soundPlayer.setBackgroundColor(background);
	}
}
