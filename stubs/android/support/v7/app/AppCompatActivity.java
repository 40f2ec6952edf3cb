// Stand-in for the support library's android.support.v7.app.AppCompatActivity: the support
// FragmentActivity, which is all of it that the code uses.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Nothing of AppCompatActivity's own, such as setSupportActionBar.
 */
public class AppCompatActivity extends FragmentActivity {
}
