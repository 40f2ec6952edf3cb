/*
 * Builds the privacy settings screen. The policy heading and text are hidden when empty. An
 * analytics opt-out switch with explanatory copy appears only when opt-out is enabled in config
 * and the analytics dictionary has at least one key. The switch shows the inverse of the stored
 * KGAnalyticsManagerDisabled flag, and each change is written back to UserDefaults and reported as
 * a tracking event.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsPrivacyFragment extends BaseFragment {

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_privacy, container, false);

        TextView policyLabel = (TextView) rootView.findViewById(R.id.policy_label);
        // This label's text comes from the layout itself, so it is hidden whenever the layout
        // leaves it blank.
        if (policyLabel.getText() == null || policyLabel.getText().equals(""))
            policyLabel.setVisibility(View.GONE);

        TextView policyCopy = (TextView) rootView.findViewById(R.id.policy_copy);
        CharSequence policyText = PPStringUtils.getLocalizedCharSequence("pugpig_copy_privacy", "Your policy goes here");
        policyCopy.setText(policyText);
        // Hidden when the localized policy string resolves to empty.
        if (policyCopy.getText() == null || policyCopy.getText().equals(""))
            policyCopy.setVisibility(View.GONE);

        Dictionary analyticsSettings = PPConfig.sharedConfig().analyticsDictionary();
        if (PPConfig.sharedConfig().enableAnalyticsOptOut() && analyticsSettings != null && analyticsSettings.allKeys().size() > 0) {
            TextView analyticsTitle = (TextView) rootView.findViewById(R.id.analytics_label);
            analyticsTitle.setVisibility(View.VISIBLE);

            // The toggle is on when the user has opted out
            CompoundButton toggle = (CompoundButton) rootView.findViewById(R.id.analytics_toggle);
            toggle.setVisibility(View.VISIBLE);
            // Because checked means opted out, the saved enabled state is negated here and negated
            // again in the listener before it reaches analyticsSwitched.
            toggle.setChecked(!savedAnalyticsIsEnabled());
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    analyticsSwitched(!isChecked);
                }
            });

            TextView analyticsCopy = (TextView) rootView.findViewById(R.id.analytics_copy);
            CharSequence analyticsText = PPStringUtils.getLocalizedCharSequence("pugpig_copy_analytics", "This app uses Google Analytics to gather anonymous usage data that helps us to improve our app. To opt out use the switch above. Please note you will need to restart the app for this change to take effect.");
            analyticsCopy.setText(analyticsText);
            analyticsCopy.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    private void analyticsSwitched(boolean isEnabled) {
        // Turning analytics on enables the manager before the event below is tracked. Turning it
        // off only writes the stored flag; the manager is not called with false here.
        if (isEnabled) {
            PPAnalyticsManager.sharedInstance().setEnabled(true);
        }

        UserDefaults defaults = new UserDefaults();
        // Stored as a disabled flag, so true means opted out; synchronize is called right after
        // the write.
        defaults.setBool(!isEnabled, "KGAnalyticsManagerDisabled");
        defaults.synchronize();

        ArrayList<String> params = new ArrayList<String>();
        // The event records the new state, Opted In or Opted Out, under the AnalyticsTracking
        // name.
        params.add(isEnabled ? "State:Opted In" : "State:Opted Out");
        PPAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", params);
    }

    private boolean savedAnalyticsIsEnabled() {
        UserDefaults defaults = new UserDefaults();
        return !defaults.boolForKey("KGAnalyticsManagerDisabled");
    }

}
