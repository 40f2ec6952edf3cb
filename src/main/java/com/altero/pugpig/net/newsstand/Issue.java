package com.altero.pugpig.net.newsstand;

/**
 * The download of one document's content, named by the document's uuid.
 */
public class Issue {
    private final String name;

    public Issue(String name) {
        // The name is kept as given; nothing here checks its form.
        this.name = name;
    }

    public String name() {
        return name;
    }
}
