package com.altero.pugpig.products;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 Class to download a document and exit, without starting any activity UI
 For use with push notifications
 - takes an optional URL with ?editionID=<ID>
 - checks if allowed to use mobile data
 */
public class DownloadService extends Service {

    // Max attempts to download an individual document
    private final static int MAX_DOWNLOAD_ATTEMPTS = 1;

    // Max seconds we wait for the download to restart if we're reporting the same progress value
    // And we give up when we exceed this time (with no download restart)
    private final static int NO_PROGRESS_TIMEOUT = 60;

    private Document document = null;
    private int downloadAttempts = 0;
    private Date lastProgressUnchanged = null;
    private float lastProgress = -1;

    private int startId;
    private boolean triggeredByPush = false;

    // Start requests that arrived while another was handled, with their start ids, in order.
    private final ArrayList<Intent> waitingIntents = new ArrayList<>();
    private final ArrayList<Integer> waitingStartIds = new ArrayList<>();
    private boolean handlingRequest = false;

    @Override
    public void onCreate() {

        PPAppUtils.initialise(this);
        ((AppDelegate) Application.delegate()).init();

        PPLog.Log("DownloadService: Service started");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A request that arrives while another is handled waits for it to finish, so that each
        // keeps its own startId, document and flags.
        if (handlingRequest) {
            waitingIntents.add(intent);
            waitingStartIds.add(startId);
            return START_REDELIVER_INTENT;
        }
        handlingRequest = true;
        // Kept so that every stopSelf call stops only this start request; a newer start keeps the
        // service alive.
        this.startId = startId;
        // A null intent reaches here when the system restarts the service with nothing
        // redelivered, so the download falls back to the first document.
        downloadDocument(intent == null ? null : intent.getData());
        // Asks the system to restart the service with the same intent if its process is killed
        // before stopSelf(startId) runs.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not using binding, so nothing to do
    }

    /**
     Handler function to read the document argument and initiate fetching of the feed
     so we know about any new edition
     */
    private void downloadDocument(Uri url) {

        final String editionID = url == null ? null : url.getQueryParameter("editionID");
        // Only push-triggered runs report auto-download start, end and failure to analytics; the
        // flag defaults to false when the query parameter is missing.
        triggeredByPush = url != null && url.getBooleanQueryParameter("triggered_by_push", false);

        // Check automatic download policy
        AppDelegate app = (AppDelegate) Application.delegate();
        // Mobile downloads are refused only when the policy forbids them and the current
        // connection is mobile; Wi-Fi and unknown states go ahead.
        if (!app.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile) {

            // Not allowed to download over cellular data
            Helper.Log("DownloadService[%d]: Not allowed to use mobile data, aborting", startId);

            finishRequest();      // Stop service as nothing to do
            return;
        }

        // Refresh the feed to make sure we have any new edition
        URL feedURL = URLUtils.URLWithString(app.activeEndpoint());
        if (feedURL == null) {

            // No feed found
            Helper.Log("DownloadService[%d]: No endpoint found, aborting", startId);
            finishRequest();      // Stop service as nothing to do
            return;
        }

        PPLog.Log("DownloadService: updating OPDS %s", feedURL.toString());

        // Fetch the feed (to update database)
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(feedURL, false, true, new RunnableWith<Integer>() {
            @Override
            public void run(Integer newDocs) {

                PPLog.Log("DownloadService[%d]: OPDS updated", startId);

                // Restart any outstanding downloads
                DocumentManager.sharedManager().resumeDownloads();

                Document doc = null;
                if (editionID != null) {

                    // Download the edition from the push URL
                    doc = DocumentManager.sharedManager().documentWithUuid(editionID);
                }
                else {

                    // No edition specified, fetch the first document we have
                    if (DocumentManager.sharedManager().documents().size() > 0) {

                        PPLog.Log("DownloadService[%d]: No edition ID specified, fetching first document", startId);
                        // With no editionID the first entry in the document list is downloaded,
                        // whatever order that list has.
                        doc = DocumentManager.sharedManager().documents().get(0);
                    }
                }

                if (doc == null) {

                    // No edition to download
                    Helper.Log("DownloadService[%d]: No document found matching '%s', aborting", startId, editionID == null ? "[first doc]" : editionID);
                    finishRequest();      // Stop service as nothing to do
                    return;
                }

                // Start downloading the document
                PPLog.Log("DownloadService[%d]: Automatically downloading edition '%s'", startId, doc.uuid());
                // Stored in the field so that the delayed polling calls below can keep checking
                // the same document.
                document = doc;

                // Remember to keep an eye on the download, waiting to exit when downloaded or failed
                exitAfterDocumentDownload();
            }
        });
    }

