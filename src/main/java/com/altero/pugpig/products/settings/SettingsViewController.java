package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.FragmentViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity representing a list of Settings items. In single-pane
 * mode, selecting an item leads to a {@link DetailViewController}
 * showing the item details. In two-pane mode, the list of items and
 * the item details are presented side-by-side.
 * <p/>
 * The list of items is a {@link ListFragment} and the item details
 * are a fragment created by {@link FragmentHelper}.
 * <p/>
 * This activity also implements the required
 * {@link Callbacks} interface to listen for item selections.
 */
public class SettingsViewController extends FragmentViewController implements Callbacks {

  /**
   * Whether or not the activity is in two-pane mode.
   */
  boolean mTwoPane;
  /**
   * Built by setup(); subclasses replace it with their own rows.
   */
  MenuOptions menuOptions;

  private View _container;

  @Override
  public void init() {
    super.init();

    // Rows must exist before viewDidLoad, which reads menuOptions to pick the first item and to
    // detect an empty menu.
    setup();

    PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");
  }

  void setup() {
    menuOptions = new MenuOptions();

    menuOptions.add("settings_general", PPStringUtils.getLocalizedString("pugpig_title_settings_general", ""));

    ArrayList<Dictionary> customSettings = PPConfig.sharedConfig().settingsProviders();
    if (customSettings != null) {
        for (Dictionary customSetting : customSettings) {
            String className = (String) customSetting.objectForKey("Class");
            // Entries without a "Class" key are skipped; a row is added only if the class resolves
            // to a BaseFragment subclass.
            if (className != null) {
                className = className.trim();

                Class cls = PPCustomClassHelper.classFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
                if (cls != null) {
                    String displayName = (String)customSetting.objectForKey("Title");
                    // The row id carries the trimmed class name, e.g.
                    // "settings_custom_MyFragment", which FragmentHelper receives on selection.
                    menuOptions.add(PPStringUtils.machineFormat("settings_custom_%s", className), displayName);
                }
            }
        }
    }

    // Create menu items for all found settings_N.html pages
    boolean exists = true;
    int index = 1;
    // Pages are probed as settings_1.html, settings_2.html, and so on; the first missing number
    // ends the scan, so a gap hides every later page.
    while (exists) {
      String pageFilename = PPStringUtils.machineFormat("settings_%d.html", index);
      try {
          // The stream is opened only to test that the asset exists, and closed at once.
          Application.assets().open(pageFilename).close();

          String articleId = PPStringUtils.machineFormat("settings_webcontent_%d", index);
          String titleKey = PPStringUtils.machineFormat("pugpig_title_settings_%d", index);
          menuOptions.add(articleId, PPStringUtils.getLocalizedString(titleKey, ""));
      }
      catch (IOException e) {
        exists = false;
      }

      index += 1;
    }

    // The privacy row appears only when the analytics dictionary has at least one key.
    boolean hasPrivacyPolicy = PPConfig.sharedConfig().analyticsDictionary() != null &&
                                PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0;
    if (hasPrivacyPolicy) {
      menuOptions.add("settings_privacy", PPStringUtils.getLocalizedString("pugpig_title_settings_privacy", ""));
    }
  }

  @Override
    public void viewDidLoad() {
    super.viewDidLoad();

    // With no rows the splash screen is requested, yet the layout below is still set up.
    if (menuOptions.list().size() == 0) {
      // No content. Best bail
      ((AppDelegate) Application.delegate()).showSplashScreen();
    }

    setContentView(R.layout.settings_list);

    _container = findViewById(R.id.container);

    // Menu option to open, if requested by the launching intent.
    int menuOptionsIndex = getIntent().getIntExtra("MENU_OPTION_INDEX", -1);

    // Only the two-pane layout contains the detail container, so its presence sets the mode.
    if (findViewById(R.id.settings_detail_container) != null) {
      // The detail container view is only present in two-pane layouts.
      mTwoPane = true;

      // In two-pane mode, list items should be given the
        // 'activated' state when touched.
      ((ListFragment) getSupportFragmentManager()
              .findFragmentById(R.id.settings_list))
              .setActivateOnItemClick(true);
      }

    /// Apply any theming
    PPTheme theme = PPTheme.currentTheme();

    {
      if (_container != null) {
        _container.setBackgroundColor(theme.settingsBackgroundColor());
        _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
      }
    }

    PPToolbar toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);
    toolbar.setTitle(screenTitle());

    // Tablets with no requested item open the first row, so the detail pane is not empty.
    if (PPTheme.currentTheme().isTablet() && menuOptionsIndex == -1 && menuOptions.list().size() > 0) {
      menuOptionsIndex = 0;
    }

    // An index out of range, including the default -1, opens nothing.
    if (menuOptionsIndex >= 0 && menuOptionsIndex < menuOptions.list().size()) {
      MenuOptions.Item item = menuOptions.get(menuOptionsIndex);
      if (item != null) {
        onItemSelected(item.id);
      }
    }
  }

  String screenTitle() {
    return PPStringUtils.getLocalizedString("pugpig_title_settings", "Settings");
  }

  /**
   * Callback method from {@link Callbacks}
   * indicating that the item with the given ID was selected.
   */
  @Override
  public void onItemSelected(String id) {
    if (mTwoPane) {
    // In two-pane mode, show the detail view in this activity by
      // replacing the detail fragment using a
      // fragment transaction.

      Fragment fragment = FragmentHelper.createFragment(id);
      getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.settings_detail_container, fragment)
              .commit();

    } else {

      // In single-pane mode, simply start the detail activity
      // for the selected item ID.
      startDetailActivity(id);
    }
  }

    @Override
    protected void onResume() {
        super.onResume();

        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    private void startDetailActivity(String id) {
    Intent detailIntent = new Intent(this, DetailViewController.class);
    detailIntent.putExtra("item_id", id);
    String analyticScreenName;
    // Ids containing "settings" are checked first, so an id holding both words is reported as
    // Settings.
    if (id.contains("settings")) {
      analyticScreenName = "/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
    } else if (id.contains("account")) {
      analyticScreenName = "/" + StringUtils.getLocalizedString("pugpig_title_account", "Account");
    } else {
      analyticScreenName = "/Unknown";
    }
   detailIntent.putExtra("parent_activity", analyticScreenName);

   // get(id) returns null for an unknown id, which throws here; ids passed in come from this menu.
   detailIntent.putExtra("Title", menuOptions().get(id).content);

    // Request code 0 is matched in onActivityResult.
    startActivityForResult(detailIntent, 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result code 1 from the detail screen closes this screen too; other results leave it open.
    if (requestCode == 0 && resultCode == 1) {
      // The detail screen returned result 1: close this screen as well
      finish();
    }
  }

  @Override
  public MenuOptions menuOptions() {
    return menuOptions;
  }

  @Override
  public boolean isTwoPaneMode() {
    return mTwoPane;
  }

  /**
   * Back does not call super; it goes to the document picker rather than just finishing.
   */
  @Override
  public void onBackPressed() {
    ((AppDelegate)Application.delegate()).returnToDocumentPicker();
  }

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation){
        super.willRotateToInterfaceOrientation(toOrientation);

        PPWindowUtils.resizeContainerForSystemBars(_container, toOrientation);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    /**
     * super is not called, so no saved view state is restored; the splash screen is shown instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
          // Don't restore state; show the splash screen instead
      ((AppDelegate) Application.delegate()).showSplashScreen();
    }

}
