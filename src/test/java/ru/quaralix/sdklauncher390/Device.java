/*
 * Test helpers acting on Robolectric's shadows of the running application. install registers a
 * fake package that can be launched, settings opens the preferences file the app reads,
 * nextStartedPackage consumes one recorded activity start, and click presses a view on a live
 * activity.
 */
package ru.quaralix.sdklauncher390;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/// The device's part in the tests: installed apps, saved settings, activities started.
public class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(String packageName) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        // The activity name is built from the package, and getLaunchIntentForPackage finds the app
        // only through the MAIN and LAUNCHER filter added below.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    public static SharedPreferences settings() {
        return app().getSharedPreferences(CommonFunctions.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /// the package of the next activity started, or null when none was
    public static String nextStartedPackage() {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call
        // consumes one start. Explicit intents report their component's package, and implicit ones
        // report the intent's own package.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null
                ? intent.getComponent().getPackageName() : intent.getPackage();
    }

    public static void click(Activity activity, int id) {
        // This throws NullPointerException when the id is not in the activity's current layout.
        activity.findViewById(id).performClick();
    }
}
