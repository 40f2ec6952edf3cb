/*
 * Turns app screens into path strings and reports them through the setScreen overloads inherited
 * from KGAnalyticsManager. Most methods pass a fixed path with an optional Document or Scrapbook.
 * setScreenDetail builds its path from the activity type and item ID using localized titles. The
 * two-string setScreen and the slideshow method format their paths first.
 */
package com.altero.pugpig.net;

import android.app.Activity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.Locale;

public class PPAnalyticsManager extends KGAnalyticsManager {

    /**
     * Lazily builds the shared instance through init(), whose result is cast; the sharedInstance
     * field is the inherited one.
     */
    public static PPAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = (PPAnalyticsManager) (new PPAnalyticsManager().init());
        }
        return (PPAnalyticsManager)sharedInstance;
    }

    public void setScreenFeedPicker() {
        setScreen("/Feedpicker", (Document)null);
    }

    public void setScreenStorefront() {
        setScreen("/Storefront", (Document)null);
    }

    public void setScreenDocumentSynopsis(Document doc) {
        setScreen("/Edition/Synopsis", doc);
    }

    public void setScreenDocumentNavigator(Document doc) {
        setScreen("/Edition/Navigator", doc);
    }

    /**
     * Appends one segment per level, using localized titles with English defaults. With default
     * strings, a DetailViewController and itemID "account_existing_subscribers" give
     * "/Account/Existing Subscriptions". A settings ID that matches none of the sub-cases gives
     * just "/Settings".
     */
    public void setScreenDetail(Activity activity, String itemID) {
        String screen = "";
        if(activity instanceof DetailViewController) {
            // A fragment created for no known ID has none, and counts as unknown.
            if(itemID != null && itemID.contains("settings")) {
                screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings");

                if (itemID.contains("general")) {
                    screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings_general", "General");
                } else if (itemID.contains("webcontent") || itemID.contains("custom")) {
                    // The last underscore-separated part, lowercased, picks the title key. So
                    // "settings_custom_Help" looks up "pugpig_title_settings_help" and falls back
                    // to "Unknown".
                    int splitItemIDLength = itemID.split("_").length;
                    screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings_" + itemID.split("_")[splitItemIDLength - 1].toLowerCase(Locale.getDefault()), "Unknown");
                } else if (itemID.contains("privacy")) {
                    screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings_privacy", "Privacy");
                }
            } else if(itemID != null && itemID.contains("account")) {
                screen += "/" + StringUtils.getLocalizedString("pugpig_title_account", "Account");
                if(itemID.contains("existing_subscribers")) {
                    screen += "/" + StringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing Subscriptions");
                } else if(itemID.contains("inapp_purchases")) {
                    screen += "/" + StringUtils.getLocalizedString("pugpig_title_account_appstore", "App Store Purchases");
                }
            } else {
                screen += "/Unknown";
            }
        } else if(activity instanceof AccountViewController) {
            screen += "/" + StringUtils.getLocalizedString("pugpig_title_account", "Account");
        } else if(activity instanceof SettingsViewController ){
            screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
        } else {
            screen += "/Unknown";
        }

        // Activities that implement Callbacks add one more segment, the menu option for itemID as
        // text; any exception from the lookup adds "/Unknown" instead.
        if(activity instanceof Callbacks){
            try {
                MenuOptions menuOptions = ((Callbacks)activity).menuOptions();
                screen += "/" + menuOptions.get(itemID);
            } catch(Exception e){
                screen += "/Unknown";
            }
        }

        setScreen(screen);
    }

    public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
        setScreen("/Scrapbook/Navigator", scrapbook);
    }

    /**
     * Only spaces are removed, so ("Top Stories", "Sport") reports "/TopStories/Sport" with no
     * Document.
     */
    public void setScreen(String title, String section) {
        setScreen(PPStringUtils.machineFormat("/%s/%s", title.replace(" ", ""), section.replace(" ", "")), (Document)null);
    }

    /**
     * Page 3 is reported as "/SlideShow/3" through the one-argument setScreen.
     */
    public void setScreenSlideshow(int pageNumber) {
        setScreen(PPStringUtils.machineFormat("/SlideShow/%d", pageNumber));
    }
}
