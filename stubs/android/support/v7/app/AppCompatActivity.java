// Stand-in for the Android support library's AppCompatActivity (com.android.support:appcompat-v7),
// which no registry reachable here serves. The launcher only calls android.app.Activity's members.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty, unlike the library class, which adds getSupportActionBar and requires an AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
