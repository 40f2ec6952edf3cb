// Stand-in for the support library's android.support.v7.view.menu.MenuBuilder: the Menu of a v7
// Toolbar. It keeps its items in order, splits them into bar (action) and overflow items by their
// show-as-action flags, tells its owner when they change, and runs an item's click listener, then
// its Callback, when the item is chosen.
package android.support.v7.view.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MenuBuilder implements Menu {
    public interface Callback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }

    private final Context mContext;
    private final ArrayList<MenuItemImpl> mItems = new ArrayList<MenuItemImpl>();
    private Callback mCallback;
    private Runnable mOnChanged;

    public MenuBuilder(Context context) {
        mContext = context;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** The owner (the Toolbar) is told through this whenever items are added, removed or changed. */
    public void setOnItemsChanged(Runnable onChanged) {
        mOnChanged = onChanged;
    }

    void onItemsChanged() {
        if (mOnChanged != null) {
            mOnChanged.run();
        }
        if (mCallback != null) {
            mCallback.onMenuModeChange(this);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public ArrayList<MenuItemImpl> getVisibleItems() {
        ArrayList<MenuItemImpl> visible = new ArrayList<MenuItemImpl>();
        for (MenuItemImpl item : mItems) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    public ArrayList<MenuItemImpl> getActionItems() {
        ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>();
        for (MenuItemImpl item : getVisibleItems()) {
            if (item.isActionButton()) {
                items.add(item);
            }
        }
        return items;
    }

    public ArrayList<MenuItemImpl> getNonActionItems() {
        ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>();
        for (MenuItemImpl item : getVisibleItems()) {
            if (!item.isActionButton()) {
                items.add(item);
            }
        }
        return items;
    }

    boolean performItemAction(MenuItemImpl item) {
        if (!item.isEnabled()) {
            return false;
        }
        return item.invokeListener() || (mCallback != null && mCallback.onMenuItemSelected(this, item));
    }

    @Override
    public MenuItem add(CharSequence title) {
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, titleRes == 0 ? null : mContext.getResources().getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(this, groupId, itemId, order, title);
        mItems.add(item);
        Collections.sort(mItems, new Comparator<MenuItemImpl>() {
            @Override
            public int compare(MenuItemImpl a, MenuItemImpl b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        onItemsChanged();
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Sub menus throw in this stub; the support MenuBuilder builds and returns a sub menu.
        throw new UnsupportedOperationException("Sub menus are not supported");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("Sub menus are not supported");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("Sub menus are not supported");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("Sub menus are not supported");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Nothing is queried or added here, and the result is always 0. The support class adds one
        // item per activity that matches the intent.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        mItems.remove(findItem(id));
        onItemsChanged();
    }

    @Override
    public void removeGroup(int groupId) {
        for (MenuItemImpl item : new ArrayList<MenuItemImpl>(mItems)) {
            if (item.getGroupId() == groupId) {
                mItems.remove(item);
            }
        }
        onItemsChanged();
    }

    @Override
    public void clear() {
        mItems.clear();
        onItemsChanged();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                // The exclusive argument is ignored, so checking one item of a group leaves the
                // others checked. The support class unchecks them when the group is exclusive.
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        return !getVisibleItems().isEmpty();
    }

    @Override
    public MenuItem findItem(int id) {
        for (MenuItemImpl item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcut keys never match here, though items keep their shortcut characters. The support
        // class runs the item whose shortcut matches.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        MenuItem item = findItem(id);
        return item != null && performItemAction((MenuItemImpl) item);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
