/*
 * Lets an existing subscriber log in to or out of one entry of the purchases manager's
 * pugpigAuths, chosen by the shared itemNumber taken from the settings item ID. init builds the
 * form, wires the button and text watchers, and calls updateSubscriptionControls. That method
 * picks the fields, button text or offline message to show, then calls afterTextChanged to enable
 * or grey the button. A tap goes through handleLoginClick, which either logs out or sends
 * credentials. Its completion handler calls showLoginResult, which refreshes the controls, shows a
 * message and dismisses settings once a subscription is held.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class AccountSubscriptionsFragment extends BaseFragment implements TextWatcher {

    /**
     * These views are found in init and reused on every refresh. Each is null until init runs, so
     * afterTextChanged and setBehaviourForEditText check for null.
     */
    private LinearLayout userIDRow;
    private EditText userID;
    private LinearLayout passwordRow;
    private EditText password;
    private Button login;
    private TextView loginMessage;

    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        // The last colon-separated segment becomes the index into pugpigAuths. For example,
        // account_existing_subscribers:2 sets itemNumber to 2. An ID with no colon leaves the
        // earlier value in place, because itemNumber is static and shared with all settings
        // fragments. A non-numeric last segment makes parseInt throw.
        if (mItemId != null) {
            String[] params = mItemId.split(":");
            if (params.length > 1) {
                itemNumber = Integer.parseInt(params[params.length - 1]);
            }
            if (Application.context() != null) {
                // Registers under the method name updateSubscriptionControls. onDestroy removes
                // the observer, behind the same context check.
                NetworkReachability.addObserver(this, "updateSubscriptionControls");
            }
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);

        userID = (EditText)  rootView.findViewById(R.id.userID);
        // Each key goes through indexedKey, so every authorisation can carry its own hints,
        // headings and copy.
        userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_textfieldprototype_userID"), "Username"));
        password = (EditText) rootView.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_textfieldprototype_password"), "Password"));

        userIDRow = (LinearLayout) rootView.findViewById(R.id.userIDRow);
        passwordRow = (LinearLayout) rootView.findViewById(R.id.passwordRow);
        login = (Button) rootView.findViewById(R.id.loginButton);
        PPTheme.currentTheme().styleButtonWithName(login, "Settings.LoginButton",
                PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        loginMessage = (TextView) rootView.findViewById(R.id.loginMessage);

        TextView title = (TextView) rootView.findViewById(R.id.settings_title);
        title.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_heading_existingsubscriber"), ""));

        TextView existingSubscriberCopy = (TextView) rootView.findViewById(R.id.pugpig_copy_existingsubscriber);
        existingSubscriberCopy.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_copy_existingsubscriber"), ""));

        TextView subscriberHelpHeading = (TextView) rootView.findViewById(R.id.pugpig_heading_subscriberhelp);
        subscriberHelpHeading.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_heading_subscriberhelp"), ""));

        TextView subscriberHelpCopy = (TextView) rootView.findViewById(R.id.pugpig_copy_subscriberhelp);
        subscriberHelpCopy.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_copy_subscriberhelp"), ""));

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleLoginClick();
            }
        });

        // Both fields report to afterTextChanged, so the login button's enabled state is
        // recomputed on every edit.
        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);

        updateSubscriptionControls();

        return rootView;
    }


    /**
     * Returns the most specific key that has localized text: first baseKey_(itemNumber+1), then
     * baseKey_1, then baseKey itself. For itemNumber 2 it tries
     * pugpig_heading_existingsubscriber_3, then pugpig_heading_existingsubscriber_1, then the
     * plain key. For itemNumber 0 the first try is already the _1 key, so the second branch is
     * skipped. It returns a key, not text, and callers look it up again with their own default.
     */
    private String indexedKey(String baseKey) {
        String key = baseKey;

        String iKey = PPStringUtils.machineFormat("%s_%d", key, itemNumber + 1);
        CharSequence iMessage = PPStringUtils.getLocalizedCharSequence(iKey, "");
        if (iMessage != null && iMessage.length() > 0) {
            key = iKey;
        } else if (itemNumber != 0){
            // No text for this item's key, so fall back to the "_1" version if there is one.
            iKey = PPStringUtils.machineFormat("%s_1", key);
            iMessage = PPStringUtils.getLocalizedCharSequence(iKey, "");
            if (iMessage != null && iMessage.length() > 0) {
                key = iKey;
            }
        }

        return key;
    }


    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Called by the text watchers, and with null by updateSubscriptionControls; the Editable
        // is never read. Nothing happens until init has found the button, or when itemNumber is
        // outside pugpigAuths.
        if(login != null && itemNumber < PPPurchasesManager.sharedManager().pugpigAuths.size()){
            PPPugpigAuthorisation pugpigAuthorisation = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
            if (pugpigAuthorisation.hasPurchasedSubscription()) {
                login.setEnabled(true);
            }
            else {
                // The user ID and the password are each required only when this auth defines
                // that parameter.
                boolean enableLogin = pugpigAuthorisation.userIDParameter == null
                        || (userID != null && userID.getText().length() > 0);
                if (pugpigAuthorisation.passwordParameter != null) {
                    enableLogin &= password != null && password.getText().length() > 0;
                }
                login.setEnabled(enableLogin);
            }

            // A disabled button is greyed by multiplying its background with grey. Enabling it
            // clears the filter again.
            if (login.isEnabled()) {
                login.getBackground().setColorFilter (null);
            } else {
                login.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }

        }
    }



    /**
     * Relies on itemNumber indexing pugpigAuths, since get throws otherwise. With a subscription
     * held, it logs out and refreshes at once. Without one, it swaps the button for an authorising
     * message and starts a login whose handler calls showLoginResult.
     */
    private void handleLoginClick() {
        hideKeyboard();

        PPPugpigAuthorisation pugpigAuthorisation = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
        final boolean showUserID = pugpigAuthorisation.userIDParameter != null;
        final boolean showPassword = pugpigAuthorisation.passwordParameter != null;

        if (pugpigAuthorisation.hasPurchasedSubscription()) {
            pugpigAuthorisation.logout();
            updateSubscriptionControls();
            PPAnalyticsManager.sharedInstance().trackLogout();
        }
        else {

            login.setVisibility(View.GONE);
            loginMessage.setVisibility(View.VISIBLE);
            loginMessage.setText(PPStringUtils.getLocalizedString(indexedKey("pugpig_button_subscriberauthorising"), "Authorising..."));


            // Credentials are keyed by the authorisation's own parameter names. Only parameters
            // that authorisation defines are sent, so an authorisation with no password parameter
            // receives just the user ID.
            Dictionary credentials = new Dictionary();
            if (showUserID) {
                credentials.setObject(userID.getText().toString(), pugpigAuthorisation.userIDParameter);
            }
            if (showPassword) {
                credentials.setObject(password.getText().toString(), pugpigAuthorisation.passwordParameter);
            }


            pugpigAuthorisation.loginWithSubscriberData(credentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(final AuthError error) {
                    showLoginResult(error);
                }
            });

        }
    }


    private void hideKeyboard() {
        //Hide keyboard after we're done.
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first attempt uses the focused view of this fragment's activity. If there is no
        // activity or focused view, or the call reports nothing hidden, it falls back to the
        // focused view of Application's top view controller, cast to Activity.
        boolean didHide = false;
        if (getActivity() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                didHide = imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
        if (!didHide && Application.topViewController() != null) {
            View currentFocus = ((Activity) Application.topViewController()).getCurrentFocus();
            if(currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }


    private void showLoginResult(AuthError error) {
        // This runs first because it makes the button visible and clears the message, so the text
        // chosen below lands on a fresh state.
        updateSubscriptionControls();

        CharSequence msg = null;

        PugpigAuthorisation pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
        String errorTitle = PPStringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");

        // A non-empty subscription message wins over any error text. Otherwise a null error shows
        // nothing, and each listed code maps to its own localized text. Any other code leaves msg
        // null, so no message appears.
        if (pugpigAuth .subscriptionMessage() != null && !pugpigAuth.subscriptionMessage().equals("")) {
            msg = pugpigAuth.subscriptionMessage();

        } else if (error == null) {
            // Do nothing
        } else if (error.code() == -7) {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_signin", "There is problem with your credentials.");
        } else if (error.code() == -2) {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        } else if (error.code() == -4) {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        } else if (error.code() == -9) {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
        } else if (error.code() == -1) {
            // The error's own message is inserted into the detailed format string and parsed as
            // HTML. Without one, the generic text is used.
            msg = error.getLocalizedMessage();
            if (msg != null) {
                String formatMsg = PPStringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s");
                msg = Html.fromHtml(PPStringUtils.userFormat(formatMsg, msg));
            } else {
                msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            }
        }

        // A failure is tracked whenever an error is passed, even if the subscription message was
        // shown instead of the error text.
        if (error != null) {
            PPAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
        }
        else {
            PPAnalyticsManager.sharedInstance().trackLogin();
        }


        if (msg != null) {
            loginMessage.setVisibility(View.VISIBLE);
            loginMessage.setText(msg);
        }


        // Settings close only once a subscription is held. The delay is 1.0 when a message is
        // showing, so it stays visible briefly, and 0.0 when there is none.
        if (pugpigAuth.hasPurchasedSubscription()) {
            double delayInSeconds = msg == null || msg.length() == 0 ? 0.0 : 1.0;
            Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, delayInSeconds);
        }
    }


    private void updateSubscriptionControls() {
        // Nothing changes when itemNumber is outside pugpigAuths. Each input row shows only when
        // the network is reachable, no subscription is held and the authorisation names that
        // parameter.
        if (itemNumber < PPPurchasesManager.sharedManager().pugpigAuths.size()) {
            PPPugpigAuthorisation pugpigAuthorisation = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

            boolean showUserID = NetworkReachability.isNetworkReachable() && !pugpigAuthorisation.hasPurchasedSubscription() && pugpigAuthorisation.userIDParameter != null;
            boolean showPassword = NetworkReachability.isNetworkReachable() && !pugpigAuthorisation.hasPurchasedSubscription() && pugpigAuthorisation.passwordParameter != null;

            // parameterFormatting is split on colons into the user ID and password behaviours. A
            // missing or empty part keeps the default: no change for the user ID, and P (masked)
            // for the password. For ":C" the user ID is untouched and the password gets capitals
            // but no masking, because C lacks P.
            String userIDBehaviour = null;
            String passwordBehaviour = "P";
            if (pugpigAuthorisation.parameterFormatting != null) {
                String[] paramFormatting = pugpigAuthorisation.parameterFormatting.split(":");
                if (paramFormatting.length > 0 && paramFormatting[0].length() > 0) {
                    userIDBehaviour = paramFormatting[0];
                }
                if (paramFormatting.length > 1 && paramFormatting[1].length() > 0) {
                    passwordBehaviour = paramFormatting[1];
                }
            }

            setBehaviourForEditText(userID, userIDBehaviour);
            setBehaviourForEditText(password, passwordBehaviour);

            userIDRow.setVisibility(showUserID ? View.VISIBLE : View.GONE);
            passwordRow.setVisibility(showPassword ? View.VISIBLE : View.GONE);

            // The default state is a visible button and a hidden, empty message. The branches
            // below override it for the logged-in, offline and login cases.
            login.setVisibility(View.VISIBLE);
            loginMessage.setVisibility(View.GONE);
            loginMessage.setText("");

            if (pugpigAuthorisation.hasPurchasedSubscription()) {
                login.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_button_subscriberlogout"), "Log out"));
            }
            else if (!NetworkReachability.isNetworkReachable()) {
                login.setVisibility(View.GONE);
                loginMessage.setVisibility(View.VISIBLE);
                loginMessage.setText(PPStringUtils.getLocalizedCharSequence("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network."));
            }
            else {
                login.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_button_subscriberlogin"), "Login"));
            }

            // Re-applies the enabled and grey state now that the button's text and visibility may
            // have changed.
            afterTextChanged(null);

        }
    }


    private void setBehaviourForEditText(final EditText textField, final String behaviour) {
        // A null behaviour or field leaves the field as it is. Letters are matched regardless of
        // case. The field starts as plain text without suggestions: P masks it, C adds all-caps
        // input, and A restores suggestions and drops masking. Because A is checked after P, it
        // wins when both appear, so "pa" gives unmasked text with suggestions.
        if (behaviour != null && textField != null) {
            int textFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
            TransformationMethod passwordTransformation = null;

            String upperBehaviour = behaviour.toUpperCase(Locale.getDefault());

            if (upperBehaviour.contains("P")) {
                passwordTransformation = PasswordTransformationMethod.getInstance();
            }
            if (upperBehaviour.contains("A")) {
                textFlags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                passwordTransformation = null;
            }
            if (upperBehaviour.contains("C")) {
                textFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            }

            textField.setInputType(textFlags);
            textField.setTransformationMethod(passwordTransformation);
        }
    }


    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Application.context() != null) {
            // Removes the observer added in init or in BaseFragment.onCreate.
            NetworkReachability.removeObserver(this);
        }
    }
}
