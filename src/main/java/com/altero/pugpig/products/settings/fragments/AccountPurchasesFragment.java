/*
 * Shows the settings panel for buying a new subscription. init inflates the layout, fills the
 * title, copy and button text from localized keys with English defaults, and styles the button
 * from the current theme. A tap closes the settings screen first and then asks the shared
 * purchases manager to start a purchase.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;

public class AccountPurchasesFragment extends BaseFragment {

    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);

        TextView subscribeTitle = (TextView) rootView.findViewById(R.id.settings_title);
        subscribeTitle.setText(PPStringUtils.getLocalizedCharSequence("pugpig_title_settings_subscribe", "New Subscriber"));

        TextView subscribeCopy = (TextView) rootView.findViewById(R.id.pugpig_copy_settings_subscribe);
        subscribeCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_settings_subscribe", "You can purchase an autorenewable subscription directly from the store. This will give you access to all past content as well as every new issue."));

        Button purchase = (Button) rootView.findViewById(R.id.purchaseButton);
        PPTheme.currentTheme().styleButtonWithName(purchase, "Settings.SubscribeButton",
                PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        purchase.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_settings_subscribe", "Purchase"));

        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismissSettings();
                // The buySubscription call is made by name on the shared purchases manager after a
                // 0.5 delay, not directly. It is queued only after dismissSettings has already
                // finished the activity and returned to the document picker.
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
            }
        });

        return rootView;
    }
}
