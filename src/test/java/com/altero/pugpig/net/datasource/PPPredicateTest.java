/*
 * setUp downloads sample.issue2 from the content server and waits for state 5. The test then
 * filters the document's data source with a predicate parsed from the command string section=News.
 * The filtered source must hold exactly one page, titled News 2. tearDown stops the server.
 */
package com.altero.pugpig.net.datasource;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.PPDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PPPredicateTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    private Document document;

    @Before
    public void setUp() throws Exception {
        content.start();
        ContentServerTestSupport.loadFeed(content.feedURL());
        document = DocumentManager.sharedManager().documentWithUuid("sample.issue2");
        document.authoriseAndDownload();
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return document.state() == 5;
            }
        });
    }

    @After
    public void tearDown() {
        content.stop();
    }

    @Test
    public void aCommandStringFiltersPagesBySection() {
        PPDataSource news = PPDataSource.dataSourceWithPredicateAndTargetPage(document.dataSource(),
                PPPredicate.predicateWithPugpigPredicateCommandString("section=News"), null, -1, null);

        // Pages of the filtered source are numbered from 0, so page 0 is its only page.
        assertEquals(1, news.numberOfPages());
        assertEquals("News 2", news.titleForPageNumber(0));
    }
}
