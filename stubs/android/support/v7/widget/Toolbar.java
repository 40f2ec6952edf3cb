// Stand-in for the support library's android.support.v7.widget.Toolbar, over the framework's
// android.widget.Toolbar: its menu is a v7 MenuBuilder, mirrored into the framework bar (and its
// overflow) whenever the items change, so the bar shows them and a click on one runs the item.
package android.support.v7.widget;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Toolbar extends android.widget.Toolbar {
    private MenuBuilder mMenu;
    // Kept pointing at the bar's title and logo views, as the support library's Toolbar does.
    private TextView mTitleTextView;
    private ImageView mLogoView;

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Menu getMenu() {
        if (mMenu == null) {
            mMenu = new MenuBuilder(getContext());
            mMenu.setOnItemsChanged(new Runnable() {
                @Override
                public void run() {
                    syncMenu();
                }
            });
        }
        return mMenu;
    }

    /**
     * The presenter callback is ignored, so nothing is told when the overflow opens or closes.
     */
    public void setMenuCallbacks(Object presenterCallback, MenuBuilder.Callback menuCallback) {
        ((MenuBuilder) getMenu()).setCallback(menuCallback);
    }

    private void syncMenu() {
        Menu shown = super.getMenu();
        shown.clear();
        for (final MenuItemImpl item : mMenu.getVisibleItems()) {
            MenuItem mirror = shown.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
            mirror.setIcon(item.getIcon());
            mirror.setEnabled(item.isEnabled());
            // An if-room item is mirrored as always shown, so the framework bar never moves it to
            // the overflow for lack of room.
            mirror.setShowAsAction(item.isActionButton() ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            mirror.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem clicked) {
                    return mMenu.performIdentifierAction(item.getItemId(), 0);
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleTextView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && child.getClass() == TextView.class && String.valueOf(title).equals(String.valueOf(((TextView) child).getText()))) {
                mTitleTextView = (TextView) child;
            }
        }
    }

    @Override
    public void setLogo(int resId) {
        super.setLogo(resId);
        findLogoView();
    }

    @Override
    public void setLogo(android.graphics.drawable.Drawable drawable) {
        super.setLogo(drawable);
        findLogoView();
    }

    private void findLogoView() {
        mLogoView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView && getLogo() != null && ((ImageView) child).getDrawable() == getLogo()) {
                mLogoView = (ImageView) child;
            }
        }
    }
}
