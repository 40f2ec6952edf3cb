/*
 * Builds the account menu from the shared purchases manager: one existing-subscriptions entry for
 * each entry in pugpigAuths, then an in-app purchases entry when a subscription can be bought. It
 * overrides setup and screenTitle of the settings list screen, which shows the built menu.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.PPStringUtils;

public class AccountViewController extends SettingsViewController {

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void setup() {
        PPPurchasesManager pm = PPPurchasesManager.sharedManager();

        menuOptions = new MenuOptions();

        for (int i = 0; i < pm.pugpigAuths.size(); i+=1) {
            // For i = 0 this looks up "pugpig_title_account_thirdparty_1". An empty result falls
            // back to the shared "pugpig_title_account_thirdparty" title.
            String localizedText = PPStringUtils.getLocalizedString(PPStringUtils.machineFormat("pugpig_title_account_thirdparty_%d", i+1), "");
            if (localizedText.length() == 0) {
                localizedText = PPStringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing subscriptions");
            }
            // The id uses the zero-based index, so the first entry is
            // "account_existing_subscribers:0" while its title key ends in 1.
            menuOptions.add(PPStringUtils.machineFormat("account_existing_subscribers:%d", i), localizedText);
        }

        if (pm.canBuySubscription()) {
            menuOptions.add("account_inapp_purchases", PPStringUtils.getLocalizedString("pugpig_title_account_appstore", "In-app purchases"));
        }
    }

    @Override
    String screenTitle() {
        return PPStringUtils.getLocalizedString("pugpig_title_account", "Account");
    }

    @Override
    public MenuOptions menuOptions() {
        return menuOptions;
    }
}
