package com.altero.pugpig.net.pushnotification;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.rippll.geowavesdk.Geowave;

/**
 * Asks for the location permission that Geowave needs and starts its location services once it is
 * granted. It has no view of its own and closes when the user has answered.
 */
public class KGGeowavePermissionsActivity extends Activity {
    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission is asked for as soon as the activity is created; the activity only waits
        // for the answer.
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as a refusal.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Geowave.startUsingLocationServices();
        }
        // The activity closes whatever the answer, refusal included.
        finish();
    }
}
