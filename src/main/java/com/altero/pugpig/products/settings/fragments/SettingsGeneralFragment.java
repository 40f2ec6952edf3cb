/*
 * Builds the general settings screen from the settings_general layout, showing or hiding sections
 * by PPConfig flags and bundled resources: a three-step text size control, a night mode switch, a
 * mobile downloads switch, a reset button, a slideshow help button and a version line. The
 * controls take their starting state from UserDefaults or the AppDelegate and pass each change
 * back to the AppDelegate. The layout's reset and help buttons are swapped in place for
 * theme-built buttons. The version line is filled from the package info, and a long press on it
 * opens an alert with version details.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.ControlActions;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsGeneralFragment extends BaseFragment
{

	/**
	 * Held in a field because both the setup in init and the textSizeChange callback read it.
	 */
	private PPSegmentedControl _textSize;

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView =  (ViewGroup) inflater.inflate(R.layout.settings_general, container, false);

		PPTheme theme = PPTheme.currentTheme();
        PPConfig config = PPConfig.sharedConfig();

        View textResizeLabel = rootView.findViewById(R.id.text_resize_label);
        // Assigned before the config check so both branches below can use _textSize, including the
        // one that only hides it.
        setTextSize((PPSegmentedControl) rootView.findViewById(R.id.text_resize));
        if (config.enableTextResize()) {
            textResizeLabel.setVisibility(View.VISIBLE);
            _textSize.setVisibility(View.VISIBLE);

            // Order matters: index 0 is small, 1 medium and 2 large, matching the item numbers
            // used by itemForCurrentTextSize and textSizeForItem.
            ArrayList<Integer> items = new ArrayList<Integer>();
            items.add(R.drawable.small);
            items.add(R.drawable.medium);
            items.add(R.drawable.large);
            textSize().setItems(items);

            int normalColor = theme.colorForKey("Settings.SegmentedControl.NormalColor");
            // When the theme has no normal colour, a contrasting text colour is derived from the
            // settings background so unselected segments stay readable.
            if (normalColor == PPTheme.NOT_SET) normalColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor"));

            int selectionColor = theme.colorForKey("Settings.SegmentedControl.SelectionColor");

            textSize().setNormalColor(normalColor);
            textSize().setHighlightedColor(selectionColor);
            textSize().setSelectedColor(selectionColor);

            // Shows the stored font size, so a saved scale of 1.5 starts with the medium segment
            // selected.
            textSize().setSelectedItem(itemForCurrentTextSize());

            // 2: value-changed control event
            textSize().addActionForControlEvents(this, "textSizeChange", ControlActions.VALUE_CHANGED);
        }
        else {
            textResizeLabel.setVisibility(View.GONE);
            _textSize.setVisibility(View.GONE);
        }

		View nightModeLabel = rootView.findViewById(R.id.nightmodeLabel);
		Switch nightModeSwitch = (Switch) rootView.findViewById(R.id.nightmodeSwitch);
		if (config.enableNightMode()) {
            nightModeLabel.setVisibility(View.VISIBLE);
			nightModeSwitch.setVisibility(View.VISIBLE);
            UserDefaults defaults = new UserDefaults();
			// The starting state comes from the stored KGNightMode flag, while each change goes to
			// toggleNightMode on the delegate.
			boolean nightMode = defaults.boolForKey("KGNightMode");
			nightModeSwitch.setChecked(nightMode);
			nightModeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Keeps the switch from being used again while the delegate applies the
					// change, then turns it back on.
					buttonView.setEnabled(false);
					((AppDelegate) Application.delegate()).toggleNightMode(buttonView.isChecked());
					buttonView.setEnabled(true);
				}
			});
		}
		else {
            nightModeLabel.setVisibility(View.GONE);
			nightModeSwitch.setVisibility(View.GONE);
		}

		Switch allowMobileDownloadsSwitch = (Switch) rootView.findViewById(R.id.allowMobileDownloadsSwitch);
		// Shown whatever the config says; its starting state and each change go through the
		// AppDelegate rather than UserDefaults.
		allowMobileDownloadsSwitch.setChecked(((AppDelegate) Application.delegate()).allowMobileAutomaticDownloads());
		allowMobileDownloadsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setEnabled(false);
				((AppDelegate) Application.delegate()).setAllowMobileAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});

		if (config.enableReset()) {
            TextView resetTitle = (TextView) rootView.findViewById(R.id.reset_title);
            TextView resetCopy = (TextView) rootView.findViewById(R.id.reset_copy);

            Button resetButton = (Button) rootView.findViewById(R.id.reset_button);

            // The layout's button is removed and its index remembered, so the themed replacement
            // takes exactly the same slot among its siblings.
            ViewGroup parent = (ViewGroup) resetButton.getParent();
            int resetButtonIndex = parent.indexOfChild(resetButton);
            parent.removeViewAt(resetButtonIndex);

            resetTitle.setVisibility(View.VISIBLE);
            resetCopy.setVisibility(View.VISIBLE);

            // Themed button of 150 by 39 after scaleToDisplaySize, filled with the primary button
            // background colour.
            resetButton = PPTheme.currentTheme().buttonWithName("Settings.ResetButton",
                    new Rect(0,0, PPTheme.currentTheme().scaleToDisplaySize(150), PPTheme.currentTheme().scaleToDisplaySize(39)),
                    PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)PPTheme.currentTheme().scaleToDisplaySize(150),
                    (int)PPTheme.currentTheme().scaleToDisplaySize(39));
            // The top margin of 20 is passed in raw pixels, unlike the width and height, which are
            // scaled.
            params.setMargins(0, 20, 0, 0);
            // Reusing the layout id keeps lookups by R.id.reset_button finding the new button.
            resetButton.setId(R.id.reset_button);
            resetButton.setLayoutParams(params);
            resetButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_reset", "Clear all app data"));

            resetButton.setVisibility(View.VISIBLE);

            parent.addView(resetButton, resetButtonIndex);

            resetTitle.setText(PPStringUtils.getLocalizedCharSequence("pugpig_title_reset", "Clear all app data"));
            resetCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_reset", "You can reset your app which will clear all your content and settings. You will need to re-download content."));
            resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only opens a confirmation dialog; nothing is cleared until the user
					// confirms.
					resetButtonPressed();
				}
			});
		}
		else {
            // With reset disabled, the layout's own views are hidden rather than replaced.
            rootView.findViewById(R.id.reset_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.reset_copy).setVisibility(View.GONE);
            rootView.findViewById(R.id.reset_button).setVisibility(View.GONE);
		}

        // The help button appears only when the slideshow_images array has at least one entry, and
        // it launches SlideshowActivity.
        TypedArray images = getResources().obtainTypedArray(R.array.slideshow_images);
        if (images != null) {
            if (images.length() > 0) {
                Button moreHelp = (Button)rootView.findViewById(R.id.more_help);

                ViewGroup parent = (ViewGroup)moreHelp.getParent();
                int moreHelpIndex = parent.indexOfChild(moreHelp);
                // Swapped in place like the reset button, but the new button does not take over
                // the layout id.
                parent.removeViewAt(moreHelpIndex);

                moreHelp = PPTheme.currentTheme().buttonWithName("Settings.SlideshowButton",
                        new Rect(0,0, PPTheme.currentTheme().scaleToDisplaySize(130), PPTheme.currentTheme().scaleToDisplaySize(39)),
                        PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)PPTheme.currentTheme().scaleToDisplaySize(130),
                        (int)PPTheme.currentTheme().scaleToDisplaySize(39));
                params.setMargins(0, 20, 0, 0);
                moreHelp.setLayoutParams(params);
                moreHelp.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_more_help", "More Help"));

                moreHelp.setVisibility(View.VISIBLE);
                moreHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Application.context(), SlideshowActivity.class);
                        startActivity(intent);
                    }
                });

                parent.addView(moreHelp, moreHelpIndex);
            }

            // Released once the length has been checked, because nothing else reads the array.
            images.recycle();
        }

        TextView feedbackCopy = (TextView) rootView.findViewById(R.id.feedback_copy);
        CharSequence feedbackText = PPStringUtils.getLocalizedCharSequence("pugpig_copy_feedback", "");
        feedbackCopy.setText(feedbackText);

        String versionName = "___versionName___";
        // appVersionName stays null if the package lookup fails, and the long-press handler then
        // leaves out the App line, while versionName keeps its initial text so the label still
        // shows something.
        String appVersionName = null;
        try {
            PackageInfo pInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            appVersionName = pInfo.versionName;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Helper.Log("Could not get version info: %s", e.getMessage());
        }

        // With versionName 3.1 the label reads Version 3.1 followed by a second line, Powered by
        // Pugpig v plus PPConfig.versionString(); when that is hidden, the trailing %s is empty.
        String poweredByString = PPConfig.sharedConfig().hidePoweredByPugpig() ? "" : "\nPowered by Pugpig" + " v" + PPConfig.versionString();
        String versionText = PPStringUtils.machineFormat("Version %s %s", versionName, poweredByString);

        TextView versionView = (TextView) rootView.findViewById(R.id.version);
        versionView.setText(versionText);
        versionView.setAlpha(0.6f);

        // Copied to a final local so the anonymous long-click listener can capture it.
        final String appVersionString = appVersionName;
        versionView.setLongClickable(true);
        versionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Short hex code from the second-to-last part of the app version name
                String appGitHash = null;
                try {
                    if (appVersionString != null) {
                        String[] versionParts = appVersionString.split("\\.");
                        if (versionParts.length > 2) {
                            appGitHash = "000" + Integer.toHexString(Integer.parseInt(versionParts[versionParts.length-2]));
                            appGitHash = appGitHash.substring(appGitHash.length() - 3);
                        }
                    }
                } catch (Exception e) {
                    appGitHash = null;
                }

                String braceInfo = null;
                // The App line is added only when the package version is known.
                braceInfo = appVersionString != null ? PPStringUtils.machineFormat("\nApp %s" + " (%s)", appVersionString, appGitHash) : null;

                AlertView av = new AlertView("Version Information", PPStringUtils.machineFormat("Pugpig Products" + " %s (%s)\n" + "Pugpig" + " %s (%s)%s",
                        "1.6.0", "a0d9e43",
                        "2.7", "a3c0414",
                        braceInfo),
                        null,
                        PPStringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null);
                av.show();
                // Returning true consumes the long press so it is not also handled as a click.
                return true;
            }
        });


        return rootView;
	}

	/**
	 * Called by name through the VALUE_CHANGED action bound in init, so renaming the method breaks
	 * that binding unless the "textSizeChange" string changes with it.
	 */
	private void textSizeChange() {
        // Converts the segment to a scale (item 2 gives 2.0) and passes it to textResize on the
        // delegate.
        float size = textSizeForItem(textSize().selectedItem());
		((AppDelegate) Application.delegate()).textResize(size);
	}

    private int itemForCurrentTextSize() {
        UserDefaults defaults = new UserDefaults();
        // A stored 0 is treated as the default scale of 1.0.
        float currentSize = defaults.floatForKey("fontSize");
        if (currentSize == 0) currentSize = 1.0f;

        // Inverse of textSizeForItem: 1.5 gives (0.5 × 2) = 1. Values between steps truncate, so
        // 1.25 gives 0, and results are clamped to 0..2, so 3.0 gives 2.
        int item = (int) ((currentSize - 1.0f) * 2.0f);
        if (item < 0) item = 0;
        else if (item > 2) item = 2;

        return item;
    }

    /**
     * Maps segment 0, 1 and 2 to font scales 1.0, 1.5 and 2.0.
     */
    private float textSizeForItem(int item) {
        return ((float)item) * 0.5f + 1.0f;
    }

	private void resetButtonPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_title", "Are you sure?"))
            .setMessage(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_message", ""))
            .setNegativeButton(PPStringUtils.getLocalizedCharSequence("pugpig_button_cancel", "Cancel"), new DialogInterface.OnClickListener() {
                // Cancel does nothing beyond the dialog's usual dismissal.
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setPositiveButton(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_confirm", "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The delegate's reset method is invoked by name after a delay of 0.1, not
                    // directly inside the click callback.
                    PPDispatchUtils.performNewSelectorAfterDelay(Application.delegate(), "reset", null, 0.1f);
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
	}

    private PPSegmentedControl textSize() {
        return _textSize;
    }

    private void setTextSize(PPSegmentedControl t) {
        _textSize = t;
    }

}
