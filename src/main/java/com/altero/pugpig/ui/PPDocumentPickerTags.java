package com.altero.pugpig.ui;

/**
 * Tags identifying views in the document picker.
 *
 */
class PPDocumentPickerTags {

	/**
	 * Each value must be distinct from the other tags in the same picker view.
	 */
	public static final int EditionStatusLabel = 7;
	public static final int Description = 8;

}
