package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPStringUtils;

/**
 * The documents whose content is on the device (openable, or busy collecting garbage).
 */
public class PPDownloadedDocumentFilter extends PPDocumentFilter {

    public PPDownloadedDocumentFilter() {
        displayName = PPStringUtils.getLocalizedString("pugpig_filter_downloaded", "Downloaded");
    }

    @Override
    public boolean includesDocument(Document document) {
        // The states in which Document builds its pages from disk; downloading (3) and unpacking
        // (4) are left out.
        return document.state() == 1 || document.state() == 5 || document.state() == 6;
    }
}
