/*
 * Decides when to ask the user for their details, based on the number of app sessions and on a
 * delay. Session counts and the time of a successful capture are kept in UserDefaults, so they
 * last across launches. Each start or foreground entry counts one session until a capture time is
 * recorded. Once the count passes the threshold, the next DocumentViewController that appears
 * schedules captureUserDetails after the timeout. A skip or a failure clears both stored keys, so
 * counting starts again from zero.
 */
package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.UserDefaults;

public class UserCaptureRulesManager extends KGAnalyticsContext implements KGAnalytics
{
    /**
     * The count must exceed this value, so with the default of 4 the fifth counted session is the
     * first to qualify. The "Sessions" parameter overrides it.
     */
    private int                 sessionsBeforeShowingUserCapture = 4;
    private float               timeBeforeShowingUserCapture     = 60.0f;
    /**
     * Set from the moment a capture starts until it succeeds, fails or is skipped; while it is
     * set, startSession counts nothing.
     */
    private boolean             capturingDetails;
    private boolean             mustCaptureDetails               = false;

    /**
     * Both keys are optional. They are read before startSession so that the configured threshold
     * already applies to the launch session.
     */
    public UserCaptureRulesManager initWithParameters(Dictionary aParameters)
    {
        if (aParameters != null)
        {
            if (aParameters.objectForKey("Sessions") != null)
                sessionsBeforeShowingUserCapture = aParameters.integerForKey("Sessions");
            if (aParameters.objectForKey("Timeout") != null)
                timeBeforeShowingUserCapture = aParameters.floatForKey("Timeout");
        }
        startSession();
        return (UserCaptureRulesManager)super.init();
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
        super.trackApplicationWillEnterForeground();
        startSession();
    }

    @Override
    public void trackUserDataCapture()
    {
        super.trackUserDataCapture();
        UserDefaults defaults = new UserDefaults();
        // Stores the capture time in epoch seconds; once this is nonzero, startSession stops
        // counting sessions.
        defaults.setInteger((int) (System.currentTimeMillis() / 1000), "PPUserCaptureTimeCaptured");
        defaults.synchronize();
        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception anError)
    {
        super.trackUserDataCaptureFailedWithError(anError);
        // Clearing both keys restarts the count at 0, so the user must again pass the threshold
        // before being asked.
        resetSessionTracking();
        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        super.trackUserDataCaptureSkipped();
        resetSessionTracking();
        capturingDetails = false;
    }

    @Override
    public void trackViewWillAppear(ViewController aViewController)
    {
        super.trackViewWillAppear(aViewController);

        // Queue up the user capture
        if (mustCaptureDetails && aViewController instanceof DocumentViewController)
        {
            // Cancelling first means a reappearing document view restarts the delay instead of
            // queueing several prompts.
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "captureUserDetails", null);
            Dispatch.performSelectorAfterDelay(this, "captureUserDetails", null, timeBeforeShowingUserCapture);
        }
    }

    private void startSession()
    {
        if (!capturingDetails)
        {
            UserDefaults userDefaults = new UserDefaults();
            // A stored value of 0 means no capture has been recorded, either because none happened
            // or because the keys were reset.
            if (userDefaults.integerForKey("PPUserCaptureTimeCaptured") == 0)
            {
                int sessionCount = userDefaults.integerForKey("PPUserCaptureSessionCount");
                ++sessionCount;
                userDefaults.setInteger(sessionCount, "PPUserCaptureSessionCount");
                // With the default threshold of 4, stored counts 0 to 3 become 1 to 4 and do
                // nothing; a stored 4 becomes 5 and sets the flag.
                if (sessionCount > sessionsBeforeShowingUserCapture)
                    mustCaptureDetails = true;
                userDefaults.synchronize();
            }
        }
    }

    /**
     * Called only through its name string in Dispatch, so a rename must also change those strings.
     * Clearing the flag stops later views from scheduling again, though the next counted session
     * sets it again while no capture time is stored.
     */
    private void captureUserDetails()
    {
        capturingDetails = true;

        AppDelegate appDelegate = (AppDelegate)Application.delegate();
        appDelegate.captureUserDetails();

        mustCaptureDetails = false;
    }

    private void resetSessionTracking()
    {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.remove("PPUserCaptureTimeCaptured");
        userDefaults.remove("PPUserCaptureSessionCount");
        userDefaults.synchronize();
    }
}
