/*
 * Reads an icon ID of the form "Name(link)": name() takes the lower-cased text before the first
 * bracket, url() the trimmed text between it and the final bracket, and the resources are looked
 * up by name at run time. For example "Help(…)" uses the drawable help and the string
 * pugpig_toolbar_icon_help.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Locale;

/**
 * Icons that open a link: "Name(url)". The icon is the drawable called name (lower case), its
 * label the string pugpig_toolbar_icon_name; a click opens the URL as the app opens links.
 */
class PPToolbarURLActions implements PPToolbarIconsProvider {

    PPToolbarURLActions() {
    }

    @Override
    public void init(PPToolbar toolbar) {
    }

    private static String name(String iconID) {
        // A bracket at index 0, no bracket, or no closing bracket at the end gives null, and every
        // other method treats that as not this provider's icon.
        int open = iconID == null ? -1 : iconID.indexOf('(');
        return (open > 0 && iconID.endsWith(")")) ? iconID.substring(0, open).trim().toLowerCase(Locale.getDefault()) : null;
    }

    private static URL url(String iconID) {
        return name(iconID) == null ? null : URLUtils.URLWithString(iconID.substring(iconID.indexOf('(') + 1, iconID.length() - 1).trim());
    }

    private static int resource(String name, String type) {
        Context context = Application.context();
        // getIdentifier returns 0 when no resource has that name, which callers read as none.
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Override
    public boolean iconVisible(String iconID) {
        return url(iconID) != null;
    }

    @Override
    public int textResourceID(String iconID) {
        String name = name(iconID);
        return name == null ? 0 : resource("pugpig_toolbar_icon_" + name, "string");
    }

    @Override
    public int iconResourceID(String iconID) {
        return resource(name(iconID), "drawable");
    }

    @Override
    public int selectedIconResourceID(String iconID) {
        // These icons have no separate selected image.
        return 0;
    }

    @Override
    public boolean handleClick(String iconID) {
        URL url = url(iconID);
        // The click counts as handled only when there is a URL and opening it reports success.
        return url != null && PPBrowserHelper.openURL(url);
    }

    @Override
    public int iconAction(String action) {
        return PPToolbarIconsHelper.iconAction(action);
    }
}
