/*
 * Static helpers around Document: a null-tolerant failure check, pass-through setters, preview
 * detection, the buy flow and the auth provider list from DocumentManager.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PPDocumentUtils {

    /**
     * A null document counts as failed.
     */
    public static boolean downloadFailed(Document document) {
        return document == null || document.downloadFailed();
    }

    public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
        document.setDataSourceCache(dataSource);
    }

    public static void setRequiresAuthorisation(Document document, boolean requiresAuthorisation) {
        document.setRequiresAuthorisation(requiresAuthorisation);
    }

    /**
     * True when any link dictionary has the sample-acquisition rel and a type equal to the
     * document's sourceType, both compared ignoring case; null entries are skipped.
     */
    public static boolean hasPreview(Document document) {
        if (document != null && document.links() != null) {
            for (Object o : document.links()) {
                Dictionary attrs = (Dictionary) o;

                if (attrs != null && "http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String) attrs.objectForKey("rel")) &&
                        document.sourceType().equalsIgnoreCase((String)attrs.objectForKey("type"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records a buy action. A document in state 5 is only authorised; any other state is
     * authorised and downloaded. A null document is ignored.
     */
    public static void buyDocument(final Document document) {
        if (document != null) {
            PPAnalyticsManager.sharedInstance().trackBuyAction(document);
            // The state is captured before it is overwritten so the callback can restore it,
            // whether or not authorisation succeeds.
            final int state = document.state;

            if (state == 5) {
                // Authorise only, then restore the previous state
                document.state = 1;

                document.authoriseWithClass(null, new RunnableWith<Boolean>() {
                    public void run(Boolean success) {
                        document.state = state;
                    }
                });
            } else {
                document.authoriseAndDownload();
            }
        }
    }

    public static ArrayList authProviders() {
        return DocumentManager.sharedManager().authProviders();
    }
}
