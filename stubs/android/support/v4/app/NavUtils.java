// Stand-in for the support library's android.support.v4.app.NavUtils: up navigation, handed on to
// the framework's Activity.navigateUpTo.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public final class NavUtils {
    private NavUtils() {
    }

    public static void navigateUpTo(Activity sourceActivity, Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sourceActivity.navigateUpTo(upIntent);
    }
}
