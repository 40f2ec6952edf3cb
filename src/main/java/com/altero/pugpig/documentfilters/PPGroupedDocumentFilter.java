package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The documents in one group, named by the term of a filtergroup category (or of a pinned
 * filtergroup category). Configured with "Group" (and optionally "Name"); dynamic filters are made
 * for every group the documents name.
 */
public class PPGroupedDocumentFilter extends PPDocumentFilter {
    private static final String groupScheme = "http://schema.pugpig.com/filtergroup";
    /**
     * Pinned groups use the same scheme with a fragment; a term under either scheme makes the
     * document a member.
     */
    private static final String pinnedScheme = groupScheme + "#~pinned";

    private String group;

    @Override
    public void initWithParameters(Dictionary parameters) {
        // Group is the default display name; super runs last so a configured "Name" overrides it.
        // Without "Group" the filter includes no document.
        group = (String) parameters.objectForKey("Group");
        displayName = group;
        super.initWithParameters(parameters);
    }

    @Override
    public boolean includesDocument(Document document) {
        return group != null && groupsOf(document).contains(group);
    }

    /** The terms of the document's filtergroup categories, pinned ones included. */
    private static ArrayList<String> groupsOf(Document document) {
        ArrayList<String> groups = new ArrayList<>();
        // Plain terms come before pinned ones; a term under both schemes appears twice, which
        // contains() and the dedupe below tolerate.
        for (String scheme : new String[] { groupScheme, pinnedScheme }) {
            ArrayList<String> terms = document.categoriesWithScheme(scheme);
            if (terms != null) {
                groups.addAll(terms);
            }
        }
        return groups;
    }

    /**
     * Adds one filter per group named by the shared manager's documents, in order of first use;
     * false when the documents name no group.
     */
    public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager filterManager) {
        ArrayList<String> groups = new ArrayList<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            for (String group : groupsOf(document)) {
                // Groups are deduplicated by exact string, in first-seen order across the
                // manager's documents.
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        for (String group : groups) {
            PPGroupedDocumentFilter filter = new PPGroupedDocumentFilter();
            // Fields are set directly, as these filters are made without a parameters Dictionary.
            filter.group = group;
            filter.displayName = group;
            filterManager.addFilter(filter);
        }
        return !groups.isEmpty();
    }
}
