/*
 * Runs the start screen shown while content is found, downloaded and opened. viewDidLoad themes
 * the screen and calls showSplashThenContinue. That method waits out any reset and tracks the
 * first managed document, then after a delay shows the help slideshow once or goes on to
 * openPicker. retry, refreshDocumentPicker and waitForConnection then choose between refreshing
 * the feed, downloading, waiting for the network or opening the document. observeValueForKeyPath
 * reacts to the tracked document's progress and state. Observers on the document, the notification
 * centre and network reachability are removed on unload, on disappearing or when a document is
 * opened, so their callbacks stop.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

public class StartViewController extends StandardViewController {

  private TextView label;
  private ProgressBar progress;
  private Button refreshButton;

  /**
   * The document whose download progress and state this screen observes; openDocument sets it back
   * to null.
   */
  private Document latestDocument;
  /**
   * Guards the reachability observer so repeated waitForConnection calls register it only once.
   */
  private boolean observingNetworkAvailability = false;
  /**
   * Set when state 5 is first seen, so that the first state-5 change starts garbage collection and
   * a later state-5 change opens the document instead of collecting again.
   */
  private boolean documentGarbageCollecting = false;
  
  /**
   * When set, openPicker hands this link to the app delegate instead of picking an endpoint or
   * retrying.
   */
  Uri deepLink;
  
  private AppDelegate appDelegate;
  
  public StartViewController() {
    super(R.layout.startview);
    // Registers the single-file document type as the controller is built, before any view work
    // runs.
    SingleFileDocumentType.register();
  }

  @Override
  public void init() {
    super.init();
    PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
  }
  
  @Override
  public void viewDidLoad() {
    super.viewDidLoad();
    
    PPTheme theme = PPTheme.currentTheme();
    int backgroundColour = theme.colorForKey("Splash.BackgroundColor");
    // Falls back to the picker background colour; if neither key is set, the layout is painted
    // white below.
    if (backgroundColour == PPTheme.NOT_SET) backgroundColour = theme.colorForKey("Picker.BackgroundColor");
    int progressColour = theme.colorForKey("Splash.ProgressBarColor");

    RelativeLayout splashScreenLayout = (RelativeLayout)findViewById(R.id.splashScreenLayout);
    splashScreenLayout.setBackgroundColor(backgroundColour == PPTheme.NOT_SET ? Color.WHITE : backgroundColour);

    // Replace the layout's label with a themed one in the same position
    label = (TextView)findViewById(R.id.loadingMessage);
    // Keeping the old layout params and child index preserves the RelativeLayout positioning rules
    // for the themed label.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)label.getLayoutParams();
    ViewGroup parent = (ViewGroup)label.getParent();
    int labelIndex = parent.indexOfChild(label); 
    parent.removeView(label);
    
    label = theme.labelWithName("Splash.ProgressMessage", 14, backgroundColour);
    label.setMaxLines(5);
    label.setGravity(Gravity.CENTER);
    label.setText(loadingLabelText());
    // Reusing the layout id lets later findViewById lookups for the loading message find this new
    // label.
    label.setId(com.altero.pugpig.products.lib.R.id.loadingMessage);
    label.setLayoutParams(layoutParams);
    
    parent.addView(label, labelIndex);

    progress = (ProgressBar)findViewById(R.id.loadingProgress);
    progress.setBackgroundColor(backgroundColour);
    progress.getProgressDrawable().setColorFilter(progressColour, PorterDuff.Mode.SRC_ATOP);

    refreshButton = (Button)findViewById(R.id.loadingRetry);
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        retry();
      }
    });
    
    // Starts the startup sequence only after every view field above is assigned, since the
    // sequence writes to label, progress and refreshButton.
    showSplashThenContinue();
  }

  @Override
  public void viewDidUnload() {
    // Cancels delayed selector calls aimed at this controller so none of them run against unloaded
    // views.
    Dispatch.cancelPreviousPerformRequest(this);

    stopObservingNetwork();
    removeObservers();
    super.viewDidUnload();
  }

  @Override
  public void viewWillAppear() {
    super.viewWillAppear();
    
    KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
  }

  private AppDelegate appDelegate() {
    if (appDelegate == null) appDelegate = (AppDelegate)Application.delegate();
    return appDelegate;
  }
  
  /**
   * Resets the screen to a bare label. While the app delegate is resetting, it shows the clearing
   * text and polls itself once a second. Otherwise it tracks the latest document only when there
   * is no document picker, then schedules showHelpSlideShow after a delay of 2.
   */
  private void showSplashThenContinue() {
    label.setText("");
    label.setVisibility(View.VISIBLE);
    progress.setVisibility(View.GONE);
    refreshButton.setVisibility(View.GONE);
    
    if (appDelegate().isResetting()) {
      label = (TextView)findViewById(R.id.loadingMessage);
      label.setText(clearingLabelText());
    }
    
    if (!appDelegate().isResetting()) {
    if (!appDelegate().hasDocumentPicker) {
      setLatestDocument();
    }
      PPDispatchUtils.performNewSelectorAfterDelay(this, "showHelpSlideShow", null, 2);
    } else {
      // Check again until the reset has finished
      PPDispatchUtils.performNewSelectorAfterDelay(this, "showSplashThenContinue", null, 1);
    }
  }
  
  /**
   * Precedence is a pending deep link first, then endpoint selection when none is active,
   * otherwise a normal retry.
   */
  private void openPicker() {
    if (deepLink != null) {
      appDelegate().handleDeepLink(deepLink);
    } else if (appDelegate().activeEndpoint() == null) {
      appDelegate().pickEndpoint();
    } else {
      retry();
    }
  }

  @Override
  public void viewWillDisappear() {
    super.viewWillDisappear();
    stopObservingNetwork();
    KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
  }
  
  /**
   * Clears the currently read document, then acts on the first document. If it has a data source
   * and is in state 5, it is opened after a delay. If the network is up and the views exist, it
   * shows the downloading text and starts authorising and downloading. In any other case,
   * including no document at all, it waits for a connection.
   */
  public void refreshDocumentPicker() {
    DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

    setLatestDocument();
    if (latestDocument != null) {
      if ((latestDocument.dataSource() != null) && (latestDocument.state() == 5)) {
        openLatestDocumentDelayed();
      } else if (NetworkReachability.isNetworkReachable() && label != null && progress != null) {
        label.setVisibility(View.VISIBLE);
        label.setText(downloadingLabelText());
        progress.setVisibility(View.VISIBLE);
        latestDocument.authoriseAndDownload();
      } else {
        waitForConnection();
      }
    }
    else {
      waitForConnection();
    }
  }
  
  /**
   * Tracks the first document in the manager. Observers move to it only when that document
   * changes, so repeat calls do not register twice. If the list is empty or null, the previous
   * document is kept.
   */
  private void setLatestDocument() {
    if (DocumentManager.sharedManager().documents() != null &&
        DocumentManager.sharedManager().documents().size() > 0) {
      Document doc = DocumentManager.sharedManager().documents().get(0); 
      if (latestDocument != doc) {
        removeObservers();
        latestDocument = DocumentManager.sharedManager().documents().get(0); 
        addObservers();
      }
    }
  }

  /**
   * Before the view is loaded the label is null, so the method reschedules itself. It registers
   * the network observer in either case, so networkChange later calls retry.
   */
  private void waitForConnection() {
    if (label == null) {
      PPDispatchUtils.performNewSelectorAfterDelay(this, "waitForConnection", null, 2);
    } else if (!NetworkReachability.isNetworkReachable()) {
      label.setVisibility(View.VISIBLE);
      label.setText(offlineLabelText());
    }
    startObservingNetwork();
  }
  
  /**
   * With a picker, it asks the delegate to return to it at once, but still goes on. When online,
   * it refreshes only if the delegate is not already loading, so repeated taps do not start a
   * second refresh. When offline, it opens the tracked document only in state 5 or 1 and otherwise
   * waits for a connection.
   */
  private void retry() {
    if (appDelegate().hasDocumentPicker) {
      Dispatch.<String>performSelectorAfterDelay(appDelegate(), "returnToDocumentPicker", null, 0);
    }
    
    if (NetworkReachability.isNetworkReachable()) {
      label.setVisibility(appDelegate().hasDocumentPicker ? View.GONE : View.VISIBLE);
      label.setText(loadingLabelText());
      if (!appDelegate().isLoading()) {
        refreshButton.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        appDelegate().refreshDocuments();
      }
    } else if (latestDocument == null ||
               (latestDocument.state() != 5 &&
                latestDocument.state() != 1)) {
      waitForConnection();
    } else {
      openLatestDocumentDelayed();
    }
  }

  private void openLatestDocumentDelayed() {
    // Selectors are called by name, so renaming openLatestDocument would break this delayed call.
    PPDispatchUtils.performNewSelectorAfterDelay(this, "openLatestDocument", null, 1);
  }
  
  private void openLatestDocument() {
    if (latestDocument != null &&
       (latestDocument.state() == 5 ||
        latestDocument.state() == 1)) {
      openDocument(latestDocument);
    } else {
      retry();
    }
  }

  /**
   * Observers are removed before the field is cleared, because removeObservers needs
   * latestDocument to unregister from it.
   */
  private void openDocument(Document doc) {
    removeObservers();
    latestDocument = null;
    appDelegate().openDocument(doc);
  }

  public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
    if (object instanceof Document && latestDocument != null) {
      if (keyPath.equals("downloadProgress")) {
        progress.setVisibility(View.VISIBLE);
        float progressValue = latestDocument.downloadProgress();
        // Clamps progress into 0 to 1 before scaling, e.g. 0.42 gives 42, 1.3 gives 100 and -0.2
        // gives 0.
        progress.setProgress((int)(100 * Math.min(Math.max(0, progressValue), 1)));
      }
      else if (keyPath.equals("state")) {
        if (latestDocument.state() == 4) {
          progress.setVisibility(View.INVISIBLE);
          label.setVisibility(View.VISIBLE);
          label.setText(unpackingLabelText());
        }
        else if (latestDocument.state() == 5 && !documentGarbageCollecting) {
          GarbageCollector.sharedGarbageCollector().gc(latestDocument);
          documentGarbageCollecting = true;
        }
        else if (latestDocument.state() == 5 ||
                 latestDocument.state() == 0) {
          documentGarbageCollecting = false;
          if (latestDocument.state() == 5) {
            openLatestDocumentDelayed();
          } else {
            label.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            if (!NetworkReachability.isNetworkReachable()) {
              retry();  // Will call waitForConnection, which won't try to download if not connected
            } else {
              refreshButton.setVisibility(View.VISIBLE);
            }
          }
        }
      }
    }
    else {
      PPLog.Log("SVC: observeValueForKeyPath %s", keyPath);
    }
  }

  private void addObservers() {
    if (latestDocument != null) {
      latestDocument.addObserver(this, "downloadProgress", 0, null);
      latestDocument.addObserver(this, "state", 0, null);
    }
    // The data-source-ready notification calls dataSourceIsAvailable by name, which opens the
    // tracked document after a delay.
    NotificationCenter.addObserver(this, "dataSourceIsAvailable", "KGIssueDataSourceReadyNotification", null);
  }

  private void removeObservers() {
    if (latestDocument != null) {
      latestDocument.removeObserver(this, "downloadProgress");
      latestDocument.removeObserver(this, "state");
    }
    NotificationCenter.removeObserver(this, "KGIssueDataSourceReadyNotification", null);
  }
  
  @SuppressWarnings("unused")
  void dataSourceIsAvailable(Notification notification) {
    openLatestDocumentDelayed();
  }

  /**
   * Each label text is looked up by localisation key, and the English string is the fallback.
   */
  private CharSequence loadingLabelText() {
    return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_checking_feed", "Checking for new content…");
  }
  
  private CharSequence offlineLabelText() {
    return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_offline", "This app requires a network connection for the first run. Please connect your device to the internet.");
  }
  
  private CharSequence downloadingLabelText() {
    return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_downloading", "Downloading new content…");
  }
  
  private CharSequence unpackingLabelText() {
    return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_unpacking", "Unpacking…");
  }
  
  private CharSequence clearingLabelText() {
    return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_clearing", "Clearing content, please do not close the app…");
  }

  @Override
  public void onBackPressed() {
    // Pending delayed calls are cancelled before finishing so none fire after the activity closes.
    Dispatch.cancelPreviousPerformRequest(this);
    finish();
  }
  
  /**
   * Called by name from the reachability observer registered in startObservingNetwork.
   */
  @SuppressWarnings("unused")
  private void networkChange() {
    retry();
  }

  private void startObservingNetwork() {
    // Without an application context nothing is registered and the flag stays false, so a later
    // call can try again.
    if (!observingNetworkAvailability && Application.context() != null) {
      NetworkReachability.addObserver(this, "networkChange");
      observingNetworkAvailability = true;
    }
  }

  private void stopObservingNetwork() {
    if (observingNetworkAvailability) {
      NetworkReachability.removeObserver(this);
      observingNetworkAvailability = false;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
  }

  protected void showHelpSlideShow() {

    boolean shouldShowHelpSlideshow = false;

    SharedPreferences prefs = this.getSharedPreferences("config", Context.MODE_PRIVATE);

    boolean firstTime = prefs.getBoolean("is_first_time", true);

    if (firstTime) {
      // The first-time flag is cleared before the images are checked, so the slideshow is offered
      // at most once, even when the image array is empty.
      prefs.edit().putBoolean("is_first_time", false).apply();

      TypedArray array = getResources().obtainTypedArray(R.array.slideshow_images);
      if (array != null) {
        if (array.length() > 0 ) shouldShowHelpSlideshow = true;
        array.recycle();
      }
    }

    if (shouldShowHelpSlideshow) {
      // Request code for the help slideshow
      Intent helpIntent = new Intent(getContext(), SlideshowActivity.class);
      startActivityForResult(helpIntent, 45329);

    } else {
      openPicker();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result for the slideshow request goes on to openPicker, whatever the result code.
    switch (requestCode) {
      case (45329):
        openPicker();
        break;

      default:
        // Nothing
    }
  }
}
