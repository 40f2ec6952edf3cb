/*
 * Builds and styles the settings panels. createFragment maps a settings item ID to a fragment and
 * passes the ID as the item_id argument that BaseFragment.onCreate reads. styleSettingsElements
 * walks a panel's view tree recursively. Every nested group gets the settings background, and
 * every text field and non-button label gets the settings font. Labels also take the settings text
 * and link colours and open tapped links through the browser helper. BaseFragment.onCreateView
 * calls this styling on each view its init returns.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.TextViewLinkHandler;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class FragmentHelper {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Argument key for the parent activity.
     */
    public static final String PARENT_ACTIVITY = "parent_activity";


    public static void styleSettingsElements(final ViewGroup container) {

        // On recursion the title lookup and background colour repeat for each nested group. A
        // title is hidden only when the panel's context is a DetailViewController.
        TextView settingsTitle = (TextView) container.findViewById(R.id.settings_title);
        if (container.getContext() instanceof DetailViewController && settingsTitle != null) {
            // Inside DetailViewController, we do not want the header.
            settingsTitle.setVisibility(View.GONE);
        }

        PPTheme theme = PPTheme.currentTheme();

        container.setBackgroundColor(theme.settingsBackgroundColor());

        Font font = theme.fontForKey("Settings.Font");

        int count = container.getChildCount();

        for (int i = 0; i < count; i++) {

            View child = container.getChildAt(i);

            // Branch order matters: EditText and Button are both TextViews. EditText is tested
            // before the label branch, and buttons are excluded from that branch, so their theme
            // styling is left untouched.
            if (child instanceof ViewGroup) {
                styleSettingsElements((ViewGroup) child);
            } else if (child instanceof EditText) {
                EditText label = (EditText) child;
                int style = label.getTypeface() != null ? label.getTypeface().getStyle() : 0;
                // calculate the original font scale relative to the 16-unit default size
                float originalFontScale = label.getTextSize() / theme.scaleToDisplaySize(16.0F);
                label.setTypeface(font.typeface, style);
                // Apply scale
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size * originalFontScale);
                TransformationMethod method = label.getTransformationMethod();
                if (method == null || !(method instanceof PasswordTransformationMethod)) {
                    // Prevent edit text fields from wrapping lines
                    label.setSingleLine();
                }
            } else if (child instanceof TextView && !(child instanceof Button)) {
                TextView label = (TextView) child;
                int textStyle = label.getTypeface() != null ? label.getTypeface().getStyle() : 0;
                label.setTextColor(theme.settingsTextColor());
                label.setLinkTextColor(theme.settingsLinkTextColor());
                // calculate the original font scale relative to the 16-unit default size
                float originalFontScale = label.getTextSize() / theme.scaleToDisplaySize(16.0F);
                label.setTypeface(font.typeface, textStyle);
                // Apply scale
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size * originalFontScale);

                // Each label gets a new link handler. Tapped URLs that URLUtils cannot turn into a
                // URL are ignored.
                label.setMovementMethod(new TextViewLinkHandler() {
                    @Override
                    public void onLinkClick(final String url) {
                        URL aURL = URLUtils.URLWithString(url);
                        if(aURL != null) {
                            PPBrowserHelper.openURL(aURL);
                        }
                    }
                });
            }
        }

    }

    /**
     * Factory method to generate a dynamic fragment from an ID string
     * @param id the settings item ID
     * @return the fragment for the ID, or a plain BaseFragment if none matches
     */
    public static Fragment createFragment(String id) {
        Fragment fragment = null;

        // A null ID skips all matching and falls to the default below.
        if (id != null) {
            // Be very careful changing the matching order here - some IDs start with prefixes of others!
            if (id.startsWith("account_existing_subscribers")) {
                fragment = new AccountSubscriptionsFragment();
            }
            else if ("account_inapp_purchases".equals(id)) {
                fragment = new AccountPurchasesFragment();
            }
            else if ("settings_general".equals(id)) {
                fragment = new SettingsGeneralFragment();
            }
            else if ("settings_privacy".equals(id)) {
                fragment = new SettingsPrivacyFragment();
            }
            else if (id.startsWith("settings_webcontent_")) {
                fragment = new SettingsWebContentFragment();
            }
            else if (id.startsWith("settings_custom_")) {

                // The text after the prefix is the class name; for example, settings_custom_Foo
                // gives Foo. It is passed with this package name and BaseFragment.class, and a
                // null result falls through to the default.
                String settingsClassName = id.substring("settings_custom_".length());
                fragment = (Fragment) PPCustomClassHelper.
                        instanceFromName(settingsClassName,
                                "com.altero.pugpig.products.settings.fragments",
                                BaseFragment.class);
            }
        }

        // Default
        if (fragment == null) {
            // Unmatched IDs get a plain BaseFragment with no arguments, so its mItemId stays null
            // and its init returns no view. Only matched fragments receive the item_id argument.
            Helper.Log("Could not create fragment for %s", id);
            fragment = new BaseFragment();
        } else {
            Bundle arguments = new Bundle();
            arguments.putString(FragmentHelper.ARG_ITEM_ID, id);
            fragment.setArguments(arguments);
        }

        return fragment;
    }

}
