/*
 * Asks the package manager for the launch intent of the app's own package, loads the activity
 * class named in its component, and runs it through Robolectric's full setup.
 */
package ru.quaralix.sdklauncher390;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/// The host's part, as a device's home does: starts the app's launcher activity and prints the main screen's labels.
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    public static Activity start() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.quaralix.sdklauncher390");
        // The class comes from the manifest's launcher entry rather than being named here, so
        // tests always exercise whichever activity the manifest declares.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        for (int id : new int[] {R.id.btnStartFr, R.id.btnStartHandy, R.id.btnStartRmk, R.id.btnStartAnother1}) {
            System.out.println(((Button) activity.findViewById(id)).getText());
        }
    }
}
