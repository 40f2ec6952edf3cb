package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The documents in one group, named by the term of a filtergroup category (or of a pinned
 * filtergroup category). Configured with "Group" (and optionally "Name"); dynamic filters are made
 * for every group the documents name.
 */
public class PPGroupedDocumentFilter extends PPDocumentFilter {
    public static final String groupScheme = "http://schema.pugpig.com/filtergroup";
    public static final String pinnedScheme = groupScheme + "#~pinned";

    private String group;

    @Override
    public void initWithParameters(Dictionary parameters) {
        group = (String) parameters.objectForKey("Group");
        displayName = group;
        super.initWithParameters(parameters);
    }

    @Override
    public boolean includesDocument(Document document) {
        return group != null && (contains(document.categoriesWithScheme(groupScheme), group) || contains(document.categoriesWithScheme(pinnedScheme), group));
    }

    private static boolean contains(ArrayList<String> terms, String term) {
        return terms != null && terms.contains(term);
    }

    /**
     * One filter per group named by the shared manager's documents, in order of first use.
     */
    public static ArrayList<PPGroupedDocumentFilter> dynamicFilters() {
        ArrayList<String> groups = new ArrayList<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            for (String scheme : new String[] { groupScheme, pinnedScheme }) {
                ArrayList<String> terms = document.categoriesWithScheme(scheme);
                if (terms != null) {
                    for (String term : terms) {
                        if (!groups.contains(term)) {
                            groups.add(term);
                        }
                    }
                }
            }
        }
        ArrayList<PPGroupedDocumentFilter> filters = new ArrayList<>();
        for (String group : groups) {
            PPGroupedDocumentFilter filter = new PPGroupedDocumentFilter();
            filter.group = group;
            filter.displayName = group;
            filters.add(filter);
        }
        return filters;
    }
}
