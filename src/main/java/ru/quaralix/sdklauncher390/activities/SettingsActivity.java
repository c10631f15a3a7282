/*
 * Settings screen where the user picks a startup mode and an additional app package, stored
 * through CommonFunctions settings. onCreate binds the views and wires listeners, restores the
 * startup-mode choice, adds one radio button per listed app, then re-selects the saved package.
 * That last step finds buttons by their child position, so the app buttons must be added before it
 * runs. The chosen package is kept as the text of tvAdditionalPackageName_, which each app
 * button's click overwrites. The save handler reads that text and the checked startup button, then
 * closes the screen.
 */
package ru.quaralix.sdklauncher390.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ru.quaralix.sdklauncher390.CommonFunctions;
import ru.quaralix.sdklauncher390.DevModelDependencyHelper;
import ru.quaralix.sdklauncher390.R;

public class SettingsActivity extends AppCompatActivity {

    private RadioGroup rgStartupMode_;
    private RadioGroup rgAdditionalApps_;
    private CommonFunctions commonFunctions_;
    private Button btnCheckOta_;
    private Button btnStartSettings_;
    /**
     * Holds this activity so the anonymous listeners and the button-building code can use it as
     * their Context.
     */
    private SettingsActivity m_instance_;
    /**
     * Holds the package that will be saved, so what it shows is what btSaveSettingsOnClick stores.
     */
    private TextView tvAdditionalPackageName_;
    private RadioButton rbTeamViewer_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        rgStartupMode_ = findViewById(R.id.rgStartupMode);
        rgAdditionalApps_ = findViewById(R.id.rgAdditionalApps);
        commonFunctions_ = new CommonFunctions(this);
        btnCheckOta_ = findViewById(R.id.btnCheckOta);
        btnStartSettings_ = findViewById(R.id.btnStartSettings);
        tvAdditionalPackageName_ = findViewById(R.id.tvAdditionalPackageName);
        rbTeamViewer_ = findViewById(R.id.rbTeamViewer);

        rbTeamViewer_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvAdditionalPackageName_.setText("com.teamviewer.quicksupport.market");
            }
        });

        m_instance_ = this;

        btnCheckOta_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button is disabled after one tap and nothing in this class enables it again,
                // so the request goes out at most once per creation of the screen.
                btnCheckOta_.setEnabled(false);
                commonFunctions_.callSystemApp("UPGRADE_FIRMWARE", "", "");
            }
        });

        setRunModeRadiobuttons();
        setAdditionalAppRunButton();
        setAdditionalAppRadiobuttons();

        btnStartSettings_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // Opens the system settings screen in a task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_instance_.startActivity(intent);
            }
        });
    }

    private void setAdditionalAppRunButton(){

        if (rgAdditionalApps_.getChildCount() > 1) {
            rgAdditionalApps_.removeViews(2, rgAdditionalApps_.getChildCount()-1);
        }

        // Each key is a button label and each value is the package that button writes into the
        // text view.
        final ArrayMap<String, String> availableApps = DevModelDependencyHelper.getAvailableAppsList();

        // Entry 0 gets no button here; each later entry gets a new radio button appended to the
        // group. For example, a three-entry list adds buttons for entries 1 and 2.
        for(int i=1; i < availableApps.size(); ++i){
            final String currentAppName = availableApps.keyAt(i);
            final String currentAppRunPackage = availableApps.valueAt(i);
            RadioButton newButton = new RadioButton(m_instance_);
            newButton.setText(currentAppName);
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAdditionalPackageName_.setText(currentAppRunPackage);
                }
            });
            rgAdditionalApps_.addView(newButton);
        }

    }

    /**
     * Saves a 0–3 index derived from the checked startup button, next to the raw id. For example,
     * rbRMKAuto is saved as 2, and an id that matches no case is saved as -1.
     */
    private void saveRunModeStateIdx(final int rbId) {
        int stateIdx = -1;
        switch (rbId) {
            case R.id.rbKKTAuto:
                stateIdx = 0;
                break;
            case R.id.rbTerminalAuto:
                stateIdx = 1;
                break;
            case R.id.rbRMKAuto:
                stateIdx = 2;
                break;
            case R.id.rbManualChoose:
                stateIdx = 3;
                break;
        }
        commonFunctions_.saveSetting("startup_state_idx", stateIdx);
    }



    /// restores radiobutton state, defaulting to manual choice when nothing is saved
    private void setRunModeRadiobuttons(){
        int startupRbId = commonFunctions_.readIntSetting("startup_rb_id");
        if(startupRbId == -1){
            rgStartupMode_.check(R.id.rbManualChoose);
            commonFunctions_.saveSetting("startup_rb_id", R.id.rbManualChoose);
        } else {
            rgStartupMode_.check(startupRbId);
        }
    }

    /**
     * Looks for the first entry whose package equals the saved one and returns the id of the group
     * child at that same index, or -1 when no entry matches.
     */
    private int getRBIdByName(final String startupPackageName){
        ArrayMap<String, String> availableApps = DevModelDependencyHelper.getAvailableAppsList();

        int foundIdx = -1;
        for(int i = 0; i < availableApps.size(); ++i){
            if(availableApps.valueAt(i).equals(startupPackageName) == true){
                foundIdx = i;
                break;
            }
        }

        if(foundIdx == -1){
            return -1;
        } else {
            return rgAdditionalApps_.getChildAt(foundIdx).getId();
        }
    }

    private void setAdditionalAppRadiobuttons(){
        String startupPackageName = commonFunctions_.readStringSetting("addapp_package_name");
        // Shows the saved text first, so the package field matches the setting even if no button
        // is then checked.
        tvAdditionalPackageName_.setText(startupPackageName);

        // With nothing saved, TeamViewer becomes the default and is saved right away, so the next
        // start takes the other branch.
        if("".equals(startupPackageName)){
            rgAdditionalApps_.check(R.id.rbTeamViewer);
            commonFunctions_.saveSetting("addapp_package_name", "com.teamviewer.quicksupport.market");
            tvAdditionalPackageName_.setText("com.teamviewer.quicksupport.market");
        } else {
            final int rbId = getRBIdByName(startupPackageName);
            // If rbId is -1, RadioGroup.check clears the selection, and the text view still shows
            // the saved package.
            rgAdditionalApps_.check(rbId);
        }

    }

    public void btSaveSettingsOnClick(View view) {
        // Both the raw id and the derived index come from the same checked button, so the two
        // settings stay in step.
        commonFunctions_.saveSetting("startup_rb_id", rgStartupMode_.getCheckedRadioButtonId());
        commonFunctions_.saveSetting("addapp_package_name", tvAdditionalPackageName_.getText().toString());
        saveRunModeStateIdx(rgStartupMode_.getCheckedRadioButtonId());
        finish();
    }
}
