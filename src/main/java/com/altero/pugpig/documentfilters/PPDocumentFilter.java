package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

/**
 * A named selection of documents for the document picker. Configured filters are set up from
 * their parameters; "Name" replaces the display name.
 */
public abstract class PPDocumentFilter {
    protected String displayName;

    /**
     * Subclasses set a default displayName first; parameters without "Name" keep that default.
     */
    public void initWithParameters(Dictionary parameters) {
        String name = (String) parameters.objectForKey("Name");
        if (name != null) {
            displayName = name;
        }
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Whether the picker shows the document while this filter is selected.
     */
    public abstract boolean includesDocument(Document document);
}
