package com.altero.pugpig.container;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * One atom:entry of a feed; queries run with the entry as their context node.
 */
public class AtomEntry {
    private final AtomFeed feed;
    private final Node node;

    public AtomEntry(AtomFeed feed, Node node) {
        this.feed = feed;
        this.node = node;
    }

    public AtomFeed feed() {
        return feed;
    }

    public Node node() {
        return node;
    }

    public String stringFromQuery(String query) {
        return feed.stringFromQuery(query, node);
    }

    public URL urlFromQuery(String query) {
        return feed.urlFromQuery(query, node);
    }

    public String author() {
        // Null when the entry has no author name.
        return stringFromQuery("atom:author/atom:name");
    }

    public URL relatedLinkOfType(String type) {
        // The type is pasted into an XPath string literal, so it must not contain a single quote.
        // A broken query gives null.
        return urlFromQuery("atom:link[@rel='related' and @type='" + type + "']/@href");
    }

    /**
     * The terms of the entry's categories with the given scheme, in order, or null when it has
     * none.
     */
    public ArrayList<String> categoriesWithScheme(String scheme) {
        // The scheme must not contain a single quote. A broken query gives null, the same as no
        // match.
        Node[] nodes = feed.nodesFromQuery("atom:category[@scheme='" + scheme + "']/@term", node);
        if (nodes == null) {
            return null;
        }
        ArrayList<String> terms = new ArrayList<>();
        for (Node n : nodes) {
            terms.add(n.getNodeValue());
        }
        return terms;
    }
}
