/*
 * Builds a toolbar whose colours, font, navigation icon and action icons all come from theme keys
 * named "<prefix>.<Key>", where the prefix comes from the theme_prefix attribute. Icon names are
 * resolved through a chain of icon providers: those listed in config come first, then the URL
 * actions, and PPToolbarIcons always comes last as the fallback. A semicolon-separated icon string
 * is parsed into menu items, and each item is kept under its lower-case name in _icons so the
 * public setters can change it later. When the laid-out width changes, the same string is rebuilt
 * through resetIcons, and runtime changes are carried over to the new items.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PPToolbar extends Toolbar {

    public PPToolbar(Context context) {
        super(context);
        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar(context, attrs);
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolbar(context, attrs);
    }

    /**
     * Runs from every constructor. Attributes are read and recycled first. The provider chain is
     * built before styling, because styleToolbar resolves icons through it. In layout-editor
     * preview the method returns before any theme access, so the themePrefix field keeps its
     * default "Toolbar".
     */
    private void initToolbar(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.View);
        String themePrefix = attributes.getString(R.styleable.View_theme_prefix);
        int logoResourceId = attributes.getResourceId(R.styleable.View_logo, 0);
        attributes.recycle();

        setToolbarIconsDelegates();

        if (themePrefix == null || (themePrefix.equals("")))
            themePrefix = "Toolbar";


        if (isInEditMode()) {
            return;
        }

        // Moving items between the bar and the overflow changes which tint applies to them, so
        // every menu mode change recolours the icons.
        setMenuCallbacks(null, new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                colorIcons();
            }
        });

        styleToolbar(themePrefix);
        setLogo(logoResourceId);

        this.themePrefix = themePrefix;
    }

    /**
     * Provider order is lookup priority: config classes in list order, then PPToolbarURLActions,
     * then PPToolbarIcons. A class name that fails to load is logged and skipped. Every provider
     * that loads gets init(this).
     */
    private void setToolbarIconsDelegates() {
        _toolbarIconsDelegates = new ArrayList<PPToolbarIconsProvider>();

        ArrayList<String> delegateClasses = (ArrayList<String>)PPConfig.sharedConfig().arrayForKey("ToolbarIconProvider Class");
        if (delegateClasses != null) {
            for (String delegateClass : delegateClasses) {
                PPToolbarIconsProvider delegate = PPCustomClassHelper.instanceFromName(delegateClass, "com.altero.pugpig.ui.toolbar", PPToolbarIconsProvider.class);

                // If successfully loaded in the instance class add it, otherwise skip this delegate
                if (delegate != null) {
                    _toolbarIconsDelegates.add(delegate);
                } else {
                    Helper.Log("Fail to load toolbar icon provider called '%s'", delegateClass);
                }
            }
        }

        // Add the default url item handler
        _toolbarIconsDelegates.add(new PPToolbarURLActions());

        // *MUST* be last entry in the list as toolbarIconsDelegate() relies on it to have a fallback
        _toolbarIconsDelegates.add(new PPToolbarIcons());

        for (PPToolbarIconsProvider delegate : _toolbarIconsDelegates) {
            delegate.init(this);
        }
    }
    /**
     * Picks the first provider that reports a non-zero resource id for the icon. For example, a
     * name no provider knows falls through to PPToolbarIcons, so callers always get a non-null
     * provider.
     */
    private PPToolbarIconsProvider toolbarIconsDelegate(String icon) {

        for (PPToolbarIconsProvider delegate : _toolbarIconsDelegates) {
            if (delegate.iconResourceID(icon) != 0) {
                return delegate;
            }
        }

        // No delegate knows this icon, fall back to the last one in the list
        return _toolbarIconsDelegates.get(_toolbarIconsDelegates.size() - 1);
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        _delegate = delegate;
    }

    private boolean handleIconClick(String icon) {
        boolean handledClick = false;
        // The external delegate gets the first chance. If it returns true, the provider is never
        // asked, because || short-circuits. If neither handles the click, it is logged and false
        // is returned.
        if ((_delegate != null && _delegate.handleIconClick(icon)) || toolbarIconsDelegate(icon).handleClick(icon)) {
            handledClick = true;
        }
        else {
            Helper.Log("%s does not have a click handler", icon);
        }
        return handledClick;
    }

    /**
     * Each colour key is applied only when the theme defines it. TintColor is set before TextColor
     * because setTintColor also sets the title colour, and a defined TextColor must win. The tint
     * is also set before the navigation icon and menu icons are built, because their
     * PPStateDrawables take tintColor() at creation. The font defaults to size 18, and the
     * overflow tint defaults to black.
     */
    private void styleToolbar(String themePrefix) {
        PPTheme theme = PPTheme.currentTheme();

        int backgroundColor = theme.colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", themePrefix));
        if (backgroundColor != PPTheme.NOT_SET)
            setBackgroundColor(backgroundColor);

        int tintColor = theme.colorForKey(PPStringUtils.machineFormat("%s.TintColor", themePrefix));
        if (tintColor != PPTheme.NOT_SET)
            setTintColor(tintColor);

        int textColor = theme.colorForKey(PPStringUtils.machineFormat("%s.TextColor", themePrefix));
        if (textColor != PPTheme.NOT_SET)
            setTitleTextColor(textColor);

        setTitleFont(theme.fontForKey(PPStringUtils.machineFormat("%s.Font", themePrefix), 18));

        _actionSheetTintColor = theme.colorForKey(PPStringUtils.machineFormat("%s.ActionSheet.TintColor", themePrefix), Color.BLACK);

        String navIcon = (String)theme.entryForKey(PPStringUtils.machineFormat("%s.NavigationIcon", themePrefix));
        if (navIcon == null || navIcon.equals("")) {
            navIcon = navigationIconIfNotDefined(themePrefix);
        }
        setNavigationIcon(navIcon);

        String iconList = (String)theme.entryForKey(PPStringUtils.machineFormat("%s.Icons", themePrefix));
        if (iconList == null || iconList.equals("")) {
            iconList = iconsIfNotDefined(themePrefix);
        }
        setIcons(iconList);
    }


    /**
     * Default navigation icon per known prefix, used when the theme leaves
     * "<prefix>.NavigationIcon" empty. Any other prefix, including the plain "Toolbar" default,
     * gets null. For the table of contents, "Home" is used when the document picker is enabled,
     * and "Refresh" otherwise.
     */
    private String navigationIconIfNotDefined(String themePrefix) {
        String navigationIcon = null;
        switch (themePrefix) {
            case "TableOfContents.Toolbar":
                if (PPConfig.sharedConfig().enableDocPicker())
                    navigationIcon = "Home";
                else
                    navigationIcon = "Refresh";
                break;
            case "Scrapbook.Toolbar":
                navigationIcon = "Home";
                break;
            case "Picker.Toolbar":
                navigationIcon = "Filters";
                break;
            case "Settings.Toolbar":
                navigationIcon = "Home";
                break;
            case "Settings.Details.Toolbar":
                navigationIcon = "Back";
                break;
            case "Search.Toolbar":
                navigationIcon = "Back";
                break;
            case "Document.Toolbar":
                navigationIcon = "TableOfContents";
                break;
            case "Sounds.Toolbar":
                navigationIcon = "Back";
                break;
        }
        return navigationIcon;
    }

    /**
     * Default icon list per prefix. For example, with the doc picker on and page zoom off, the
     * document toolbar gets "ScrapbookToggle;Search;Audio;Share". With the doc picker off it gets
     * "…;Share;Thumbnails:ALWAYS;Account;Settings". The Search and Settings prefixes, like unknown
     * ones, return null, which leaves the menu empty.
     */
    private String iconsIfNotDefined(String themePrefix) {
        String iconList = null;
        switch (themePrefix) {
            case "TableOfContents.Toolbar":
                iconList = "Edit";
                break;
            case "Scrapbook.Toolbar":
            case "Document.Toolbar":
                iconList = "ScrapbookToggle" + ";" +
                        "Search" + ";" +
                        "Audio" + ";" +
                        "Share" +
                        (PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:ALWAYS") +
                        (PPConfig.sharedConfig().enableDocPicker() ? "" : ";" + "Account" + ";" + "Settings");
                break;
            case "Picker.Toolbar":
                iconList = "Scrapbook" + ":ALWAYS;" + "Account" + ":ALWAYS;" + "Settings" + ":ALWAYS";
                break;
            case "Sounds.Toolbar":
                iconList = "MediaPrevious" + ":ALWAYS;" + "MediaPlay" + ":ALWAYS;" + "MediaNext" + ":ALWAYS";
                break;
            case "Search.Toolbar":
            case "Settings.Toolbar":
            case "Settings.Details.Toolbar":
                break;
        }
        return iconList;
    }

    public void setNavigationIcon(String  icon) {
        int iconResourceID = toolbarIconsDelegate(icon).iconResourceID(icon);
        if (iconResourceID != 0) {
            // Lower-cased here because _icons and _invalidIcons key names the same way.
            final String iconName = icon.toLowerCase(Locale.getDefault());

            final PPStateDrawable navigationIcon = new PPStateDrawable(iconResourceID, tintColor());
            super.setNavigationIcon(navigationIcon);

            // Sets the content description from the same provider's text resource, so it matches
            // the icon.
            super.setNavigationContentDescription(toolbarIconsDelegate(icon).textResourceID(icon));

            super.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleIconClick(iconName);
                }
            });
            colorNavigationIcon();
        }
        else {
            super.setNavigationIcon(null);
            super.setNavigationOnClickListener(null);
        }
    }

    /**
     * Rebuilds the menu from scratch. The string is saved for resetIcons. A null string clears the
     * menu and empties _icons. An icon is skipped when its provider reports it not visible or when
     * setIconValidity marked it invalid.
     */
    private void setIcons(String semiColonSeparatedIcons) {

        _requestedIcons = semiColonSeparatedIcons;

        HashMap<String, MenuItem> newIcons = new HashMap<String, MenuItem>();
        Menu menu = getMenu();
        menu.clear();
        setIconsVisibleInOverflowPopup(menu);

        if (semiColonSeparatedIcons != null) {
            ArrayList<String> toolbarIcons = parseIconListFromString(semiColonSeparatedIcons);

            for (int i=0 ; i<toolbarIcons.size() ; i++) {

                String icon = toolbarIcons.get(i);
                // The entry is split into its name ([0]) and its show-as-action part ([1]), as in
                // "Thumbnails:ALWAYS".
                String[]  iconCustomisation  = PPToolbarIconsHelper.iconSplitFromAction(icon);
                final String iconName = iconCustomisation[0];
                String action = iconCustomisation[1];
                String normaliseIconName = iconName.toLowerCase(Locale.getDefault());

                if (toolbarIconsDelegate(iconName).iconVisible(iconName) && !_invalidIcons.contains(normaliseIconName)) {

                    int iconResourceID = toolbarIconsDelegate(iconName).iconResourceID(iconName);
                    // The provider's resource id doubles as the menu item id. The position i in
                    // the string sets the item's order.
                    MenuItem menuItem = menu.add(0, iconResourceID, i, toolbarIconsDelegate(iconName).textResourceID(iconName));

                    menuItem.setIcon(new PPStateDrawable(iconResourceID, tintColor(), toolbarIconsDelegate(iconName).selectedIconResourceID(iconName)));

                    int iconShowInActionBar = toolbarIconsDelegate(iconName).iconAction(action);
                    // On a narrow bar an "if room" icon is forced into the overflow, while an
                    // ALWAYS icon stays on the bar.
                    if (dontShowAsMightNotHaveEnoughRoom() && iconShowInActionBar == MenuItem.SHOW_AS_ACTION_IF_ROOM)
                        iconShowInActionBar = MenuItem.SHOW_AS_ACTION_NEVER;
                    menuItem.setShowAsAction(iconShowInActionBar);

                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return handleIconClick(iconName);
                        }
                    });

                    // Carries over icon, enabled, visible and title state from the earlier build
                    // of the same name, so a rebuild keeps runtime changes. Items are kept under
                    // lower-case names, as the setters look them up.
                    if (_icons.containsKey(normaliseIconName)) {
                        MenuItem prevMenuItem = _icons.get(normaliseIconName);
                        menuItem.setIcon(prevMenuItem.getIcon());
                        menuItem.setEnabled(prevMenuItem.isEnabled());
                        menuItem.setVisible(prevMenuItem.isVisible());
                        menuItem.setTitle(prevMenuItem.getTitle());
                    }

                    newIcons.put(normaliseIconName, menuItem);
                }
            }
            // Tints the new items only after they are all added, because getActionItems reflects
            // their final placement.
            colorIcons();
        }

        // Replaced wholesale, so an icon no longer requested, visible or valid drops out of
        // _icons, and the setters ignore it.
        _icons = newIcons;
    }


    @Override
    public void setLogo(int resId) {
        _logoResource = resId;
        // Zero or a negative id clears the logo. The logo height is fixed only when the reflected
        // logo view can be read.
        if (resId <= 0) {
            super.setLogo(null);
        }
        else {
            super.setLogo(resId);
            ImageView v = logoView();
            if (v != null) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = (int) Application.context().getResources().getDimension(R.dimen.toolbar_logo_height);
                v.setLayoutParams(lp);
                // FIT_START keeps the image's aspect ratio within the fixed height and aligns it
                // to the start edge.
                v.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }

    /**
     * An overload of setTitle taking a String, not an override of the CharSequence version. The
     * stored logo is shown only when there is one and the title is null or empty. Otherwise the
     * logo is hidden and the themed title font is applied again after the title changes, because
     * setTitleFont does nothing while the title view is absent.
     */
    public void setTitle(String title) {
        super.setTitle(title);

        if (_logoResource != 0 && (title == null || title.equals(""))) {
            super.setLogo(_logoResource);
        }
        else {
            super.setLogo(null);
            setTitleFont(PPTheme.currentTheme().fontForKey(PPStringUtils.machineFormat("%s.Font", themePrefix), 18));
        }
    }

    /**
     * Also sets the title colour and recolours the navigation icon. Menu icons keep their old
     * colour until colorIcons runs, for example on a rebuild or a menu mode change.
     */
    public void setTintColor(int tintColor) {
        _tintColor = tintColor;
        super.setTitleTextColor(_tintColor);
        colorNavigationIcon();
    }

    /**
     * Reads the private field of the runtime class's direct superclass by reflection. Any failure
     * is swallowed and yields null, which callers must allow for.
     */
    private TextView titleView() {
        TextView titleTextView = null;
        try {
            Field f = getClass().getSuperclass().getDeclaredField ("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get (this);
        }
        catch (Exception ex) { }
        return titleTextView;
    }

    private ImageView logoView() {
        ImageView logoView = null;
        try {
            Field f = getClass().getSuperclass().getDeclaredField ("mLogoView");
            f.setAccessible(true);
            logoView = (ImageView) f.get (this);
        }
        catch (Exception ex) { }
        return logoView;
    }

    public int backgroundColor() {
        // Returns PPTheme.NOT_SET when the background is not a plain ColorDrawable, such as an
        // image or a gradient.
        return getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : PPTheme.NOT_SET;
    }

    private void setTitleFont(Font font) {
        TextView titleTextView = titleView();
        if (titleTextView != null) {
            titleTextView.setTypeface(font.typeface);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    /**
     * Only a PPStateDrawable is recoloured. On Jelly Bean and below a SRC_ATOP colour filter is
     * also applied besides setColor.
     */
    private void colorNavigationIcon() {
        Drawable navigationIcon = getNavigationIcon();
        if (navigationIcon != null && navigationIcon instanceof PPStateDrawable) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                navigationIcon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable)navigationIcon).setColor(_tintColor);
        }
    }

    /**
     * Icons on the bar use the toolbar tint, and icons in the overflow list use the action-sheet
     * tint, black by default. Icons that are not PPStateDrawables, such as those set through
     * setIconDrawable, keep their own colours.
     */
    private void colorIcons() {
        if (getMenu() instanceof MenuBuilder) {
            ArrayList<MenuItemImpl> actionItems = ((MenuBuilder) getMenu()).getActionItems();
            for (MenuItemImpl mi : actionItems) {
                colorIcon(mi.getIcon(), _tintColor);
            }

            ArrayList<MenuItemImpl> nonActionItems = ((MenuBuilder) getMenu()).getNonActionItems();
            for (MenuItemImpl mi : nonActionItems) {
                colorIcon(mi.getIcon(), _actionSheetTintColor);
            }
        }

        colorOverflowIcon();
    }

    private void colorIcon(Drawable icon, int tintColor) {
        if (icon instanceof PPStateDrawable) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable)icon).setColor(tintColor);
        }
    }



    private void colorOverflowIcon() {
        Drawable overflowIcon = getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Calls MenuBuilder's non-public setOptionalIconsVisible by reflection, so icons also show
     * inside the overflow popup. If the call fails, the popup shows text only and no error
     * surfaces.
     */
    private void setIconsVisibleInOverflowPopup(Menu menu) {
        if (menu instanceof MenuBuilder) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {

            }
        }
    }


    /**
     * Rebuilds from the last requested string, which picks up changes to validity and width.
     */
    public void resetIcons() {
        setIcons(_requestedIcons);
    }

    /**
     * The lookup is case-insensitive through lower-casing. A name not in the current _icons is
     * ignored. invalidateSelf makes the drawable redraw in its new state.
     */
    public void setIconEnabledState(String iconName, boolean isEnabled) {
        String normaliseIconName = iconName.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(normaliseIconName)) {
            _icons.get(normaliseIconName).setEnabled(isEnabled);
            _icons.get(normaliseIconName).getIcon().invalidateSelf();
        }
    }

    public void setIconVisibleState(String iconName, boolean isVisible) {
        String normaliseIconName = iconName.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(normaliseIconName)) {
            _icons.get(normaliseIconName).setVisible(isVisible);
            _icons.get(normaliseIconName).getIcon().invalidateSelf();
        }
    }

    public void setIconSelectedState(String iconName, boolean isSelected) {
        String normaliseIconName = iconName.toLowerCase(Locale.getDefault());
        // A plain drawable set through setIconDrawable has no selected state to change.
        if (_icons.containsKey(normaliseIconName) && _icons.get(normaliseIconName).getIcon() instanceof PPStateDrawable) {
            ((PPStateDrawable)_icons.get(normaliseIconName).getIcon()).setSelected(isSelected);
            _icons.get(normaliseIconName).getIcon().invalidateSelf();
        }
    }


    public void setIconDrawable(String iconName, Drawable drawable) {
        String normaliseIconName = iconName.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(normaliseIconName)) {
            _icons.get(normaliseIconName).setIcon(drawable);
            _icons.get(normaliseIconName).getIcon().invalidateSelf();
        }
    }


    /**
     * Only updates the list and never rebuilds, so the change shows at the next setIcons or
     * resetIcons. The checks keep each name in the list at most once.
     */
    public void setIconValidity(String iconName, boolean isValid) {
        String normaliseIconName = iconName.toLowerCase(Locale.getDefault());

        if (isValid && _invalidIcons.contains(normaliseIconName))
            _invalidIcons.remove(normaliseIconName);
        else if (!isValid && !_invalidIcons.contains(normaliseIconName))
            _invalidIcons.add(normaliseIconName);
    }

    /**
     * Like the other setters, the change is kept across rebuilds by the carry-over in setIcons.
     */
    public void setIconText(String iconName, String iconText) {
        String normaliseIconName = iconName.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(normaliseIconName)) {
            _icons.get(normaliseIconName).setTitle(iconText);
        }
    }

    /**
     * True when the bar is narrower than 250 density-scaled units. On phones it is also true when
     * the bar is narrower than its first laid-out width. Before the first layout getWidth() is 0,
     * so this returns true then.
     */
    private boolean dontShowAsMightNotHaveEnoughRoom() {
        PPTheme theme = PPTheme.currentTheme();

        return (getWidth() < theme.scaleToDisplayDensity(250) ||
                (!theme.isTablet() && getWidth() < initialWidth));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // From KitKat on, the first changed layout only records initialWidth. Each later one
        // rebuilds the icons so the room checks use the new width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.onLayout(changed, l, t, r, b);
            if (changed) {
                if (initialWidth < 0) {
                    initialWidth = r - l;
                } else {
                    resetIcons();
                }
            }
        }
        else {

            View parentview = (View) this.getParent();
            int width = parentview.getWidth();

            // Before KitKat a MATCH_PARENT bar whose width differs from its parent's is resized to
            // the parent's width. This pass then skips the superclass layout, leaving it to the
            // layout that setLayoutParams requests.
            if (getLayoutParams().width  == ViewGroup.LayoutParams.MATCH_PARENT && width != getWidth()) {

                ViewGroup.LayoutParams lp = this.getLayoutParams();
                lp.width = width;

                setLayoutParams(lp);
            }
            else {
                super.onLayout(changed, l, t, r, b);
                if (changed) {
                    if (initialWidth < 0) {
                        initialWidth = r - l;
                    } else {
                        // On older versions the rebuild is deferred by 100 ms through a Handler
                        // instead of running inside the layout pass.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetIcons();
                            }
                        }, 100);
                    }
                }
            }
        }
    }


    public int tintColor(){
        return _tintColor;
    }

    private int _logoResource = 0;
    /**
     * Opaque white until the theme sets a tint.
     */
    private int _tintColor = Color.WHITE;
    private int _actionSheetTintColor = Color.BLACK;
    private PPToolbarDelegate _delegate = null;
    private String _requestedIcons = null;
    /**
     * Current menu items keyed by lower-case icon name, replaced on every setIcons.
     */
    private HashMap<String, MenuItem> _icons = new HashMap<String, MenuItem>();
    /**
     * Lower-case names hidden by setIconValidity. Final, so it persists across rebuilds.
     */
    private final ArrayList<String> _invalidIcons = new ArrayList<String>();
    private ArrayList<PPToolbarIconsProvider> _toolbarIconsDelegates = new ArrayList<PPToolbarIconsProvider>();
    /**
     * -1 until the first changed layout records the width, which then marks the later changed
     * layouts as rebuilds.
     */
    private int initialWidth = -1;
    /**
     * Used by setTitle to look up the themed font again.
     */
    private String themePrefix = "Toolbar";

    @NonNull
    private ArrayList<String> parseIconListFromString(String semiColonSeparatedIcons) {

        /**
         * Use a small state machine parser to avoid splitting on semicolon when wrapped in parenthesis
         */
        final int OUTSIDE_SECTION = 0;
        final int IN_SECTION = 1;

        int status = OUTSIDE_SECTION;
        ArrayList<String> toolbarIcons = new ArrayList<String>();

        int tokenStart = 0;
        for(int i=0 ; i<semiColonSeparatedIcons.length() ; i++) {
            char ch = semiColonSeparatedIcons.charAt(i);

            switch ( ch ) {
                case '(':
                    // Parentheses are not counted. In "(a(b)c;d)" the first ')' ends the section,
                    // so the later ';' splits.
                    status = IN_SECTION;
                    break;
                case ')':
                    status = OUTSIDE_SECTION;
                    break;
                case ';':
                    if(status == OUTSIDE_SECTION){
                        toolbarIcons.add(semiColonSeparatedIcons.substring(tokenStart, i));
                        tokenStart = i+1;
                    }
                    break;
            }
        }

        // A trailing ";" adds no empty token, but a leading or doubled one does. For example,
        // "A;;B" gives ["A", "", "B"], and an empty string gives an empty list.
        if(tokenStart < semiColonSeparatedIcons.length()) {
            toolbarIcons.add(semiColonSeparatedIcons.substring(tokenStart));
        }
        return toolbarIcons;
    }

}
