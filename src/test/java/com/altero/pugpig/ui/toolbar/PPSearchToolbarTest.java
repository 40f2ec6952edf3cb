/*
 * Builds a search toolbar with its search field by hand and checks that typed text reaches the
 * SearchControl only after typing pauses. The main looper is advanced by hand, so the timing is
 * exact.
 */
package com.altero.pugpig.ui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.SearchControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PPSearchToolbarTest {
    @Test
    public void handsTheTypedTextToItsSearchControlHalfASecondAfterTypingStops() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PPSearchToolbar toolbar = new PPSearchToolbar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.theme_prefix, "Search.Toolbar").build());
        EditText searchEdit = new EditText(activity);
        searchEdit.setId(R.id.search_view);
        toolbar.addView(searchEdit);
        // No layout is inflated here, so onFinishInflate is called after the field with id
        // R.id.search_view has been added, letting the toolbar find it.
        toolbar.onFinishInflate();
        SearchControl searchControl = new SearchControl(activity);
        toolbar.setSearchControl(searchControl);

        searchEdit.setText("pug");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The second edit comes 300 ms after the first, so the search for "pug" never runs.
        // Another 300 ms later, nothing has been sent yet.
        searchEdit.setText("pugpig");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", searchControl.searchTerm());

        // Now 600 ms have passed since the last edit, beyond the half-second delay, and only the
        // last text arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("pugpig", searchControl.searchTerm());
    }
}
