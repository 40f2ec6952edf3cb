/*
 * Adds a search text field to the themed toolbar. Each edit posts a PPSearchQueryChanged
 * notification and schedules searchText by name half a second later. searchText passes the text to
 * the SearchControl set through setSearchControl, if there is one. The keyboard's search key hides
 * the keyboard. takeFocus schedules takeFocusAfterDelay in the same way to focus the field and
 * show the keyboard. The field is looked up in onFinishInflate, so it exists only after inflation
 * has finished.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;

public class PPSearchToolbar extends PPToolbar {


    public PPSearchToolbar(Context context) {
        super(context);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _searchEdit = (EditText)findViewById(R.id.search_view);
        _searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action hides the keyboard. Returning false leaves the event
                // unconsumed, so the field's default editor-action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resignKeyboardFocus();
                }
                return false;
            }
        });
        _searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NotificationCenter.postNotification("PPSearchQueryChanged", null);
                // The method is named by a string, so "searchText" must keep matching the method
                // name below. 0.5 is the delay handed to PPDispatchUtils.
                PPDispatchUtils.performNewSelectorAfterDelay(PPSearchToolbar.this, "searchText", s.toString(), 0.5);
                Helper.Log("Search for: %s", s);
            }
            @Override
            public void afterTextChanged(Editable s) {  }
        });
    }

    public void setSearchControl(SearchControl searchControl) {
        _searchControl = searchControl;
    }

    /**
     * Reached through the name-based dispatch in onTextChanged. With no SearchControl set, the
     * text is dropped.
     */
    void searchText(String searchText) {
        if (_searchControl != null) {
            _searchControl.searchText(searchText);
        }
    }

    public void takeFocus() {
        // Uses the same name-based dispatch, so "takeFocusAfterDelay" must keep matching the
        // private method below.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "takeFocusAfterDelay", null, 0.5);
    }

    private void takeFocusAfterDelay() {
        _searchEdit.setFocusable(true);
        _searchEdit.setFocusableInTouchMode(true);
        _searchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void resignKeyboardFocus() {
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchEdit.getWindowToken(), 0);
    }

    @Override
    public void setTintColor(int tintColor) {
        super.setTintColor(tintColor);
        _searchEdit.setTextColor(tintColor());
        // The hint uses the same tint at alpha 128 of 255, about half opacity, so it reads fainter
        // than typed text.
        _searchEdit.setHintTextColor(PPColorUtils.colorWithAlpha(tintColor(), 128));
    }

    private SearchControl _searchControl;
    private EditText _searchEdit;
}
