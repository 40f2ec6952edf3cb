package com.altero.pugpig.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * A typeface at a size in pixels. Fonts shipped in the assets' fonts folder are registered under
 * their file name (without extension), so the theme can name them like the system's families.
 */
public class Font {
	private static final String FONTS_FOLDER = "fonts";
	private static final HashMap<String, Typeface> registeredFonts = new HashMap<String, Typeface>();

	public Typeface typeface;
	public float size;

	public Font(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}

	/**
	 * A registered content font of that name, else the system family of that name; a null or
	 * empty name gives the default typeface.
	 */
	static Font fontWithName(String name, float size) {
		Typeface typeface = Typeface.DEFAULT;
		if (name != null && name.length() > 0) {
			// Lower-cased, so "Georgia" finds a registered "georgia"; Locale.US keeps that the
			// same in every locale.
			typeface = registeredFonts.get(name.toLowerCase(Locale.US));
			if (typeface == null)
				typeface = Typeface.create(name, Typeface.NORMAL);
		}
		return new Font(typeface, size);
	}

	/**
	 * Registers every .ttf and .otf file in the assets' fonts folder.
	 */
	static void registerFontsInAssets(AssetManager assets) {
		String[] files;
		try {
			files = assets.list(FONTS_FOLDER);
		}
		catch (IOException e) {
			// A folder that cannot be listed leaves the registry as it was.
			return;
		}
		if (files == null)
			return;
		for (String file : files) {
			String lower = file.toLowerCase(Locale.US);
			if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
				// Both extensions are four characters, so "Serif-Bold.OTF" registers as
				// "serif-bold". A .ttf and an .otf with the same base name replace each other, and
				// the one listed later wins.
				registeredFonts.put(lower.substring(0, lower.length() - 4), Typeface.createFromAsset(assets, FONTS_FOLDER + "/" + file));
			}
		}
	}
}
