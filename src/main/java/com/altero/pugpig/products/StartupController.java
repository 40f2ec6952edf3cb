/*
 * Drives app startup as a state machine, with the StartupControllerDelegate doing the UI and data
 * work. Launch goes to endpoint picking or a feed reload. Once the feed arrives, didGetOPDS picks
 * one of auto-downloading the newest document, reopening the last one, showing the picker or
 * failing. setStartupState first runs willChangeToNewState to drop the old state's observers and
 * document fields, then enters the new state. Several states chain straight into another and end
 * in Launched. Leaving Launched throws, so reset is the only way back.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;

class StartupController {
    private StartupControllerDelegate startupDelegate;

    /**
     * Reached through reset; without an endpoint the user is asked to pick one, and the
     * hasEndpoint observation later resumes with reloadOPDS.
     */
    private void didFinishLaunching() {
        if (!startupDelegate.hasEndpoint()) {
            setStartupState(PPStartupState.PickEndpoint);
        } else {
            reloadOPDS();
        }
    }

    /**
     * LoadFailed retries the feed and Launched only refreshes documents without changing state;
     * other states ignore foregrounding.
     */
    void willEnterForeground() {
        if (startupState == PPStartupState.LoadFailed) {
            reloadOPDS();
        } else if (startupState == PPStartupState.Launched) {
            startupDelegate.refreshDocuments();
        }
    }

    /**
     * Auto-open always waits for the feed. Otherwise, existing documents open the picker at once
     * while the feed refreshes in the background.
     */
    private void reloadOPDS() {
        if (startupDelegate.shouldAutomaticallyOpenLatestDocument()) {
            setStartupState(PPStartupState.WaitingForOPDS);
        } else {
            if (startupDelegate.hasDocuments()) {
                setStartupState(PPStartupState.LaunchDocumentPicker);
                startupDelegate.refreshDocuments();
            } else {
                setStartupState(PPStartupState.WaitingForOPDS);
            }
        }
    }

    /**
     * Assigns the field directly because setStartupState throws both for Uninitialised and for
     * leaving Launched.
     */
    void reset() {
        willChangeToNewState();
        startupState = PPStartupState.Uninitialised;
        didFinishLaunching();
    }

    private PPStartupState startupState = PPStartupState.Uninitialised;
    private void willChangeToNewState() {
        switch (startupState) {
            case PickEndpoint:
                startupDelegate.removeObserver(this, "hasEndpoint");
                break;
            case WaitingForOPDS:
                NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
                break;
            case AutoDocumentLoading:
                // Null when the document was already downloaded and never observed.
                if (loadingDocument != null) {
                    loadingDocument.removeObserver(this, "state");
                }
                loadingDocument = null;
                break;
            case LaunchLastDocument:
                lastLoadedDocument = null;
                break;
            case LaunchNewDocument:
                newestDocument = null;
                break;
            default:
                break;
        }
    }

    void setStartupState(PPStartupState startupState) {
        // Setting the current state again does nothing, not even the exit cleanup.
        if (this.startupState != startupState) {
            PPStartupState previousState = this.startupState;
            // Avoids reopening the loading screen between loading states, e.g. WaitingForOPDS to
            // AutoDocumentLoading does not call openLoadingScreen again.
            boolean previousStateWasLoadingScreen = previousState == PPStartupState.WaitingForOPDS
                    || previousState == PPStartupState.LoadFailed
                    || previousState == PPStartupState.AutoDocumentLoading;

            willChangeToNewState();

            if (previousState == PPStartupState.Launched) {
                throw new IllegalArgumentException("It is illegal to set the application to any other state after it has finished starting up (except for reset)");
            }

            this.startupState = startupState;
            switch (this.startupState) {
                case PickEndpoint:
                    startupDelegate.addObserver(this, "hasEndpoint", 0x01, null);
                    startupDelegate.pickEndpoint();
                    break;
                case WaitingForOPDS:
                    if (!previousStateWasLoadingScreen) {
                        startupDelegate.openLoadingScreen();
                    }
                    NotificationCenter.addObserver(this, "didGetOPDS", "PPDocumentSetChanged", null);
                    startupDelegate.refreshDocuments();
                    break;
                case AutoDocumentLoading:
                {
                    // loadingDocument must already be set by didGetOPDS. It is cleared before the
                    // recursive call so the exit cleanup skips removing an observer that was never
                    // added.
                    if (loadingDocument.state() == 5) {
                        newestDocument = loadingDocument;
                        loadingDocument = null;
                        setStartupState(PPStartupState.LaunchNewDocument);
                    } else {
                        if (!previousStateWasLoadingScreen) {
                            startupDelegate.openLoadingScreen();
                        }

                        loadingDocument.addObserver(this, "state", 0x01, null);
                        loadingDocument.authoriseAndDownload();
                    }
                    break;}
                case LaunchLastDocument:
                {
                    // After opening, the move to Launched runs the exit cleanup that nulls
                    // lastLoadedDocument, which is what lets the Launched assertion pass.
                    testAssertion(lastLoadedDocument != null, "PPStartupStateLaunchLastDocument must have a lastLoadedDocument");
                    startupDelegate.openDocument(lastLoadedDocument);
                    setStartupState(PPStartupState.Launched);
                    break;
                }

                case LaunchNewDocument:
                {
                    testAssertion(newestDocument != null, "PPStartupStateLaunchNewDocument must have a newestDocument");
                    startupDelegate.openDocument(newestDocument);
                    setStartupState(PPStartupState.Launched);
                    break;
                }

                case LoadFailed:
                    if (!previousStateWasLoadingScreen) {
                        startupDelegate.openLoadingScreen();
                    }
                    break;
                case LaunchDocumentPicker:
                {
                    testAssertion(startupDelegate.hasDocumentPicker(), "It is illegal to not have a doc picker and not have auto load");
                    startupDelegate.returnToDocumentPicker();
                    setStartupState(PPStartupState.Launched);
                    break;
                }

                case Launched:
                {
                    // Every launch path clears its document field on exit, so this holds after
                    // LaunchLastDocument, LaunchNewDocument or LaunchDocumentPicker.
                    testAssertion(loadingDocument == null && lastLoadedDocument == null && newestDocument == null, "One of the state specific variables was not niled before launch completed");
                    break;
                }

                case Uninitialised:
                    throw new IllegalArgumentException("It is illegal to set the application to the uninitialised state");
            }
        }
    }

    void didGetOPDS(Notification notification) {
        // Pick what to open once the feed has loaded
        if (!startupDelegate.hasDocuments()) {
            setStartupState(PPStartupState.LoadFailed);
        } else if (startupDelegate.shouldAutomaticallyOpenLatestDocument()) {
            Document newestDocument = startupDelegate.newestDocument();
            Document lastLoadedDocument = startupDelegate.lastLoadedDocument();
            if (newestDocument != null && newestDocument != lastLoadedDocument) {
                loadingDocument = newestDocument;
                setStartupState(PPStartupState.AutoDocumentLoading);
            } else if (lastLoadedDocument != null) {
                this.lastLoadedDocument = lastLoadedDocument;
                setStartupState(PPStartupState.LaunchLastDocument);
            } else if (startupDelegate.hasDocumentPicker()) {
                setStartupState(PPStartupState.LaunchDocumentPicker);
            } else {
                setStartupState(PPStartupState.LoadFailed);
            }
        } else {
            setStartupState(PPStartupState.LaunchDocumentPicker);
        }
    }

    /**
     * Success means a data source or state 5 or 1, and the new document is launched. Otherwise it
     * falls back to the last document, then the picker, then failure. Leaving AutoDocumentLoading
     * removes the state observer and clears loadingDocument.
     */
    private void didLoadDocument() {
        if (!(loadingDocument.dataSource() != null || loadingDocument.state() == 5 || loadingDocument.state() == 1)) {
            if (startupDelegate.lastLoadedDocument() != null) {
                lastLoadedDocument = startupDelegate.lastLoadedDocument();
                setStartupState(PPStartupState.LaunchLastDocument);
            } else if (startupDelegate.hasDocumentPicker()) {
                setStartupState(PPStartupState.LaunchDocumentPicker);
            } else {
                setStartupState(PPStartupState.LoadFailed);
            }
        } else {
            newestDocument = loadingDocument;
            setStartupState(PPStartupState.LaunchNewDocument);
        }
    }


    private Document loadingDocument;
    private Document newestDocument;
    private Document lastLoadedDocument;

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if ("state".equals(keyPath)) {
            testAssertion(object == loadingDocument, "The only thing we should be observing is the loadingDocument");
            // Only states 0, 1 and 5 settle the load; other state changes are ignored while the
            // download runs.
            if (loadingDocument.state() == 0 || loadingDocument.state() == 1 || loadingDocument.state() == 5) {
                didLoadDocument();
            }
        }
        else if ("hasEndpoint".equals(keyPath)) {
            // reloadOPDS changes state, and leaving PickEndpoint removes this hasEndpoint
            // observer.
            reloadOPDS();
        } else {
            testAssertion(false, PPStringUtils.machineFormat("StartupController should not be observing keypath %s on object %s", keyPath, object));
        }
    }

    void retryLoad() {
        reloadOPDS();
    }

    /**
     * Settles the load from the document's current status; loadingDocument must be non-null.
     */
    void cancelCurrentOperation() {
        didLoadDocument();
    }

    /**
     * Failed assertions always throw IllegalArgumentException, in every build.
     */
    private void testAssertion(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
