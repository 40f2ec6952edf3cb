package com.altero.pugpig.scrapbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.ReaderContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {
    private final ReaderContent content = new ReaderContent();

    @After
    public void tearDown() {
        content.stop();
    }

    @Test
    public void savedPagesAreStillThereWhenTheScrapbookIsCreatedAgainFromItsPath() throws Exception {
        Document document = content.start("sample.issue1");
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) document.dataSource();
        Scrapbook scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
        scrapbook.addPage(pages, 2);
        scrapbook.addPage(pages, 0);
        assertFalse(scrapbook.addPage(pages, 2));

        DocumentExtendedDataSource saved = (DocumentExtendedDataSource) ((Scrapbook) new Scrapbook().initWithPath("scrapbook")).dataSource();

        assertEquals(2, saved.numberOfPages());
        assertEquals("Features 3", saved.titleForPageNumber(0));
        assertEquals(pages.urlForPageNumber(0), saved.urlForPageNumber(1));
        assertEquals(1, saved.pageNumberForURL(pages.urlForPageNumber(0)));

        scrapbook.removePageAtIndex(0);

        assertEquals("Cover 1", ((DocumentExtendedDataSource) ((Scrapbook) new Scrapbook().initWithPath("scrapbook")).dataSource()).titleForPageNumber(0));
    }
}