    /**
     Poll regularly to see if document has downloaded, only exit when dowmload is complete
     */
    private void exitAfterDocumentDownload() {

        // Check that we've found the document we're looking for
        if (document == null) {

            // Trying to access a document we don't have
            Helper.Log("DownloadService[%d]: No document, aborting", startId);
            finishRequest();
            return;
        }

        // State 5 is treated as finished and state 6 as clearing; both end the poll before any
        // attempt to start a download.
        if (document.state() == 5) {

            // Downloaded
            PPLog.Log("DownloadService[%d]: Downloaded %s, finished", startId, document.uuid());
            if (triggeredByPush) {
                PPAnalyticsManager.sharedInstance().trackAutoDownloadEnd(document);
            }

            finishRequest();
            return;
        }

        if (document.state() == 6) {

            // Clearing
            Helper.Log("DownloadService[%d]: Document %s is clearing, aborting", startId, document.uuid());
            if (triggeredByPush) {
                PPAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
            }

            finishRequest();
            return;
        }

        // Comes before the progress check so a document in state 0 or 1 gets its single download
        // attempt before stalled progress is measured.
        if (!startedDownloadingDocument()) {

            // Download hasn't finished, and attempts to download again have failed (eg reached max attempts)
            Helper.Log("DownloadService[%d]: Unable start downloading document %s, aborting", startId, document.uuid());
            if (triggeredByPush) {
                PPAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
            }

            finishRequest();
            return;
        }

        if (!makingProgress()) {

            // We have started downloading, but no progress and we've reached no progress timeout
            Helper.Log("DownloadService[%d]: Failed to make any download progress before timeout (%s), aborting", startId, document.uuid());
            if (triggeredByPush) {
                PPAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
            }

            finishRequest();
            return;
        }

        // Document is currently downloading, wait for completion
        PPLog.Log("DownloadService[%d]: Downloading %s, state: %d, progress: %f", startId, document.uuid(), document.state(), document.downloadProgress());

        // Polls every 500 ms on the thread that created this Handler, until one of the exits above
        // calls finishRequest.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitAfterDocumentDownload();
            }
        }, 500L);

        return;
    }

    /**
     Stops this start request, then handles the next waiting one from a fresh attempt count and
     progress
     */
    private void finishRequest() {
        stopSelf(startId);
        handlingRequest = false;
        downloadAttempts = 0;
        lastProgressUnchanged = null;
        lastProgress = -1;
        if (!waitingIntents.isEmpty()) {
            onStartCommand(waitingIntents.remove(0), 0, waitingStartIds.remove(0));
        }
    }

    /**
     Attempt to start the document downloading (following an initial download failure)
     @return YES if download is under way. NO if unsuccessful (e.g. reached max attempts)
     */
    private boolean startedDownloadingDocument() {

        boolean startedDownloading = true;

        // Any exception thrown while reading the state or starting the download counts as failure
        // to start, which ends the service.
        try {
            // Have we reached max attempts at downloading?
            if (document.state() == 0 || document.state() == 1) {

                // With MAX_DOWNLOAD_ATTEMPTS at 1, a document that returns to state 0 or 1 after
                // its first attempt fails on the next poll and is not retried.
                if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS) {

                    // Try downloading the document
                    downloadAttempts++;
                    PPLog.Log("DownloadService[%d]: Downloading %s", startId, document.uuid());
                    if (triggeredByPush) {
                        PPAnalyticsManager.sharedInstance().trackAutoDownloadStart(document);
                    }

                    document.authoriseAndDownload();
                }
                else {

                    // We've reached max attempts, and still haven't started downloading
                    Helper.Log("DownloadService[%d]: Reached max download attempts (%d) for %s ", startId, downloadAttempts, document.uuid());
                    startedDownloading = false;
                }
            }
        } catch (Exception e) {
            startedDownloading = false;
        }

        return startedDownloading;
    }

    /**
     Is the download making any progress (or are we in the middle of restarting a failed download?)
     */
    private boolean makingProgress() {

        boolean makingProgress = false;

        // lastProgress starts at -1, so the first poll always counts as progress and records the
        // real value.
        if (lastProgress != document.downloadProgress()) {

            // Progress has been made since last timer call, so reset "no progress made" timer
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
            makingProgress = true;
        }
        else {

            // Download still hasn't restarted
            if (lastProgressUnchanged == null) {

                // Start noticing when we make no progress
                lastProgressUnchanged = new Date();
                makingProgress = true;
            }
            else {

                // Check for maximum no progress timeout
                long secondsSinceProgress = ((new Date()).getTime() - lastProgressUnchanged.getTime()) / 1000;
                if (secondsSinceProgress >= NO_PROGRESS_TIMEOUT) {

                    // No progress made for too long, give up
                    Helper.Log("DownloadService[%d]: Reached no progress download timeout (%d seconds) for %s ", startId, secondsSinceProgress, document.uuid());
                }
                else {

                    // Still waiting for timeout to happen
                    makingProgress = true;
                }
            }
        }

        return makingProgress;
    }
}
