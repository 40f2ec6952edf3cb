/*
 * Drives the reader activity under Robolectric against a local content server. Every test calls
 * open, which starts ReaderContent with an issue uuid, builds a DocumentViewController, opens the
 * document and keeps its data source in pages so expected URLs come from the same source.
 * Assertions read the page control's web view through its shadow (last loaded URL, text zoom,
 * evaluated JavaScript), the laid-out contents list, the toolbar menu and the intents that were
 * started. The helpers text, contentsList and contentsRows turn the contents panel into plain
 * strings that can be compared. tearDown stops the content after each test, so no state carries
 * from one open to the next.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.ReaderContent;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The reader on an issue downloaded from the content stand-in (needs AppDelegate in the build). */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewControllerTest {
    /**
     * JUnit rule supplying analytics.config, which some tests edit before open to switch features
     * or the contents provider, and the logged check used on screen names.
     */
    @Rule
    public final AnalyticsTestSupport analytics = new AnalyticsTestSupport();
    /**
     * Started inside open and stopped in tearDown, so it lives exactly as long as one test.
     */
    private final ReaderContent content = new ReaderContent();
    /**
     * Replaced by every call to open.
     */
    private DocumentViewController reader;
    /**
     * Data source of the opened document; its urlForPageNumber takes zero-based page numbers,
     * matching pageControl().pageNumber().
     */
    private DocumentDataSource pages;

    /**
     * The order is required: the content must be started to yield the Document before the activity
     * opens it, and pages is read only after openDocument has run.
     */
    private void open(String uuid) throws Exception {
        Document document = content.start(uuid);
        reader = Robolectric.buildActivity(DocumentViewController.class).setup().get();
        reader.openDocument(document, null);
        pages = document.dataSource();
    }

    @After
    public void tearDown() {
        // Stops the content started in open, including when an assertion failed.
        content.stop();
    }

    private String shown() {
        // Only the most recent load is visible, so each call reflects the page shown after the
        // last navigation.
        return shadowOf(reader.pageControl().webView()).getLastLoadedUrl();
    }

    /** The texts of a row, as they read. */
    private static String text(View view) {
        // A TextView is a leaf and contributes its text as is.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup skips the loop and yields an empty
        // string. For example, a row with children "News", "" and "2" reads "News 2": the empty
        // child adds nothing and no extra space.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // A space is added only when both the text so far and the new child are non-empty,
            // which keeps single spaces between words.
            text.append(text.length() > 0 && child.length() > 0 ? " " : "").append(child);
        }
        return text.toString();
    }

    @Test
    public void openDocumentShowsPage1FromDiskAndMovingOnShowsPage2() throws Exception {
        open("sample.issue1");
        // The first page is loaded from a local file URL, not fetched over the network.
        assertTrue(shown().startsWith("file:"));
        assertEquals(pages.urlForPageNumber(0).toString(), shown());

        // Advancing the pane by one is expected to load zero-based page 1 here.
        reader.pageControl().setPaneNumber(reader.pageControl().paneNumber() + 1);

        assertEquals(pages.urlForPageNumber(1).toString(), shown());
    }

    @Test
    public void aLinkToAPageOfTheIssueLandsOnThatPage() throws Exception {
        open("sample.issue1");
        // The link targets zero-based page 2, and the reader must jump to it rather than open it
        // elsewhere.
        reader.documentDidClickLink(reader.pageControl(), pages.urlForPageNumber(2));
        assertEquals(2, reader.pageControl().pageNumber());
    }

    /** The contents list, laid out as the panel shows it. */
    private RecyclerView contentsList() {
        View contents = reader.tableOfContentsProvider().tableOfContentsView();
        // A RecyclerView has no child views until it is laid out. An exact 600 by 3000 size makes
        // it lay out every row, so getChildCount covers the whole list.
        contents.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        contents.layout(0, 0, 600, 3000);
        // The cast assumes the recycler_view id refers to a RecyclerView.
        return (RecyclerView) contents.findViewById(R.id.recycler_view);
    }

    private ArrayList<String> contentsRows() {
        RecyclerView list = contentsList();
        ArrayList<String> rows = new ArrayList<String>();
        // Only children that have been laid out are read, which is why contentsList lays the view
        // out so tall.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    @Test
    public void choosingAnArticleInTheContentsGoesToItsPage() throws Exception {
        open("sample.issue1");
        // Passing false shows the panel, so its rows exist before they are read.
        reader.hideTableOfContents(false);
        // Six rows: section headers alternate with article rows, and each article row reads as
        // title, number and description joined by text.
        assertEquals("[Cover, Cover 1 Page 1 of January 2026., News, News 2 Page 2 of January 2026., Features, Features 3 Page 3 of January 2026.]", contentsRows().toString());

        // Child 3 is the second article row, which leads to zero-based page 1 and closes the
        // panel.
        contentsList().getChildAt(3).performClick();

        assertEquals(1, reader.pageControl().pageNumber());
        assertTrue(reader.isTableOfContentsHidden());
    }

    @Test
    public void theContentsListEachArticleOnceWhenGivenTheirPagesAgainAndShowThemWhenTheirViewIsRebuilt() throws Exception {
        open("sample.issue1");
        reader.hideTableOfContents(false);
        ArrayList<String> rows = contentsRows();

        // Setting the same data source again must not duplicate rows.
        reader.setTableOfContentsDataSource((DocumentExtendedDataSource) reader.currentDocument().dataSource());
        assertEquals(rows, contentsRows());

        Fragment contents = (Fragment) reader.tableOfContentsProvider();
        // Detaching and reattaching with commitNow rebuilds the fragment's view synchronously. The
        // rows must come back unchanged, and a positive width proves they were laid out again.
        reader.getFragmentManager().beginTransaction().detach(contents).commitNow();
        reader.getFragmentManager().beginTransaction().attach(contents).commitNow();
        assertEquals(rows, contentsRows());
        assertTrue(contentsList().getChildAt(0).getWidth() > 0);
    }

    @Test
    public void aPageViewOfAnIssueOpenedAfterAnotherIsNamedAfterTheNewIssue() throws Exception {
        open("sample.issue1");
        reader.pageControl().setPageNumber(1);
        // The second issue comes from the shared manager rather than from open, so it has to be
        // downloaded here. runUntil polls until its state reaches 5.
        final Document next = DocumentManager.sharedManager().documentWithUuid("sample.issue2");
        next.authoriseAndDownload();
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return next.state() == 5;
            }
        });
        // Logs are cleared so that only messages written while the second issue opens are checked
        // below.
        ShadowLog.clear();

        reader.openDocument(next, null);

        // The screen name is built from the new issue's uuid.
        assertTrue(AnalyticsTestSupport.logged("SCREEN: /Edition/PageView/sample.issue2/"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig")) {
            // Each message logged under the Pugpig tag since the clear must not contain the given
            // text.
            assertFalse(item.msg, item.msg.contains("January 2026: "));
        }
    }

    @Test
    public void theContentsEditSwitchesItsEditModeAndHomeGoesToThePicker() throws Exception {
        // The config is edited before open, so the activity built there reads the changed provider
        // setting.
        analytics.config.setObject(AnalyticsTestSupport.dict("Class", "tiles.TiledTableOfContents"), "TableOfContentsProviders");
        open("sample.issue1");
        // The tiled contents list each article once when given their pages again.
        int rows = contentsList().getChildCount();
        // The same data source is set again, and the row count must not grow.
        reader.setTableOfContentsDataSource((DocumentExtendedDataSource) reader.currentDocument().dataSource());
        assertEquals(rows, contentsList().getChildCount());
        // AppDriver.click locates a control by its visible text inside the decor view.
        AppDriver.click(reader.getWindow().getDecorView(), "Contents");
        AppDriver.click(reader.getWindow().getDecorView(), "Edit");
        assertTrue(reader.tableOfContentsProvider().editMode());

        AppDriver.click(reader.getWindow().getDecorView(), "Home");
        // The Home action starts the picker activity through the application.
        assertEquals(DocumentPickerViewController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAPickerTheContentsShowWhenTheIssuesWereUpdatedAndRefreshReloadsThem() throws Exception {
        ((Dictionary) analytics.config.objectForKey("Features")).setObject(false, "Enable Storefront");
        // The storefront feature was turned off just above, before open builds the reader.
        open("sample.issue1");
        AppDriver.click(reader.getWindow().getDecorView(), "Contents");
        ArrayList<View> updated = new ArrayList<View>();
        // findViewsWithText collects matching views into updated. get(0) throws if no view
        // matched.
        reader.getWindow().getDecorView().findViewsWithText(updated, "Updated", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(updated.get(0).isShown());

        AppDriver.click(reader.getWindow().getDecorView(), "Refresh");
        // Refresh starts StartViewController.
        assertEquals(StartViewController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFindsThePageContainingAWord() throws Exception {
        open("sample.issue1");
        final SearchControl search = reader.searchControl();
        // The search finishes asynchronously, so runUntil polls until at least one result exists.
        search.searchText("page 3");
        ContentServerTestSupport.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return search.getCount() > 0;
            }
        });
        // Exactly one page matches the phrase.
        assertEquals(1, search.getCount());

        // Clicking the first result goes to zero-based page 2.
        search.performItemClick(null, 0, 0);

        assertEquals(2, reader.pageControl().pageNumber());
    }

    @Test
    public void theSearchBackButtonHidesTheSearch() throws Exception {
        open("sample.issue1");
        AppDriver.click(reader.getWindow().getDecorView(), "Search");
        assertTrue(reader.searchControl().isShown());

        AppDriver.click(reader.getWindow().getDecorView(), "Back");

        assertFalse(reader.searchControl().isShown());
    }

    @Test
    public void shareIsDisabledOnAPageWithNoWebAddress() throws Exception {
        open("sample.issue1");
        // The share item is found by the drawable id used as its menu item id.
        assertFalse(((PPToolbar) reader.findViewById(R.id.content_toolbar)).getMenu().findItem(R.drawable.share).isEnabled());
    }

    @Test
    public void aSavedPageShowsInTheScrapbook() throws Exception {
        open("sample.issue1");
        // The page at index 1 is shown first, so that page is the one saved to the scrapbook.
        reader.pageControl().setPageNumber(1);
        assertTrue(reader.scrapbookPage());

        ScrapbookingViewController scrapbook = Robolectric.buildActivity(ScrapbookingViewController.class).setup().get();
        // The scrapbook is taken from the AppDelegate, so this test requires that delegate class
        // in the build.
        scrapbook.openScrapbook(((AppDelegate) Application.delegate()).scrapbook());

        // The scrapbook's first page must be the saved page's URL.
        assertEquals(pages.urlForPageNumber(1), scrapbook.pageControl().dataSource().urlForPageNumber(0));
    }

    @Test
    public void aPageOfThePaidIssueShowsThePaywallAndASwipeOverItTurnsBack() throws Exception {
        open("sample.special");
        // Idling for a second lets delayed main-looper tasks run before the paywall is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, reader._paywall.getVisibility());

        // Moving to the second page is what brings up the paywall.
        reader.pageControl().setPageNumber(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, reader._paywall.getVisibility());
        long start = SystemClock.uptimeMillis();
        // A five-event swipe over 80 ms at y = 200: DOWN at x = 40, MOVE at 90, 140 and 190, then
        // UP at 240. This 200 px drag to the right must turn back to page 0.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            reader.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, action, 40 + 50 * i, 200, 0));
        }
        assertEquals(0, reader.pageControl().pageNumber());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void textSizeAndNightModeChosenInTheSettingsApplyToThePages() throws Exception {
        // With the tablet qualifiers, the settings activity shows its general options beside the
        // list, so the switch and size buttons can be found on it directly.
        open("sample.issue1");
        // The default text zoom is 100.
        assertEquals(100, reader.pageControl().webView().getSettings().getTextZoom());
        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        // Idling lets the settings activity attach its detail fragment before its views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        // The third button of text_resize is expected to double the zoom.
        settings.findViewById(R.id.nightmodeSwitch).performClick();
        ((ViewGroup) settings.findViewById(R.id.text_resize)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(200, reader.pageControl().webView().getSettings().getTextZoom());
        // Night mode reaches the page as JavaScript that adds a CSS class to the body.
        assertEquals("document.body.classList.add('pp-night-mode');", shadowOf(reader.pageControl().webView()).getLastEvaluatedJavascript());
        // A reader built afterwards picks up the stored text size.
        DocumentViewController next = Robolectric.buildActivity(DocumentViewController.class).setup().get();
        assertEquals(200, next.pageControl().webView().getSettings().getTextZoom());
    }

    @Test
    public void theShareActionSendsAShareIntent() throws Exception {
        open("sample.issue1");
        // sharePage returns true when a share was started.
        assertTrue(reader.sharePage());

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
