package com.altero.pugpig.products;

/**
 * The states that StartupController moves the app through while it starts.
 */
public enum PPStartupState {
    /**
     * The state before StartupController has moved the app anywhere.
     */
    Uninitialised,
    PickEndpoint,
    WaitingForOPDS,
    LoadFailed,
    AutoDocumentLoading,
    LaunchLastDocument,
    LaunchNewDocument,
    LaunchDocumentPicker,
    Launched
}
