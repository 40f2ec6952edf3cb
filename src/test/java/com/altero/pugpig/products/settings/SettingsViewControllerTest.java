/*
 * Tests the settings activity on phone and tablet qualifiers. On a narrow screen, choosing a row
 * starts a DetailViewController with an item_id extra; on a wide screen, two-pane mode shows the
 * first option beside the list. The helpers list and rows read the list fragment's adapter and are
 * also used by AccountViewControllerTest. Other tests check that night mode, text size, analytics
 * privacy and reset write UserDefaults or post notifications recorded by Observer, and that Home
 * and Back move along AppDriver's activity stack.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altero.pugpig.AppDriver;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.SettingsGeneralFragment;

import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewControllerTest {

    /**
     * Looks up the fragment in settings_list and returns its ListView. The cast fails if a
     * different fragment type sits there.
     */
    static ListView list(SettingsViewController c) {
        return ((ListFragment) c.getSupportFragmentManager().findFragmentById(R.id.settings_list)).getListView();
    }

    /**
     * Reads every adapter item through toString, including rows not on screen.
     */
    static List<String> rows(SettingsViewController c) {
        ListAdapter adapter = list(c).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneListsOptionsAndOpensTheChosenOneInADetailScreen() {
        SettingsViewController c = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        // Four rows in this fixed order, in single-pane mode.
        assertEquals(Arrays.asList("General", "About", "Terms of use", "Privacy"), rows(c));
        assertFalse(c.isTwoPaneMode());

        shadowOf(list(c)).performItemClick(0);

        Intent detail = shadowOf(c).getNextStartedActivity();
        assertEquals(DetailViewController.class.getName(), detail.getComponent().getClassName());
        // The first row's item_id is settings_general.
        assertEquals("settings_general", detail.getStringExtra("item_id"));
        DetailViewController d = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
        assertNotNull(d.findViewById(R.id.nightmodeSwitch));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aSettingsRowOfAClassThatIsNotThereOpensAnEmptyDetailScreen() {
        // The item_id names a custom fragment class that cannot be found, so the detail screen
        // must open and stay empty instead of failing.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), DetailViewController.class).putExtra("item_id", "settings_custom_NoSuchFragment");
        DetailViewController d = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
        // Idling runs pending fragment transactions before the container is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.settings_detail_container)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theDetailsBackReturnsToTheListAndItsHomeToThePicker() {
        // AppDriver follows the started activities, and top() returns the current one.
        AppDriver driver = new AppDriver();
        driver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsViewController.class));
        shadowOf(list((SettingsViewController) driver.top())).performItemClick(0);
        // settle runs the pending start so the detail screen becomes top().
        driver.settle();
        assertTrue(driver.top() instanceof DetailViewController);
        driver.click("Back");
        assertTrue(driver.top() instanceof SettingsViewController);
        driver.click("Home");
        assertTrue(driver.top() instanceof DocumentPickerViewController);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletsHomeGoesToThePicker() {
        AppDriver driver = new AppDriver();
        driver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsViewController.class));
        driver.click("Home");
        assertTrue(driver.top() instanceof DocumentPickerViewController);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletShowsTheFirstOptionBesideTheList() {
        SettingsViewController c = tablet();
        assertEquals(Arrays.asList("General", "About", "Terms of use", "Privacy"), rows(c));
        assertTrue(c.isTwoPaneMode());
        // Two-pane mode commits the general fragment into the detail container at startup.
        Fragment shown = c.getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
        assertTrue(shown instanceof SettingsGeneralFragment);
        assertNotNull(c.findViewById(R.id.nightmodeSwitch));
    }

    /**
     * Receives notifications by method name and records the order they arrive in.
     */
    static class Observer {
        final List<String> heard = new ArrayList<String>();

        void nightMode() {
            heard.add("night");
        }

        void textSize() {
            heard.add("text");
        }
    }

    /**
     * Idling after setup lets the two-pane detail fragment commit before its views are looked up.
     */
    static SettingsViewController tablet() {
        SettingsViewController c = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void generalNightModeAndTextSizeAreStoredThroughTheAppAndAnnounced() {
        Observer observer = new Observer();
        // The observer is registered by method name, with no sender filter.
        NotificationCenter.addObserver(observer, "nightMode", "PPNightModeChangeNotification", null);
        NotificationCenter.addObserver(observer, "textSize", "PPTextSizeChangeNotification", null);
        SettingsViewController c = tablet();

        c.findViewById(R.id.nightmodeSwitch).performClick();
        ((ViewGroup) c.findViewById(R.id.text_resize)).getChildAt(2).performClick();
        // The third size button stores a fontSize of 2.0, and idling delivers the posted
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new UserDefaults().boolForKey("KGNightMode"));
        assertEquals(2.0f, new UserDefaults().floatForKey("fontSize"), 0f);
        // The order night, then text, follows the order of the clicks.
        assertEquals(Arrays.asList("night", "text"), observer.heard);
        // The observer is removed because NotificationCenter is shared across tests.
        NotificationCenter.removeObserver(observer, null, null);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void privacyToggleTurnsAnalyticsOff() {
        SettingsViewController c = tablet();
        // Row 3 is Privacy, which replaces the detail pane.
        shadowOf(list(c)).performItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();

        c.findViewById(R.id.analytics_toggle).performClick();

        // Turning the toggle sets the flag that disables analytics.
        assertTrue(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void resetButtonStartsTheAppResetWhichKeepsTheSettingsAsItsMessageSays() {
        SettingsViewController c = tablet();
        // Night mode is turned on first so the test can show that the reset keeps it.
        c.findViewById(R.id.nightmodeSwitch).performClick();
        c.findViewById(R.id.reset_button).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation message must state which settings survive the reset.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("night mode and your download and privacy choices stay"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After 200 ms the reset is still under way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(((AppDelegate) Application.delegate()).isResetting());
        // Within five seconds the reset has finished, and night mode is still stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(((AppDelegate) Application.delegate()).isResetting());
        assertTrue(new UserDefaults().boolForKey("KGNightMode"));
    }
}
