/*
 * Robolectric tests of the settings screen. Each test reaches the screen through the main screen's
 * settings icon, changes radio choices or presses buttons, and then checks three things: what was
 * saved, what a reopened screen shows, and how the main screen or the device agent reacts. Saved
 * choices are read back either from the preferences Device exposes or by starting the main screen
 * again.
 */
package ru.quaralix.sdklauncher390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaralix.sdklauncher390.Device.app;
import static ru.quaralix.sdklauncher390.Device.click;
import static ru.quaralix.sdklauncher390.Device.install;
import static ru.quaralix.sdklauncher390.Device.nextStartedPackage;
import static ru.quaralix.sdklauncher390.Device.settings;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import ru.quaralix.sdklauncher390.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /// opens the settings screen the way the main screen's settings icon does
    private static SettingsActivity openSettings() throws Exception {
        click(LauncherStart.start(), R.id.imgSettings);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Building from the captured intent gives the screen the same extras the main screen sent.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static int checked(SettingsActivity screen, int groupId) {
        return ((RadioGroup) screen.findViewById(groupId)).getCheckedRadioButtonId();
    }

    @Test
    public void savedStartupModeIsShownAgainAndDrivesAutostart() throws Exception {
        SettingsActivity screen = openSettings();
        // With nothing saved, manual choice is checked. Choosing KKT auto and saving must finish
        // the screen and store index 0, and a reopened screen must show that choice checked.
        assertEquals(R.id.rbManualChoose, checked(screen, R.id.rgStartupMode));
        click(screen, R.id.rbKKTAuto);
        click(screen, R.id.btnSaveSettings);
        assertTrue(screen.isFinishing());
        assertEquals(0, settings().getInt("startup_state_idx", -1));
        assertEquals(R.id.rbKKTAuto, checked(openSettings(), R.id.rgStartupMode));

        install("ru.quaralix.cachboxtouchneva");
        LauncherStart.start();
        // Index 0 with cachboxtouchneva installed starts that app once three seconds of looper
        // time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("ru.quaralix.cachboxtouchneva", nextStartedPackage());
    }

    @Test
    public void savedAdditionalAppIsShownAgainAndDrivesTheFourthButton() throws Exception {
        // The model is set before the screen opens. Under this model the additional-apps group
        // offers three choices, with rbTeamViewer checked by default.
        ShadowBuild.setModel("P1000");
        SettingsActivity screen = openSettings();
        RadioGroup apps = screen.findViewById(R.id.rgAdditionalApps);
        assertEquals(3, apps.getChildCount());
        assertEquals(R.id.rbTeamViewer, apps.getCheckedRadioButtonId());
        // Selecting the second choice must show its package name before saving.
        RadioButton posDroid = (RadioButton) apps.getChildAt(1);
        assertEquals("PosDroid", posDroid.getText().toString());
        posDroid.performClick();
        TextView packageName = screen.findViewById(R.id.tvAdditionalPackageName);
        assertEquals("ru.inpas.basefinancialapp", packageName.getText().toString());
        click(screen, R.id.btnSaveSettings);

        apps = openSettings().findViewById(R.id.rgAdditionalApps);
        // The reopened screen must check the second child again, so the ids of that child and the
        // checked button are compared.
        assertEquals(apps.getChildAt(1).getId(), apps.getCheckedRadioButtonId());

        install("ru.quaralix.cachboxtouch");
        install("ru.inpas.basefinancialapp");
        // With the saved package installed, the fourth button starts it in place of the default.
        click(LauncherStart.start(), R.id.btnStartAnother1);
        assertEquals("ru.inpas.basefinancialapp", nextStartedPackage());
    }

    @Test
    public void checkOtaDisablesItselfAndAsksTheAgent() throws Exception {
        SettingsActivity screen = openSettings();
        click(screen, R.id.btnCheckOta);
        // The button is disabled as soon as it is pressed, and the agent package receives a
        // service start with the UPGRADE_FIRMWARE operation.
        assertFalse(screen.findViewById(R.id.btnCheckOta).isEnabled());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("org.wso2.iot.agent", service.getPackage());
        assertEquals("UPGRADE_FIRMWARE", service.getStringExtra("operation"));
    }

    @Test
    public void androidSettingsButtonOpensAndroidsSettings() throws Exception {
        SettingsActivity screen = openSettings();
        click(screen, R.id.btnStartSettings);
        // The settings button starts an implicit intent, so it is matched by action rather than by
        // package.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }
}
