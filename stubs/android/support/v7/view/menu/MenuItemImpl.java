// Stand-in for the support library's android.support.v7.view.menu.MenuItemImpl: one item of a v7
// MenuBuilder; every change is reported to its menu so the Toolbar shows it.
package android.support.v7.view.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public final class MenuItemImpl implements MenuItem {
    private final MenuBuilder mMenu;
    private final int mGroup;
    private final int mId;
    private final int mOrder;
    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private Drawable mIcon;
    private Intent mIntent;
    private char mNumericShortcut;
    private char mAlphabeticShortcut;
    private boolean mCheckable;
    private boolean mChecked;
    private boolean mVisible = true;
    private boolean mEnabled = true;
    private int mShowAsAction = SHOW_AS_ACTION_NEVER;
    private View mActionView;
    private OnMenuItemClickListener mClickListener;

    MenuItemImpl(MenuBuilder menu, int group, int id, int order, CharSequence title) {
        mMenu = menu;
        mGroup = group;
        mId = id;
        mOrder = order;
        mTitle = title;
    }

    boolean invokeListener() {
        if (mClickListener != null && mClickListener.onMenuItemClick(this)) {
            return true;
        }
        // The intent starts before the menu's Callback is tried, because performItemAction only
        // asks the Callback after this returns false. The support class offers the item to the
        // Callback first.
        if (mIntent != null) {
            mMenu.getContext().startActivity(mIntent);
            return true;
        }
        return false;
    }

    /** Shown on the bar itself rather than in the overflow. */
    public boolean isActionButton() {
        // This reads the show-as-action flags alone, so an if-room item always counts as a bar
        // item. In the support class the bar decides this from the room it has.
        return (mShowAsAction & (SHOW_AS_ACTION_ALWAYS | SHOW_AS_ACTION_IF_ROOM)) != 0;
    }

    private MenuItem changed() {
        mMenu.onItemsChanged();
        return this;
    }

    @Override public int getItemId() { return mId; }
    @Override public int getGroupId() { return mGroup; }
    @Override public int getOrder() { return mOrder; }
    @Override public MenuItem setTitle(CharSequence title) { mTitle = title; return changed(); }
    @Override public MenuItem setTitle(int title) { return setTitle(mMenu.getContext().getResources().getString(title)); }
    @Override public CharSequence getTitle() { return mTitle; }
    @Override public MenuItem setTitleCondensed(CharSequence title) { mTitleCondensed = title; return changed(); }
    @Override public CharSequence getTitleCondensed() { return mTitleCondensed != null ? mTitleCondensed : mTitle; }
    @Override public MenuItem setIcon(Drawable icon) { mIcon = icon; return changed(); }
    @Override public MenuItem setIcon(int iconRes) { return setIcon(iconRes == 0 ? null : mMenu.getContext().getDrawable(iconRes)); }
    @Override public Drawable getIcon() { return mIcon; }
    @Override public MenuItem setIntent(Intent intent) { mIntent = intent; return this; }
    @Override public Intent getIntent() { return mIntent; }
    @Override public MenuItem setShortcut(char numericChar, char alphaChar) { mNumericShortcut = numericChar; mAlphabeticShortcut = alphaChar; return this; }
    @Override public MenuItem setNumericShortcut(char numericChar) { mNumericShortcut = numericChar; return this; }
    @Override public char getNumericShortcut() { return mNumericShortcut; }
    @Override public MenuItem setAlphabeticShortcut(char alphaChar) { mAlphabeticShortcut = alphaChar; return this; }
    @Override public char getAlphabeticShortcut() { return mAlphabeticShortcut; }
    @Override public MenuItem setCheckable(boolean checkable) { mCheckable = checkable; return changed(); }
    @Override public boolean isCheckable() { return mCheckable; }
    @Override public MenuItem setChecked(boolean checked) { mChecked = checked; return changed(); }
    @Override public boolean isChecked() { return mChecked; }
    @Override public MenuItem setVisible(boolean visible) { mVisible = visible; return changed(); }
    @Override public boolean isVisible() { return mVisible; }
    @Override public MenuItem setEnabled(boolean enabled) { mEnabled = enabled; return changed(); }
    @Override public boolean isEnabled() { return mEnabled; }
    @Override public boolean hasSubMenu() { return false; }
    @Override public SubMenu getSubMenu() { return null; }
    @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { mClickListener = listener; return this; }
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
    @Override public void setShowAsAction(int actionEnum) { mShowAsAction = actionEnum; changed(); }
    @Override public MenuItem setShowAsActionFlags(int actionEnum) { setShowAsAction(actionEnum); return this; }
    @Override public MenuItem setActionView(View view) { mActionView = view; return changed(); }
    @Override public MenuItem setActionView(int resId) { return setActionView(View.inflate(mMenu.getContext(), resId, null)); }
    @Override public View getActionView() { return mActionView; }
    /**
     * The provider is dropped, so getActionProvider always gives null.
     */
    @Override public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
    @Override public ActionProvider getActionProvider() { return null; }
    @Override public boolean expandActionView() { return false; }
    @Override public boolean collapseActionView() { return false; }
    @Override public boolean isActionViewExpanded() { return false; }
    @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
