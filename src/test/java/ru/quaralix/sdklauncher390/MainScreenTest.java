/*
 * Robolectric tests that drive the main screens through their buttons and lifecycle and read the
 * results from the shadow application's records of started activities and services. Packages and
 * saved settings are arranged through Device before each screen is started. Looper time is
 * advanced by hand so that delayed autostarts run without real waiting. The @Before step clears
 * static state that survives between tests in one run.
 */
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
            // setAccessible lets the reflective write reach the field whatever its access, and
            // setBoolean with a null target works only because the field is static.
            Field registered = main.getDeclaredField("receiverRegistered");
            registered.setAccessible(true);
            registered.setBoolean(null, false);
        }
        // Observers added by earlier tests' activities would otherwise still receive messages sent
        // through the shared ObservableObject.
        ObservableObject.getInstance().deleteObservers();
    }

    private static String label(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static void waitSeconds(int seconds) {
        // Moves the main looper's clock forward and runs every delayed message that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void opensWithTheLabelsOfTheInstalledApps() throws Exception {
        Activity main = LauncherStart.start();
        // With nothing installed, the RMK button shows its placeholder label.
        assertEquals("Не установлено", label(main, R.id.btnStartRmk));

        install("ru.android.litebox");
        install("ru.quaralix.androidutmctrlneva570");
        // A fresh activity is started because the first one was built before the installs and
        // keeps its earlier labels.
        main = LauncherStart.start();
        assertEquals("LiteBox", label(main, R.id.btnStartRmk));
        assertEquals("УТМ", label(main, R.id.btnStartHandy));
    }

    @Test
    public void frButtonLaunchesTheFirstInstalledFrAppElseTheTester() throws Exception {
        install("ru.quaralix.fnandroidtest");
        Activity main = LauncherStart.start();
        // With only the tester installed, the FR button starts the tester. After cashboxtouch390
        // is added, the same screen starts that package instead, so the target is chosen at each
        // click and not at start.
        click(main, R.id.btnStartFr);
        assertEquals("ru.quaralix.fnandroidtest", nextStartedPackage());

        install("ru.quaralix.cashboxtouch390");
        click(main, R.id.btnStartFr);
        assertEquals("ru.quaralix.cashboxtouch390", nextStartedPackage());
    }

    @Test
    public void handyButtonLaunchesTheTerminalApp() throws Exception {
        install("org.ru.ahandynew");
        Activity main = LauncherStart.start();
        click(main, R.id.btnStartHandy);
        assertEquals("org.ru.ahandynew", nextStartedPackage());
    }

    @Test
    public void rmkButtonLaunchesTheRmkApp() throws Exception {
        install("com.lifepay.ui");
        Activity main = LauncherStart.start();
        click(main, R.id.btnStartRmk);
        assertEquals("com.lifepay.ui", nextStartedPackage());
    }

    @Test
    public void fdroidStandsInForTheMissingRmkAndFrApps() throws Exception {
        install("org.fdroid.fdroid");
        Activity main = LauncherStart.start();
        click(main, R.id.btnStartRmk);
        assertEquals("org.fdroid.fdroid", nextStartedPackage());
        // With no RMK or FR app present, that one package answers both the RMK button and the
        // fourth button.
        click(main, R.id.btnStartAnother1);
        assertEquals("org.fdroid.fdroid", nextStartedPackage());

        // Installing the FR tester after the screen has started leaves the fourth button's target
        // unchanged.
        install("ru.quaralix.fnandroidtest");
        click(main, R.id.btnStartAnother1);
        assertEquals("org.fdroid.fdroid", nextStartedPackage());
    }

    @Test
    public void additionalButtonLaunchesTeamViewerWhenNothingIsSaved() throws Exception {
        install("ru.quaralix.cachboxtouch");
        install("com.teamviewer.quicksupport.market");
        // With no additional app saved in settings, the fourth button falls back to the default
        // package asserted below.
        click(LauncherStart.start(), R.id.btnStartAnother1);
        assertEquals("com.teamviewer.quicksupport.market", nextStartedPackage());
    }

    @Test
    public void settingsIconOpensTheSettingsScreen() throws Exception {
        Activity main = LauncherStart.start();
        click(main, R.id.imgSettings);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void autostartsTheSavedModesApp() throws Exception {
        install("ru.quaralix.cachboxrmk390");
        // Saved index 2, with cachboxrmk390 installed, must lead to that app being started after a
        // delay.
        settings().edit().putInt("startup_state_idx", 2).commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("ru.quaralix.sdklauncher390");
        // The controller is kept so the activity's lifecycle can be driven again later in the
        // test.
        ActivityController<ru.quaralix.sdklauncher3.activities.MainActivity> main =
                Robolectric.buildActivity(ru.quaralix.sdklauncher3.activities.MainActivity.class, launch).setup();
        waitSeconds(3);
        assertEquals("ru.quaralix.cachboxrmk390", nextStartedPackage());
        // The null shows that the delayed start ran exactly once.
        assertNull(nextStartedPackage());

        main.pause().stop();
        // Clearing first ensures that the next start seen comes from the restart, which must
        // schedule the autostart again.
        shadowOf(app()).clearNextStartedActivities();
        main.restart().start().resume();
        waitSeconds(2);
        assertEquals("ru.quaralix.cachboxrmk390", nextStartedPackage());
    }

    @Test
    public void noAutostartInManualModeWithNothingSavedOrAfterAManualLaunch() throws Exception {
        install("ru.quaralix.cachboxtouch");
        LauncherStart.start();
        waitSeconds(3);
        // With no index saved, nothing is started after the delay.
        assertNull(nextStartedPackage());

        settings().edit().putInt("startup_state_idx", 3).commit();
        LauncherStart.start();
        waitSeconds(3);
        assertNull(nextStartedPackage());

        settings().edit().putInt("startup_state_idx", 0).commit();
        // Index 0 would autostart, but opening settings before the delay prevents it. The settings
        // start is consumed first so that the null check sees only later starts.
        click(LauncherStart.start(), R.id.imgSettings);
        shadowOf(app()).getNextStartedActivity();
        waitSeconds(3);
        assertNull(nextStartedPackage());
    }

    @Test
    public void osUpdateOkAsksTheAgentToInstallOnceAfterTheScreenIsRecreated() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("ru.quaralix.sdklauncher390");
        // recreate destroys and rebuilds the activity, and the final null check shows that the
        // install request is still sent only once.
        Robolectric.buildActivity(ru.quaralix.sdklauncher3.activities.MainActivity.class, launch).setup().recreate();
        app().sendBroadcast(new Intent("org.wso2.iot.system.service.MESSAGE_PROCESSED")
                .putExtra(SystemServiceResponseReceiver.EXTRA_MESSAGE, "OS UPDATE: OK"));
        // Idling delivers the broadcast and runs anything it posts on the main thread before the
        // service start is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("org.wso2.iot.agent", service.getPackage());
        assertEquals("wso-ota-do-install", service.getStringExtra("operation"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void olderMainScreenOpensLaunchesAndAutostartsOnce() {
        install("ru.quaralix.cashboxtouch390");
        settings().edit().putInt("startup_state_idx", 0).commit();
        install("ru.android.mtskassa");
        // The older sdklauncher390 MainActivity is built without a launch intent and is checked
        // for its label, its click launch and its autostart on this screen.
        Activity main = Robolectric.buildActivity(ru.quaralix.sdklauncher390.activities.MainActivity.class).setup().get();
        assertEquals("МТС касса", label(main, R.id.btnStartRmk));
        click(main, R.id.btnStartFr);
        assertEquals("ru.quaralix.cashboxtouch390", nextStartedPackage());
        waitSeconds(3);
        // The click's start has already been consumed, so this second start of the same app comes
        // from the index 0 autostart after three seconds; the null then rules out a third.
        assertEquals("ru.quaralix.cashboxtouch390", nextStartedPackage());
        assertNull(nextStartedPackage());
    }
}
