package com.altero.pugpig.container;

import java.util.ArrayList;

/**
 * The OPDS catalogue of issues: an Atom feed whose entries are documents.
 */
public class OPDSFeed extends AtomFeed {

    /**
     * The entries that carry an acquisition link, in feed order.
     */
    public ArrayList<AtomEntry> documentEntries() {
        ArrayList<AtomEntry> entries = new ArrayList<>();
        for (AtomEntry entry : entries()) {
            // An entry counts when any of its links has a rel starting with the acquisition
            // prefix, so sample and open-access rels match too.
            if (nodeFromQuery("atom:link[starts-with(@rel,'http://opds-spec.org/acquisition')]", entry.node()) != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
