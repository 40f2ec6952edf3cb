package com.altero.pugpig.net.documenttype;

/**
 * Documents delivered as one file (an HTML page, for one) rather than as an issue feed or an
 * HTML manifest. Until registered, documents of such types cannot be downloaded.
 */
public class SingleFileDocumentType {
    /**
     * Process-wide, and nothing here ever sets it back to false.
     */
    private static boolean registered;

    public static void register() {
        registered = true;
    }

    public static boolean isRegistered() {
        return registered;
    }
}
