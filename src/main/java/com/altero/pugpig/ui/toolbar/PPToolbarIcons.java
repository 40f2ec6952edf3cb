/*
 * Maps toolbar icon ID strings to whether each icon is shown, its label string resource, its
 * normal and selected drawables, and the app action it triggers on a click. Every lookup
 * lowercases the incoming ID with the default locale and switches on the constants below.
 * Visibility for some icons depends on shared settings from PPConfig, on PPPurchasesManager, or on
 * whether the AppDelegate has a scrapbook. An ID that is not listed gets a neutral answer: hidden,
 * resource 0, or an unhandled click. The class keeps no state, so its methods can be called in any
 * order.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;

public class PPToolbarIcons implements PPToolbarIconsProvider
{
    /**
     * Incoming IDs are lowercased before matching, so every ID value here must stay all lowercase
     * or no input could ever match it.
     */
    public static final String ICON_BACK                  = "back";
    public static final String ICON_HOME                  = "home";
    public static final String ICON_TABLE_OF_CONTENTS     = "tableofcontents";
    public static final String ICON_THUMBNAILS            = "thumbnails";
    public static final String ICON_SHARE                 = "share";
    /**
     * A private ID is still matched by every lookup below; it just has no public constant.
     */
    private static final String ICON_SCRAPBOOK            = "scrapbook";
    public static final String ICON_SCRAPBOOK_TOGGLE      = "scrapbooktoggle";
    public static final String ICON_SEARCH                = "search";
    public static final String ICON_AUDIO                 = "audio";
    private static final String ICON_REFRESH              = "refresh";
    private static final String ICON_SETTINGS             = "settings";
    private static final String ICON_ACCOUNT              = "account";
    public static final String ICON_UPDATE                = "update";
    public static final String ICON_ARCHIVE               = "archive";
    public static final String ICON_EDIT                  = "edit";
    private static final String ICON_DONE                 = "done";
    public static final String ICON_NIGHTMODE_TOGGLE      = "nightmodetoggle";
    public static final String ICON_TEXTRESIZE            = "textresize";
    public static final String ICON_MEDIA_PREVIOUS        = "mediaprevious";
    public static final String ICON_MEDIA_PLAY            = "mediaplay";
    public static final String ICON_MEDIA_NEXT            = "medianext";
    public static final String ICON_FILTERS            = "filters";

    public static final String SHOW_ALWAYS                = "always";
    public static final String SHOW_NEVER                 = "never";


    public PPToolbarIcons()
    {
    }

    /**
     * Keeps no reference to the toolbar, because the provider holds no per-toolbar state.
     */
    @Override
    public void init(PPToolbar aView)
    {
    }

    @Override
    public boolean iconVisible(String iconID)
    {
        // Lowercasing makes the match case-insensitive, so "Back" and "BACK" both reach ICON_BACK.
        switch (iconID.toLowerCase(Locale.getDefault()))
        {
            case ICON_BACK:                 return true;
            case ICON_HOME:                 return true;
            case ICON_TABLE_OF_CONTENTS:    return true;
            case ICON_THUMBNAILS:           return true;
            case ICON_SHARE:                return true;
            // Both scrapbook icons use the same test, so they appear only when the app delegate
            // has a scrapbook.
            case ICON_SCRAPBOOK:            return (((AppDelegate)Application.delegate()).scrapbook() != null);
            case ICON_SCRAPBOOK_TOGGLE:     return (((AppDelegate)Application.delegate()).scrapbook() != null);
            case ICON_SEARCH:               return PPConfig.sharedConfig().enableSearch();
            case ICON_AUDIO:                return true;
            // Refresh and archive are opposites: with the document picker enabled, archive is
            // shown and refresh is hidden, and with it disabled the reverse holds.
            case ICON_REFRESH:              return !PPConfig.sharedConfig().enableDocPicker();
            case ICON_SETTINGS:             return true;
            // The account icon is hidden only when the user can neither log in nor buy a
            // subscription.
            case ICON_ACCOUNT:              {
              PPPurchasesManager pm = PPPurchasesManager.sharedManager();
              return pm.canLogin() || pm.canBuySubscription();
            }
            case ICON_UPDATE:               return true;
            case ICON_ARCHIVE:              return PPConfig.sharedConfig().enableDocPicker();
            case ICON_EDIT:                 return true;
            case ICON_DONE:                 return true;
            case ICON_NIGHTMODE_TOGGLE:     return PPConfig.sharedConfig().enableNightMode();
            case ICON_TEXTRESIZE:           return PPConfig.sharedConfig().enableTextResize();
            case ICON_MEDIA_PREVIOUS:       return true;
            case ICON_MEDIA_PLAY:           return true;
            case ICON_MEDIA_NEXT:           return true;
            case ICON_FILTERS:              return true;
            // Any ID not listed is hidden.
            default:                        return false;
        }
    }

    /**
     * Returns the label string resource for an icon, or 0 when the ID is null or not listed.
     */
    @Override
    public int textResourceID(String iconID)
    {
        if (iconID != null)
        {
            switch (iconID.toLowerCase(Locale.getDefault()))
            {
                case ICON_BACK:                 return R.string.pugpig_toolbar_icon_back;
                case ICON_HOME:                 return R.string.pugpig_toolbar_icon_home;
                case ICON_TABLE_OF_CONTENTS:    return R.string.pugpig_toolbar_icon_tableofcontents;
                case ICON_THUMBNAILS:           return R.string.pugpig_toolbar_icon_thumbnails;
                case ICON_SHARE:                return R.string.pugpig_toolbar_icon_share;
                case ICON_SCRAPBOOK:            return R.string.pugpig_toolbar_icon_scrapbook;
                // The toggle uses the scrapbook item label, not the label used by the plain
                // scrapbook icon.
                case ICON_SCRAPBOOK_TOGGLE:     return R.string.pugpig_toolbar_icon_scrapbook_item;
                case ICON_SEARCH:               return R.string.pugpig_toolbar_icon_search;
                case ICON_AUDIO:                return R.string.pugpig_toolbar_icon_audio;
                case ICON_REFRESH:              return R.string.pugpig_toolbar_icon_refresh;
                case ICON_SETTINGS:             return R.string.pugpig_toolbar_icon_settings;
                case ICON_ACCOUNT:              return R.string.pugpig_toolbar_icon_account;
                case ICON_UPDATE:               return R.string.pugpig_toolbar_icon_update;
                case ICON_ARCHIVE:              return R.string.pugpig_toolbar_icon_archive;
                case ICON_EDIT:                 return R.string.pugpig_toolbar_icon_edit;
                case ICON_DONE:                 return R.string.pugpig_toolbar_icon_done;
                case ICON_NIGHTMODE_TOGGLE:     return R.string.pugpig_toolbar_icon_nightmode;
                case ICON_TEXTRESIZE:           return R.string.pugpig_toolbar_icon_textresize;
                case ICON_MEDIA_PREVIOUS:       return R.string.pugpig_toolbar_icon_media_previous;
                case ICON_MEDIA_PLAY:           return R.string.pugpig_toolbar_icon_media_play;
                case ICON_MEDIA_NEXT:           return R.string.pugpig_toolbar_icon_media_next;
                case ICON_FILTERS:              return R.string.pugpig_toolbar_icon_filters;
            }
        }
        // 0 is not a valid Android resource ID, so it tells the caller that there is no label.
        return 0;
    }

    /**
     * Returns the drawable for an icon's normal state; selectedIconResourceID supplies the other
     * state for toggles.
     */
    @Override
    public int iconResourceID(String iconID)
    {
        if (iconID != null)
        {
            switch (iconID.toLowerCase(Locale.getDefault()))
            {
                case ICON_BACK:                 return R.drawable.back;
                case ICON_HOME:                 return R.drawable.home;
                case ICON_TABLE_OF_CONTENTS:    return R.drawable.contents;
                case ICON_THUMBNAILS:           return R.drawable.thumbs;
                case ICON_SHARE:                return R.drawable.share;
                case ICON_SCRAPBOOK:            return R.drawable.scrapbook;
                // The toggle shows "save" here and "saved" once it is selected.
                case ICON_SCRAPBOOK_TOGGLE:     return R.drawable.save;
                case ICON_SEARCH:               return R.drawable.search;
                case ICON_AUDIO:                return R.drawable.audio;
                case ICON_REFRESH:              return R.drawable.refresh;
                case ICON_SETTINGS:             return R.drawable.settings;
                case ICON_ACCOUNT:              return R.drawable.account;
                // The update icon draws the download image.
                case ICON_UPDATE:               return R.drawable.download;
                case ICON_ARCHIVE:              return R.drawable.archive;
                case ICON_EDIT:                 return R.drawable.edit;
                case ICON_DONE:                 return R.drawable.done;
                case ICON_NIGHTMODE_TOGGLE:     return R.drawable.nightmodeenable;
                case ICON_TEXTRESIZE:           return R.drawable.textresize;
                case ICON_MEDIA_PREVIOUS:       return R.drawable.skipprevious;
                case ICON_MEDIA_PLAY:           return R.drawable.play;
                case ICON_MEDIA_NEXT:           return R.drawable.skipnext;
                case ICON_FILTERS:              return R.drawable.filters;
            }
        }
        return 0;
    }

    /**
     * Only four icons have a second drawable: scrapbook toggle (save to saved), edit (edit to
     * done), night mode (enable to disable) and media play (play to pause). Every other ID, and
     * null, returns 0.
     */
    @Override
    public int selectedIconResourceID(String iconID)
    {
        if (iconID != null)
        {
            switch (iconID.toLowerCase(Locale.getDefault()))
            {
                case ICON_SCRAPBOOK_TOGGLE:     return R.drawable.saved;
                case ICON_EDIT:                 return R.drawable.done;
                case ICON_NIGHTMODE_TOGGLE:     return R.drawable.nightmodedisable;
                case ICON_MEDIA_PLAY:           return R.drawable.pause;
            }
        }
        return 0;
    }

    /**
     * Runs the app-delegate action for home, scrapbook, refresh, settings and account, and returns
     * that call's result. Every other ID returns false, including shown icons such as back or
     * share.
     */
    @Override
    public boolean handleClick(String iconID)
    {
        if (iconID != null)
        {
            switch (iconID.toLowerCase(Locale.getDefault()))
            {
                // Home goes back to the document picker.
                case ICON_HOME:     return ((AppDelegate)Application.delegate()).returnToDocumentPicker();
                case ICON_SCRAPBOOK:  return ((AppDelegate)Application.delegate()).openScrapbook();
                case ICON_REFRESH:  return ((AppDelegate)Application.delegate()).updateCurrentDocument();
                case ICON_SETTINGS: return ((AppDelegate)Application.delegate()).showSettings();
                case ICON_ACCOUNT:  return ((AppDelegate)Application.delegate()).showAccount();
            }
        }
        return false;
    }

    /**
     * Passes the action string through to PPToolbarIconsHelper without lowercasing it.
     */
    @Override
    public int iconAction(String action)
    {
        return PPToolbarIconsHelper.iconAction(action);
    }
}
