package com.altero.pugpig.net.datasource;

import com.android.internal.util.Predicate;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;

import java.util.ArrayList;

/**
 * Page predicates over a page's properties (category scheme to terms). A predicate command string
 * is a list of "name=term" clauses separated by ';', where name is a category scheme or its last
 * path segment ("section=News"); a page passes when it has every clause's term. An empty string
 * passes every page.
 */
public class PPPredicate {
    /** The document category whose term is its default predicate command string. */
    private static final String predicateScheme = "http://schema.pugpig.com/predicate";

    public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String command) {
        final ArrayList<String[]> clauses = new ArrayList<>();
        if (command != null) {
            // A clause without "=", or with nothing before it, is dropped. Name and term are
            // trimmed, so "section = News; bad; =x" keeps one clause.
            for (String clause : command.split(";")) {
                int equals = clause.indexOf('=');
                if (equals > 0) {
                    clauses.add(new String[] { clause.substring(0, equals).trim(), clause.substring(equals + 1).trim() });
                }
            }
        }
        // A page must pass every clause. With no clauses, as for a null command, every page
        // passes.
        return new Predicate<Dictionary>() {
            public boolean apply(Dictionary properties) {
                for (String[] clause : clauses) {
                    if (!hasTerm(properties, clause[0], clause[1])) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private static boolean hasTerm(Dictionary properties, String name, String term) {
        for (Object key : properties.allKeys()) {
            String scheme = (String) key;
            // A full scheme matches, and so does any scheme ending in "/" + name, so "section"
            // matches ".../section".
            if (scheme.equals(name) || scheme.endsWith("/" + name)) {
                Object terms = properties.objectForKey(scheme);
                // Only ArrayList values are searched, and the term must match exactly, case
                // included.
                if (terms instanceof ArrayList && ((ArrayList) terms).contains(term)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Predicate<Dictionary> defaultPredicateForDocument(Document document) {
        // With no document the predicate passes every page.
        return predicateWithPugpigPredicateCommandString(document != null ? document.categoryWithScheme(predicateScheme) : null);
    }

    /**
     * The document's default predicate, widened to always pass the page of the token.
     */
    public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(final PPUniquePageToken token, Document document) {
        final Predicate<Dictionary> defaultPredicate = defaultPredicateForDocument(document);
        return new Predicate<Dictionary>() {
            public boolean apply(Dictionary properties) {
                // The token's own page passes even when the document's predicate would filter it
                // out; tokens are compared with PPUniquePageToken.equals.
                return (token != null && token.equals(properties.objectForKey(PPDataSource.uniquePageTokenKey))) || defaultPredicate.apply(properties);
            }
        };
    }
}
