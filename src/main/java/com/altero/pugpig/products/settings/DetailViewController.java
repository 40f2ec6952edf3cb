/*
 * Shows one settings item as a screen of its own. It reads the "item_id" extra, asks
 * FragmentHelper for the matching fragment and adds it to the detail container, then applies theme
 * colours and sets up the toolbar. The toolbar's "back" icon reports the "parent_activity" extra
 * as the current analytics screen and closes this screen; on tablets the toolbar is hidden
 * instead. Configuration changes resize the container around the system bars.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.altero.pugpig.app.FragmentViewController;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

/**
 * An activity representing a single Settings detail screen. It hosts
 * the fragment created by {@link FragmentHelper} for the selected item
 * of a {@link SettingsViewController}.
 */
public class DetailViewController extends FragmentViewController {

  private View _container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    PPAppUtils.initialiseFromActivity(this);
    super.onCreate(savedInstanceState);

    PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

    // When restored from saved state, close this screen instead of rebuilding it
    if (savedInstanceState != null) {
            // finish() does not return, so the layout below is still set. The fragment is not
            // added again because the block that adds it runs only when there is no saved state.
            finish();
    }

    setContentView(R.layout.settings_detail);

    // Kept in a field so that onConfigurationChanged can resize it later.
    _container = findViewById(R.id.container);

    if (savedInstanceState == null) {
      // Create the detail fragment and add it to the activity
      // using a fragment transaction.
      String itemId = getIntent().getStringExtra("item_id");

      Fragment fragment = FragmentHelper.createFragment(itemId);

      getSupportFragmentManager().beginTransaction()
              .add(R.id.settings_detail_container, fragment)
              .commit();
    }

        /// Apply any theming
        PPTheme theme = PPTheme.currentTheme();

        {
            View container = findViewById(R.id.settings_detail_container);
            if (container != null) {
                container.setBackgroundColor(theme.settingsBackgroundColor());
                // The root view gets the same colour, so areas outside the container match the
                // settings background.
                container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
            }
        }

        PPToolbar toolbar = (PPToolbar)findViewById(R.id.settings_toolbar);
        // The list screen sets "Title" from the content of the selected menu item when it starts
        // this activity.
        if (getIntent().getExtras().containsKey("Title")) {
            toolbar.setTitle(getIntent().getExtras().getString("Title"));
        }
        if (toolbar != null) {
            // On tablets the toolbar is hidden, so no back delegate is installed.
            if (theme.isTablet()) {
                toolbar.setVisibility(View.GONE);
            }
            else {
                toolbar.setDelegate(new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String iconName) {
                        boolean handled = false;
                        switch (iconName) {
                            case "back" :
                                // "parent_activity" holds the list screen's analytics name, such
                                // as "/Settings" or "/Account". It is set as the current screen
                                // before this one closes.
                                PPAnalyticsManager.sharedInstance().setScreen(getIntent().getExtras().getString("parent_activity"));
                                finish();
                                handled = true;
                                break;
                        }
                        // Any icon other than "back" returns false and is left unhandled.
                        return handled;
                    }
                });
            }
        }
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            NavUtils.navigateUpTo(this, new Intent(this, AccountViewController.class));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new orientation so the container is sized around the system bars.
        PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
    }
}
