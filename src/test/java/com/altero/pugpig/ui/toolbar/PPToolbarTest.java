/*
 * Builds a toolbar from a theme prefix attribute and checks the menu that the theme gives it. Each
 * item's id is its drawable resource id, the items carry titles and state drawables, and a tap on
 * an item reaches the delegate under the icon's name. It also checks that a plain drawable set on
 * an icon stays on the item when the icon is marked selected.
 */
package com.altero.pugpig.ui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Menu;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPStateDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PPToolbarTest {
    @Test
    public void showsTheIconsOfItsThemePrefixAndPassesClicksToItsDelegate() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The theme_prefix attribute selects which theme entries configure this toolbar.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.theme_prefix, "Sounds.Toolbar").build();
        PPToolbar toolbar = new PPToolbar(activity, attrs);
        final ArrayList<String> clicked = new ArrayList<String>();
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                clicked.add(iconName);
                return true;
            }
        });

        // Sounds.Toolbar shows MediaPrevious, MediaPlay and MediaNext, each drawn by PPToolbarIcons.
        Menu menu = toolbar.getMenu();
        assertEquals(3, menu.size());
        // Each item's id is the resource id of its drawable, not a generated id.
        assertEquals(R.drawable.skipprevious, menu.getItem(0).getItemId());
        assertEquals(R.drawable.play, menu.getItem(1).getItemId());
        assertEquals("Play", menu.getItem(1).getTitle());
        assertTrue(menu.getItem(1).getIcon() instanceof PPStateDrawable);
        assertEquals(R.drawable.skipnext, menu.getItem(2).getItemId());

        // A tap on the play item, found by its drawable id, reaches the delegate as the icon name
        // MediaPlay.
        assertTrue(menu.performIdentifierAction(R.drawable.play, 0));
        assertEquals(Arrays.asList("MediaPlay"), clicked);

        // An icon given a plain drawable keeps it when marked selected.
        ColorDrawable pause = new ColorDrawable(Color.RED);
        toolbar.setIconDrawable("MediaPlay", pause);
        toolbar.setIconSelectedState("MediaPlay", true);
        // The item must still hold the same ColorDrawable after setIconSelectedState.
        assertEquals(pause, menu.getItem(1).getIcon());
    }
}
