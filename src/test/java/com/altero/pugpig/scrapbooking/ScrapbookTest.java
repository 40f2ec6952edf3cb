/*
 * Tests the scrapbook through the UI and directly. One test saves the first page of a downloaded
 * issue from the reader toolbar, opens the scrapbook screen, and checks the page's details and
 * thumbnail. The other adds and removes pages on Scrapbook objects and reopens them from the same
 * path to check that the pages persist. ReaderContent serves the stub content and downloads the
 * issue at the start of each test, and it is stopped in tearDown.
 */
package com.altero.pugpig.scrapbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.app.Application;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.ReaderContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {
    private final ReaderContent content = new ReaderContent();

    @After
    public void tearDown() {
        content.stop();
    }

    @Test
    public void theScrapbookScreenShowsASavedPagesDetailsOverItsCoverAndThePagesImage() throws Exception {
        Document document = content.start("sample.issue1");
        // Location was granted earlier, so the push provider asks nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver driver = new AppDriver();
        AppDelegate app = (AppDelegate) Application.delegate();
        // Opens the issue through the app delegate; settle lets the reader come up before
        // driver.top() is read.
        app.openDocument(document);
        driver.settle();
        DocumentViewController reader = (DocumentViewController) driver.top();
        Menu menu = ((Toolbar) reader.findViewById(R.id.content_toolbar)).getMenu();
        assertEquals("Save to scrapbook", menu.getItem(0).getTitle());
        // Triggers the first toolbar item, asserted above to be the save action, as if it were
        // tapped. This saves page 0 before the scrapbook is opened.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        app.openScrapbook();
        driver.settle();

        ScrapbookingViewController scrapbook = (ScrapbookingViewController) driver.top();
        ArrayList<View> summaries = new ArrayList<View>();
        // Finds the summary text that the scrapbook shows for the saved page; the parent of that
        // text is the details panel.
        scrapbook.getWindow().getDecorView().findViewsWithText(summaries, "Page 1 of January 2026.", View.FIND_VIEWS_WITH_TEXT);
        View details = (View) summaries.get(0).getParent();
        ViewGroup container = (ViewGroup) scrapbook.containerView();
        assertTrue(details.isShown());
        // The details come after the page control in the container's child order, so they are
        // drawn over it.
        assertTrue(container.indexOfChild(details) > container.indexOfChild(scrapbook.pageControl().view()));
        View thumbnail = ((ViewGroup) scrapbook.thumbnailControl().getChildAt(0)).getChildAt(0);
        // The first thumbnail's background must match, pixel for pixel through sameAs, the bitmap
        // that the issue's image store has for page 0.
        assertTrue(((BitmapDrawable) thumbnail.getBackground()).getBitmap().sameAs(document.imageStore().imageForPageNumber(0)));

        thumbnail.performClick();
        assertFalse(details.isShown());
    }

    @Test
    public void savedPagesAreStillThereWhenTheScrapbookIsCreatedAgainFromItsPath() throws Exception {
        Document document = content.start("sample.issue1");
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) document.dataSource();
        // Scrapbooks opened with the same path read and write the same saved pages, and the
        // reopening below relies on this.
        Scrapbook scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
        scrapbook.addPage(pages, 2);
        scrapbook.addPage(pages, 0);
        // Adding page 2 a second time returns false, because a page already saved is not added
        // again.
        assertFalse(scrapbook.addPage(pages, 2));

        // A second Scrapbook on the same path sees both pages in the order they were added: page 2
        // first, then page 0.
        DocumentExtendedDataSource saved = (DocumentExtendedDataSource) ((Scrapbook) new Scrapbook().initWithPath("scrapbook")).dataSource();

        assertEquals(2, saved.numberOfPages());
        assertEquals("Features 3", saved.titleForPageNumber(0));
        assertEquals(pages.urlForPageNumber(0), saved.urlForPageNumber(1));
        // pageNumberForURL maps page 0's URL to its index in the scrapbook, which is 1, not to its
        // number in the issue.
        assertEquals(1, saved.pageNumberForURL(pages.urlForPageNumber(0)));

        // Removing index 0 drops page 2, so a fresh reopen finds page 0, titled Cover 1, first.
        scrapbook.removePageAtIndex(0);

        assertEquals("Cover 1", ((DocumentExtendedDataSource) ((Scrapbook) new Scrapbook().initWithPath("scrapbook")).dataSource()).titleForPageNumber(0));
    }
}
