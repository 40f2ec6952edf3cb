/*
 * Runs the whole app under Robolectric through AppDriver, against a local content server whose
 * feed URL replaces the first endpoint in Config. Each test begins as a new run: the shared config
 * is reloaded, the first-time flag is cleared, and the static Geowave permissions flag is reset by
 * reflection. Tests download issues with the downloaded helper and find picker tiles by walking
 * the view tree. Deep links go through AppDelegate.handleDeepLink, and the driver is settled
 * between steps so that queued work and screen starts complete before the asserts.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.ContentServerTestSupport;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.AnalyticsTestSupport;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.pushnotification.KGGeowavePermissionsActivity;
import com.altero.pugpig.net.pushnotification.KGGeowavePushNotificationProvider;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app as a user starts it: launcher, splash, issue picker, with the content stand-in as the
 * feed that Config.plist names (pointed at this test's port).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    private final ContentServerTestSupport content = new ContentServerTestSupport();
    private final AppDriver driver = new AppDriver();
    private final ArrayList<Dictionary> declined = new ArrayList<Dictionary>();
    @Rule
    public final AnalyticsTestSupport app = new AnalyticsTestSupport();

    @Before
    public void setUp() throws Exception {
        content.start();
        // The rule has already installed its own config; this replaces it, so edits through
        // app.config would not reach the app in these tests.
        PPConfig.setSharedConfig(new PPConfig().initWithListNamed("Config"));
        ((Dictionary) PPConfig.sharedConfig().endpoints().get(0)).setObject(content.feedURL().toString(), "URL");
        // Clearing is_first_time skips the first-run slideshow; the first-run test sets it back to
        // true.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", false).commit();
        // Each test is a new run of the app: the location question is not yet asked.
        Field asked = KGGeowavePushNotificationProvider.class.getDeclaredField("hasCheckedPermissions");
        // The field is static and survives between tests in one JVM, hence the reflective reset.
        asked.setAccessible(true);
        asked.set(null, false);
    }

    @After
    public void tearDown() {
        content.stop();
    }

    private Activity launch(Uri data) {
        // The app's own launch intent; data carries an optional deep link and is null for a plain
        // start.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return driver.launch(intent.setData(data));
    }

    private AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    private Document downloaded(String uuid) throws Exception {
        Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
        document.authoriseAndDownload();
        // Settles at most 200 times and then asserts state 5, so a download that never finishes
        // fails here rather than hanging.
        for (int i = 0; i < 200 && document.state() != 5; i++) {
            driver.settle();
        }
        assertEquals(5, document.state());
        return document;
    }

    private View tileOf(Document document) {
        // Searches from the picker view itself; tile returns null if no view under it maps to the
        // document.
        PPDocumentPicker picker = (PPDocumentPicker) driver.top().findViewById(R.id.documentPicker);
        return tile(picker, picker, document);
    }

    @Test
    public void theLaunchReachesThePickerWithTheFeedsIssues() {
        Activity top = launch(null);
        assertTrue(top instanceof DocumentPickerViewController);
        assertTrue(driver.visibleTexts().containsAll(Arrays.asList("March 2026", "February 2026", "January 2026")));
    }

    @Test
    public void thePickersToolbarOpensTheFiltersScrapbookAccountAndSettingsAndHomeComesBack() {
        launch(null);
        driver.click("Filters");
        assertTrue(driver.top().findViewById(R.id.filtersMenu).isShown());

        String[] buttons = {"Scrapbook", "Account", "Settings"};
        Class<?>[] screens = {ScrapbookingViewController.class, AccountViewController.class, SettingsViewController.class};
        // Each button is pressed from the picker, and Home must bring the picker back before the
        // next, so every screen is reached from the same starting point.
        for (int i = 0; i < buttons.length; i++) {
            driver.click(buttons[i]);
            assertSame(screens[i], driver.top().getClass());
            driver.click("Home");
            assertTrue(driver.top() instanceof DocumentPickerViewController);
        }
    }

    @Test
    public void theDownloadedFilterShowsOnlyDownloadedIssuesAndATapBesideTheFiltersClosesThem() throws Exception {
        launch(null);
        Document issue = downloaded("sample.issue1");
        driver.click("Filters");
        ListView filters = (ListView) driver.top().findViewById(R.id.filtersMenu);
        filters.performItemClick(filters.getChildAt(1), 1, 1);
        driver.settle();
        int[] tile = new int[2];
        tileOf(issue).getLocationInWindow(tile);
        long now = SystemClock.uptimeMillis();
        // A down and an up 20 pixels right of the menu's edge, level with the issue's tile, make a
        // tap beside the open menu. It must close the menu without opening the issue, since the
        // picker stays on top.
        driver.top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, filters.getRight() + 20, tile[1] + 20, 0));
        driver.top().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, filters.getRight() + 20, tile[1] + 20, 0));
        driver.settle();

        assertFalse(filters.isShown());
        assertTrue(driver.top() instanceof DocumentPickerViewController);
        PPDocumentPicker picker = (PPDocumentPicker) driver.top().findViewById(R.id.documentPicker);
        // The picker's documents must be exactly the one downloaded issue.
        assertEquals(new ArrayList<Object>(Arrays.asList(issue)), picker.documents());
    }

    @Test
    public void withNothingDownloadedTheDownloadedFilterSaysSo() {
        launch(null);
        ((ListView) driver.top().findViewById(R.id.filtersMenu)).performItemClick(null, 1, 1);
        driver.settle();
        assertTrue(driver.visibleTexts().contains("You have no downloaded issues."));
    }

    @Test
    public void choosingADownloadedIssueOpensItInTheReaderWhichSnapshotsTheShownPage() throws Exception {
        launch(null);
        Document issue = downloaded("sample.issue2");
        tileOf(issue).performClick();
        driver.settle();
        assertTrue(driver.top() instanceof DocumentViewController);
        DocumentViewController reader = (DocumentViewController) driver.top();
        assertSame(issue, reader.currentDocument());
        assertFalse(driver.visibleTexts().contains("Read"));

        // The stored snapshot is a quarter of the web view's width: a 480-pixel-wide view gives a
        // 120-pixel bitmap.
        Bitmap page = issue.imageStore().imageForPageNumber(reader.pageControl().pageNumber());
        assertEquals(reader.pageControl().webView().getWidth() / 4, page.getWidth());
        reader.onBackPressed();
        // The thumbnail strip's first child holds one cell per page; after back is pressed, the
        // cell at the shown page number must carry the same snapshot as its background.
        View cell = ((ViewGroup) reader.thumbnailControl().getChildAt(0)).getChildAt(reader.pageControl().pageNumber());
        assertTrue(((BitmapDrawable) cell.getBackground()).getBitmap().sameAs(page));
    }

    @Test
    public void theArchiveDialogCanBeDeclinedAndClearsTheIssue() throws Exception {
        launch(null);
        Document issue = downloaded("sample.issue3");
        // The tile's view with tag 4 is a button (its text is read as Buy in the paid-issue test);
        // for this downloaded issue it brings up the archive dialog.
        tileOf(issue).findViewWithTag(4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancel.isShown());
        cancel.performClick();
        driver.settle();
        assertFalse(dialog.isShowing());
        // Cancelling must dismiss the dialog and leave the issue at state 5; confirming afterwards
        // moves it to state 0.
        assertEquals(5, issue.state());

        tileOf(issue).findViewWithTag(4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals(0, issue.state());
    }

    @Test
    public void thePaidIssueOffersItsPriceAfterTheAccountScreenAndEachDeclinedPurchaseLeavesThePreviewOnOffer() throws Exception {
        launch(null);
        Document paid = DocumentManager.sharedManager().documentWithUuid("sample.special");
        assertEquals("Buy", ((Button) tileOf(paid).findViewWithTag(4)).getText().toString());
        // The login deep link opens the account screen listing In-app purchases; back returns to
        // the picker.
        assertTrue(appDelegate().handleDeepLink(Uri.parse("pugpig://login")));
        driver.settle();
        assertTrue(driver.visibleTexts().contains("In-app purchases"));
        driver.top().onBackPressed();
        driver.settle();

        // Registered only now, so authChanged counts errors from the purchase taps that follow and
        // not from the launch.
        NotificationCenter.addObserver(this, "authChanged", "KGAuthChangeNotification", null);
        tileOf(paid).findViewWithTag(4).performClick();
        // Waits for the preview download. Afterwards the source URL must be the special-preview
        // issue and exactly one purchase error must have arrived.
        for (int i = 0; i < 200 && paid.state() != 5; i++) {
            driver.settle();
        }
        assertEquals(new URL(content.feedURL(), "issues/special-preview/issue.xml"), paid.sourceURL());
        assertEquals(1, declined.size());
        assertEquals("sample.special", declined.get(0).objectForKey("identifier"));
        assertEquals("Buy", ((Button) tileOf(paid).findViewWithTag(4)).getText().toString());

        tileOf(paid).findViewWithTag(4).performClick();
        // A second tap must raise a second error, and the button keeps its Buy label.
        for (int i = 0; i < 200 && declined.size() < 2; i++) {
            driver.settle();
        }
        assertEquals(2, declined.size());
        assertEquals("Buy", ((Button) tileOf(paid).findViewWithTag(4)).getText().toString());
    }

    public void authChanged(Notification notification) {
        // Keeps userInfo only when its type is the same object as ChangeType.error; other auth
        // changes and notifications without userInfo are ignored.
        if (notification.userInfo() != null && notification.userInfo().objectForKey("type") == Authorisation.ChangeType.error) {
            declined.add(notification.userInfo());
        }
    }

    @Test
    public void deepLinksOpenDownloadOrAreRefused() throws Exception {
        launch(null);
        assertTrue(appDelegate().handleDeepLink(Uri.parse("pugpig://content?editionID=sample.issue1")));
        driver.settle();
        assertSame(DocumentManager.sharedManager().documentWithUuid("sample.issue1"), ((DocumentViewController) driver.top()).currentDocument());

        assertTrue(appDelegate().handleDeepLink(Uri.parse("pugpig://download?editionID=sample.issue2")));
        // The download link starts DownloadService instead of downloading in place; the test
        // builds that service from the captured intent and runs its command itself.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, serviceIntent).create().startCommand(0, 1);
        Document issue = DocumentManager.sharedManager().documentWithUuid("sample.issue2");
        for (int i = 0; i < 200 && issue.state() != 5; i++) {
            driver.settle();
        }
        assertEquals(5, issue.state());

        // A link with an unknown host is refused and handleDeepLink returns false.
        assertFalse(appDelegate().handleDeepLink(Uri.parse("pugpig://nowhere?editionID=sample.issue3")));
    }

    @Test
    public void anIssueReopensAtThePageItWasLeftOn() throws Exception {
        launch(null);
        Document issue = downloaded("sample.issue1");
        tileOf(issue).performClick();
        driver.settle();
        Activity reader = driver.top();
        ((ViewGroup) ((DocumentViewController) reader).thumbnailControl().getChildAt(0)).getChildAt(2).performClick();
        appDelegate().returnToDocumentPicker();
        driver.settle();
        tileOf(issue).performClick();
        driver.settle();
        // A new reader activity opens at page 2, so the page it was left on outlives the first
        // reader.
        assertNotSame(reader, driver.top());
        assertEquals(2, ((DocumentViewController) driver.top()).pageControl().pageNumber());
    }

    @Test
    public void anIssueNotDownloadedOpensOnItsDownloadActionAndReadsOnceDownloaded() throws Exception {
        launch(null);
        Document issue = DocumentManager.sharedManager().documentWithUuid("sample.issue2");
        assertTrue(appDelegate().handleDeepLink(Uri.parse("pugpig://content?editionID=sample.issue2")));
        driver.settle();
        DocumentViewController reader = (DocumentViewController) driver.top();
        shown(reader, "Download").performClick();
        assertTrue(driver.visibleTexts().contains("Downloading"));
        assertTrue(shownProgress(reader.documentActionsView()));
        for (int i = 0; i < 200 && issue.state() != 5; i++) {
            driver.settle();
        }
        // Once the download ends, the reader is in full page mode at page 0 without another tap.
        assertTrue(reader.pageControl().isFullPageMode());
        assertEquals(0, reader.pageControl().pageNumber());

        reader.onBackPressed();
        // After back, the action reads Read, and tapping it returns to full page mode.
        shown(reader, "Read").performClick();
        assertTrue(reader.pageControl().isFullPageMode());
    }

    @Test
    public void twoDownloadLinksInARowDownloadBothIssuesAndTheServiceStopsAfterTheLast() throws Exception {
        launch(null);
        // One service instance gets both links with start ids 1 and 2. The loop waits, for up to
        // 100 settles, until the service stops itself with id 2, the last start.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        service.withIntent(new Intent().setData(Uri.parse("pugpig://download?editionID=sample.issue2"))).startCommand(0, 1);
        service.withIntent(new Intent().setData(Uri.parse("pugpig://download?editionID=sample.issue3"))).startCommand(0, 2);
        Document second = DocumentManager.sharedManager().documentWithUuid("sample.issue2");
        Document third = DocumentManager.sharedManager().documentWithUuid("sample.issue3");
        for (int i = 0; i < 100 && shadowOf(service.get()).getStopSelfId() != 2; i++) {
            driver.settle();
        }
        assertEquals(5, second.state());
        assertEquals(5, third.state());
    }

    @Test
    public void aContentLinkWithAPagesWebAddressOpensThatPage() throws Exception {
        launch(null);
        downloaded("sample.issue1");
        URL page2 = new URL(content.feedURL(), "issues/issue1/page2.html");
        // pageURL is percent-encoded so its slashes and colon stay inside the query value;
        // page2.html is page number 1, counting from 0.
        appDelegate().handleDeepLink(Uri.parse("pugpig://content?editionID=sample.issue1&pageURL=" + Uri.encode(page2.toString())));
        driver.settle();
        assertEquals(1, ((DocumentViewController) driver.top()).pageControl().pageNumber());
    }

    @Test
    public void withTwoFeedsAndNoCountryMatchTheFeedPickerListsBothAndChoosingOneLoadsIt() throws Exception {
        Dictionary second = new Dictionary();
        second.setObject("Second feed", "Name");
        second.setObject(content.feedURL() + "?feed=2", "URL");
        // A second endpoint on the same server, told apart by the feed=2 query, means the launch
        // stops at the feed picker instead of the issue picker.
        PPConfig.sharedConfig().endpoints().add(second);
        Activity top = launch(null);
        assertTrue(top instanceof FeedPickerViewController);
        assertTrue(driver.visibleTexts().containsAll(Arrays.asList("Sample issues", "Second feed")));

        ListView feeds = (ListView) top.findViewById(R.id.feedPickerTableView);
        // Row 1 is the second feed; choosing it must make its URL the active endpoint and open the
        // issue picker with its issues.
        feeds.performItemClick(null, 1, 1);
        driver.settle();
        assertEquals(content.feedURL() + "?feed=2", appDelegate().activeEndpoint());
        assertTrue(driver.top() instanceof DocumentPickerViewController);
        assertTrue(driver.visibleTexts().contains("March 2026"));
    }

    @Test
    public void withoutAConfigThereIsNoFeedAndTheNoFeedAlertShows() {
        // Loads a config under a name the test expects not to exist, leaving no feed for the
        // launch to open.
        PPConfig.setSharedConfig(new PPConfig().initWithListNamed("NoSuchConfig"));
        launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No OPDS Feed", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aFirstRunStartsEachScreenOnceAndBackFromThePickerLeavesOnlyTheLocationQuestion() {
        // Overrides setUp's flag so this run takes the first-run path through the slideshow.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", true).commit();
        launch(null).findViewById(R.id.slideshow_close).performClick();
        driver.settle();
        // Each screen is started once and in this order, with the permissions screen before the
        // slideshow.
        assertEquals(Arrays.asList(AppViewController.class.getName(), StartViewController.class.getName(), KGGeowavePermissionsActivity.class.getName(),
                SlideshowActivity.class.getName(), DocumentPickerViewController.class.getName()), driver.screens);
        driver.top().onBackPressed();
        driver.settle();
        // The slideshow's result went to the splash under the question, and no splash is left.
        assertTrue(driver.top() instanceof KGGeowavePermissionsActivity);
        // Once the question is declined nothing is left on top.
        assertTrue(driver.declinePermissions());
        assertNull(driver.top());
    }

    @Test
    public void aContentLinkTappedWhileTheAppIsClosedOpensTheIssueAfterTheSplash() throws Exception {
        // Downloads the issue first, then clears DocumentManager's shared instance so the launch
        // must build a new one.
        ContentServerTestSupport.loadFeed(content.feedURL());
        downloaded("sample.issue1");
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        shared.set(null, null);

        // The deep link arrives on the launch intent and is acted on only after the splash, which
        // is entry 1 of driver.screens.
        launch(Uri.parse("pugpig://content?editionID=sample.issue1"));
        assertEquals(StartViewController.class.getName(), driver.screens.get(1));
        assertSame(DocumentManager.sharedManager().documentWithUuid("sample.issue1"), ((DocumentViewController) driver.top()).currentDocument());
    }

    /** The shown view of the screen with the text. */
    private static View shown(Activity screen, String text) {
        ArrayList<View> views = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively and by containment, so the loop keeps only
        // a shown view whose text equals this text exactly; if none is found, the test fails.
        for (View view : views) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    private static boolean shownProgress(View view) {
        // Depth-first search for a shown ProgressBar. A view that is neither a bar nor a group
        // yields false.
        if (view instanceof ProgressBar) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shownProgress(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The picker's tile of a document. */
    private static View tile(View view, PPDocumentPicker picker, Document document) {
        // Depth-first: the view itself is checked before its children in order, so the outermost
        // view mapped to the document is returned; null when none is.
        if (picker.documentForView(view) == document) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View tile = tile(((ViewGroup) view).getChildAt(i), picker, document);
                if (tile != null) {
                    return tile;
                }
            }
        }
        return null;
    }
}
