/*
 * Shared base for the settings fragments. onCreate reads the item ID argument; for
 * existing-subscriber IDs it also parses the trailing index into the static itemNumber and
 * registers for reachability updates. onCreateView asks the subclass hook init for a view and
 * applies the settings styling to it. dismissSettings finishes the hosting activity unless it is
 * the top view controller, then always returns to the document picker.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

public class BaseFragment extends Fragment {

    String mItemId;

    /**
     * Static, so every fragment instance reads and writes the same index; the last
     * existing-subscriber ID parsed wins.
     */
    static int itemNumber = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(FragmentHelper.ARG_ITEM_ID)) {
            mItemId = getArguments().getString(FragmentHelper.ARG_ITEM_ID);
        }

        if (mItemId != null && mItemId.startsWith("account_existing_subscribers")) {
            String[] params = mItemId.split(":");
            if (params.length> 1) {
                this.itemNumber = Integer.parseInt(params[params.length - 1]);
            }
            if (Application.context() != null) {
                NetworkReachability.addObserver(this, "updateSubscriptionControls");
            }
        }

        PPAnalyticsManager.sharedInstance().setScreenDetail(getActivity(), mItemId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = init(inflater, container);

        if (rootView != null) {
            FragmentHelper.styleSettingsElements(rootView);
        }

        return rootView;
    }

    ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        // A plain BaseFragment, which createFragment returns for unknown IDs, therefore has no
        // view and gets no styling.
        return null;
    }

    void dismissSettings() {

        // Close the hosting activity unless it is the top view controller,
        // then return to the document picker.
        if (getActivity() != null) {
            if (Application.topViewController() != getActivity()) {
            getActivity().finish();
            }
        }

        ((AppDelegate) Application.delegate()).
        returnToDocumentPicker();
    }


    public static int itemNumber() {
        return itemNumber;
    }

}
