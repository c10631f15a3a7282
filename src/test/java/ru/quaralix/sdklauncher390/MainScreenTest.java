package ru.quaralix.sdklauncher390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaralix.sdklauncher390.Device.app;
import static ru.quaralix.sdklauncher390.Device.click;
import static ru.quaralix.sdklauncher390.Device.install;
import static ru.quaralix.sdklauncher390.Device.nextStartedPackage;
import static ru.quaralix.sdklauncher390.Device.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.quaralix.common.wso.SystemServiceResponseReceiver;
import ru.quaralix.sdklauncher390.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void forgetEarlierTests() throws Exception {
        // static state that Robolectric keeps between the tests of one run
        for (Class<?> main : new Class<?>[] {ru.quaralix.sdklauncher3.activities.MainActivity.class,
                ru.quaralix.sdklauncher390.activities.MainActivity.class}) {
            Field registered = main.getDeclaredField("receiverRegistered");
            registered.setAccessible(true);
            registered.setBoolean(null, false);
        }
        ObservableObject.getInstance().deleteObservers();
    }

    private static String label(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void opensWithTheLabelsOfTheInstalledApps() throws Exception {
        Activity main = LauncherStart.start();
        assertEquals("Не установлено", label(main, R.id.btnStartRmk));

        install("ru.android.litebox");
        install("ru.quaralix.androidutmctrlneva570");
        main = LauncherStart.start();
        assertEquals("LiteBox", label(main, R.id.btnStartRmk));
        assertEquals("УТМ", label(main, R.id.btnStartHandy));
    }
}
