/*
 * Builds an issue feed with three plain entries and one entry whose display term is shuffle:1,
 * then checks the page order PPDataSource produces from it. The build runs on a daemon thread
 * joined with a ten-second limit, so a build that never returns fails the assertNotNull instead of
 * hanging the test run.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The reader's pages of an issue, with its shuffle pages put in among them. */
@RunWith(RobolectricTestRunner.class)
public class PPDataSourceTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Produces one Atom entry whose id and title are the name and whose alternate link is
     * name.html. A non-null display adds a category in the display scheme, so entry("ad",
     * "shuffle:1") marks that entry with the term shuffle:1 and entry("a", null) has no category.
     */
    private static String entry(String name, String display) {
        return "<entry><id>" + name + "</id><title>" + name + "</title>"
                + (display != null ? "<category scheme=\"http://schema.pugpig.com/display\" term=\"" + display + "\"/>" : "")
                + "<link rel=\"alternate\" type=\"text/html\" href=\"" + name + ".html\"/></entry>";
    }

    @Test
    public void aShufflePageWithAGapOfOneGoesInBetweenThePagesAndTheBuildEnds() throws Exception {
        File issue = folder.newFile("issue.xml");
        Files.write(issue.toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>issue</id><title>Issue</title>"
                + entry("a", null) + entry("b", null) + entry("c", null) + entry("ad", "shuffle:1") + "</feed>").getBytes(StandardCharsets.UTF_8));
        final DocumentExtendedDataSource pages = new AtomFeedDataSource((AtomFeed) new AtomFeed().initWithContentsOfURL(issue.toURI().toURL()));
        // A one-slot array lets the anonymous Runnable hand its result back, because a local
        // variable it captures must be effectively final.
        final PPDataSource[] built = new PPDataSource[1];
        Thread build = new Thread(new Runnable() {
            public void run() {
                built[0] = PPDataSource.dataSourceWithPredicateAndTargetPage(pages, null, null, -1, null);
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the build is still running after
        // the join times out.
        build.setDaemon(true);
        build.start();
        build.join(10000);

        assertNotNull("the pages were never built", built[0]);
        String[] names = new String[built[0].numberOfPages()];
        for (int i = 0; i < names.length; i++) {
            // Only the file name of each page URL is compared, so the temporary folder's location
            // does not affect the expected list.
            names[i] = new File(built[0].urlForPageNumber(i).getPath()).getName();
        }
        assertEquals("[a.html, ad.html, b.html, ad.html, c.html]", java.util.Arrays.toString(names));
    }
}
