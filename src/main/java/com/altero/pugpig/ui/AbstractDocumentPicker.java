package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scrolling view of documents, as its DocumentPickerDelegate sees it.
 */
public abstract class AbstractDocumentPicker extends ScrollView {
    /**
     * The (Context, AttributeSet) constructor lets subclasses be inflated from XML layouts.
     */
    public AbstractDocumentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
