package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

/**
 * Settings menu list; the host activity supplies rows and selection handling through Callbacks.
 */
public class ListFragment extends android.support.v4.app.ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = null;

    private View mSelectedView = null;

      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mCallbacks is set in onAttach, which runs before onCreate, so an adapter is normally
        // built; without callbacks the list stays empty.
        if (mCallbacks != null) {
            setListAdapter(new ArrayAdapter<MenuOptions.Item>(
                getActivity(),
                R.layout.settings_list_item,
                android.R.id.text1,
                mCallbacks.menuOptions().list()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Assumes the host is a SettingsViewController; any other host throws
                        // ClassCastException here.
                        boolean twoPaneMode = ((SettingsViewController)getActivity()).mTwoPane;

                        TextView textView = (TextView)super.getView(position, convertView, parent);

                        // In two-pane mode the first row drawn becomes the selected view, so
                        // styling has a selected row before any click.
                        if (mSelectedView == null && twoPaneMode) {
                            mSelectedView = textView;
                            setActivatedPosition(position);
                        }

                        PPTheme.currentTheme().styleSettingsMenuItems(
                          textView,
                          (TextView)mSelectedView,
                          twoPaneMode,
                          "Settings.Menu"
                        );

                        return textView;
                    }
                }
            );
        }

      }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        if (savedInstanceState == null) {
            if (mCallbacks != null && mCallbacks.isTwoPaneMode()) {
                // In two-pane mode, list selection is set to the first item by default.
                onListItemClick(getListView(),  null, 0, 0);
                setActivatedPosition(0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
        // Restore the previously serialized activated item position.
            setActivatedPosition(
                savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
          throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the callbacks reference.
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        boolean twoPane = ((SettingsViewController)getActivity()).mTwoPane;
        // Clicking the active row again would rebuild the same detail fragment, so the click is
        // ignored.
        if (twoPane && position == mActivatedPosition) {
            // In two pane mode, don't reselect the item that is already selected.
            return;
        }

        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        if (mCallbacks != null) {
            // get(int) returns null past the end of the list, so a position with no row is
            // ignored.
            MenuOptions.Item item = mCallbacks.menuOptions().get(position);
            if (item != null) {
                mCallbacks.onItemSelected(item.id);
            }
        }

        if (view != null) {
            mSelectedView = view;
        }
        setActivatedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // INVALID_POSITION is not saved, so a restore without the key leaves the position unchanged.
      if (mActivatedPosition != ListView.INVALID_POSITION) {
        // Serialize and persist the activated item position.
        outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
      }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * An invalid position keeps the last stored one, and the list is then set to that position.
     */
    private void setActivatedPosition(int position) {
        if (position != ListView.INVALID_POSITION) {
            // Remember the activated item position.
            mActivatedPosition = position;
        }
        // The row is set as unchecked; the highlight comes from setSelection and theme styling
        // instead.
        getListView().setItemChecked(mActivatedPosition, false);
        getListView().setSelection(mActivatedPosition);
        getListView().setSelected(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Remove the list dividers
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

}
