package com.altero.pugpig.ui.userdetailscapture;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.UserDefaults;

/**
 * Asks the user for an email address. A valid address is saved and tracked as captured; skipping
 * or going back is tracked as skipped. Either closes the screen, and UserCaptureRulesManager hears
 * of it through the analytics manager.
 */
public class UserDetailsViewController extends StandardViewController {
    private EditText email;

    public UserDetailsViewController() {
        super(R.layout.userdetails);
    }

    @Override
    public void viewDidLoad() {
        email = (EditText) findViewById(R.id.userDetailsEmail);
        findViewById(R.id.userDetailsSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.userDetailsSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as a skip, so every way out of the screen is tracked.
        skip();
    }

    private void submit() {
        // Trimmed before matching, so surrounding spaces do not fail an address. The trimmed form
        // is what gets saved.
        String address = email.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            // The screen stays open with the error on the field, and nothing is tracked.
            email.setError(getString(R.string.userdetails_invalid_email));
            return;
        }
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(address, "PPUserDetailsEmail");
        // Persisted before the capture is tracked, so whatever reacts to that event can find the
        // address stored.
        defaults.synchronize();
        KGAnalyticsManager.sharedInstance().trackUserDataCapture();
        finish();
    }

    private void skip() {
        KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
        finish();
    }
}
