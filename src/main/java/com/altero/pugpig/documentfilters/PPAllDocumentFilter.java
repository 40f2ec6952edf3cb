/*
 * Accepts every document, shown under the localised "pugpig_filter_all" string with "All" as its
 * fallback.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPStringUtils;

public class PPAllDocumentFilter extends PPDocumentFilter {

    public PPAllDocumentFilter() {
        displayName = PPStringUtils.getLocalizedString("pugpig_filter_all", "All");
    }

    @Override
    public boolean includesDocument(Document document) {
        return true;
    }
}
