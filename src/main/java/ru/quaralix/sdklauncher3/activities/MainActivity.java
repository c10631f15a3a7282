/*
 * A full-screen launcher screen that finds which known app is installed in each of three groups
 * (FR, Handy, RMK) by probing launch intents against fixed package lists, labels its buttons to
 * match, and starts the found app when a button is tapped. On each start and resume it reads a
 * startup setting and, after a delay, launches the chosen group's app, unless the user has opened
 * settings, F-Droid or the add-on app in the meantime. It also watches a shared observable for
 * update messages and registers a system-service response receiver once per process.
 */
package ru.quaralix.sdklauncher3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.quaralix.common.wso.SystemServiceResponseReceiver;
import ru.quaralix.sdklauncher390.CommonFunctions;
import ru.quaralix.sdklauncher390.ObservableObject;
import ru.quaralix.sdklauncher390.R;
import ru.quaralix.sdklauncher390.activities.SettingsActivity;

/**
 * Implements Observer so that ObservableObject can push messages into update().
 */
public class MainActivity extends AppCompatActivity implements Observer {

    private Button btnStartFr_;
    private Button btnStartHandy_;
    private Button btnStartRmk_;
    private Button btnStartAnother1_;
    private TextView lbLoading_;

    private CommonFunctions commFunc_;
    /**
     * Set to this activity in onCreate before any listener is attached; click handlers and package
     * lookups reach the package manager through it.
     */
    private MainActivity m_instance = null;
    /**
     * Only the first autostart scheduled by this activity waits 3000 ms; every later one waits
     * 2000 ms.
     */
    private boolean firstStart = true;
    /**
     * Set true when the user opens settings, the add-on app or F-Droid; a queued autostart
     * Runnable checks it and skips its launch; onStart and onResume reset it.
     */
    private boolean manualActivityIsRunning = false;
    /**
     * onStart and onResume both call doAutostartIfNeed, so without this guard one return to the
     * screen would queue two delayed launches.
     */
    private boolean autoStartIsPending = false;
    /**
     * Read from the "startup_state_idx" setting; getRunPackageName maps it, and -1 or 3 turn
     * autostart off.
     */
    private int currentStartMode = 0;
    /**
     * Static so a recreated activity does not register a second receiver in the same process.
     */
    private static boolean receiverRegistered = false;

    //1 - handy
    //0 - fr
    //2 - rmk

    private String packageFdroidName = "org.fdroid.fdroid";
    /**
     * Fallback FR package, used only when no allowedFrPackages entry is launchable; the Another1
     * button treats it the same as having no FR app.
     */
    private String packageTesterName = "ru.quaralix.fnandroidtest";

    private ImageView imgLogoQuaralix;
    private ImageView imgLogoUmka;
    private ImageView imgSettings;

    private String packageRmkName_ = "";
    private String packageHandyName_ = "";
    /**
     * Order matters: getPackageFrName returns the first launchable entry, so earlier entries win
     * when several are installed.
     */
    private static final List<String> allowedFrPackages = Arrays.asList(
            "ru.quaralix.cachboxtouch",
            "ru.quaralix.apsnycashboxtouchmars7",
            "ru.quaralix.apsnycashboxtouchmars5k",
            "ru.quaralix.dnrcashboxtouchmars5k",
            "ru.quaralix.dnrcashboxtouchmars7",
            "ru.quaralix.cashboxtouch570",
            "ru.quaralix.cachboxtouchmhr02f",
            "ru.quaralix.cachboxtouchneva570",
            "ru.quaralix.cachboxtouchmhr03f",
            "ru.quaralix.cashboxtouch390",
            "ru.quaralix.cachboxtouchneva",
            "ru.quaralix.cashboxtouchvolga",
            "ru.quaralix.cashboxtouchtzpro",
            "ru.quaralix.cashboxtouchxac",
            "ru.quaralix.cashboxtouchtalpha",
            "ru.quaralix.cachboxtoucha90paymob",
            "ru.quaralix.cachboxtouchpardus570",
            "ru.quaralix.cashboxtouchmanul390",
            "ru.quaralix.cashboxtouchlmob",
            "ru.limon.bank",
            "ru.quaralix.armeniacashboxtouchmars5k",
            "ru.quaralix.armeniacashboxtouchmars5ka90",
            "ru.quaralix.armeniacashboxtouchmars7",
            "ru.quaralix.cashboxtouchcs10",
            "ru.quaralix.cashboxtouchplatasfcs10",
            "ru.quaralix.cashboxtouchaposa9",
            "ru.quaralix.cashboxtouchpikassa",
            "ru.quaralix.cachboxtouchneva530",
            "ru.quaralix.lnr.cashbox.mars5k"

    );

    /**
     * Picks the label by substring tests on the lowercased package name, and the first matching
     * branch wins; e.g. "ru.quaralix.umasrh390" contains "umasrh" and gets "Транспорт". A
     * non-empty name with no match, such as "ru.tensor.sbis.presto", leaves the layout's own text.
     */
    private void setStartRMKButtonText() {
        String curRMKPkgName = getPackageRmkName().toLowerCase();
        if (curRMKPkgName.contains("litebox")) {
            btnStartRmk_.setText("LiteBox");
        } else if ((curRMKPkgName.contains("umasrh")) ||
                (curRMKPkgName.contains("strans390")) ||
                (curRMKPkgName.contains("stranslbank"))) {
            btnStartRmk_.setText("Транспорт");
        } else if (curRMKPkgName.contains("mtskassa")) {
            btnStartRmk_.setText("МТС касса");
        } else if (curRMKPkgName.contains("lifepay")) {
            btnStartRmk_.setText("LifePay");
        } else if (curRMKPkgName.contains("mypos")) {
            btnStartRmk_.setText("MyPOS");
        } else if (curRMKPkgName.isEmpty()) {
            btnStartRmk_.setText("Не установлено");
        }
    }

    /**
     * Expects arg to be a String or null, since both checks cast it.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg != null) {
            // Only the exact text "OS UPDATE: OK" triggers the install call; other "OS UPDATE:"
            // messages do nothing here.
            if (((String) arg).equals("OS UPDATE: OK")) {
                commFunc_.callSystemApp("wso-ota-do-install", "", "");
            }
        }
        if (arg != null) {
            if (((String) arg).contains("OS UPDATE:")) {

            }
        }
    }

    /**
     * Registers on the application context so the receiver is tied to the process rather than this
     * activity; the static flag prevents duplicate registration.
     */
    public static void registerSystemAppReceiver(Context ctx) {
        if (receiverRegistered == false) {
            IntentFilter intentFilter = new IntentFilter("org.wso2.iot.system.service.MESSAGE_PROCESSED");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            SystemServiceResponseReceiver receiver = new SystemServiceResponseReceiver();
            ctx.getApplicationContext().registerReceiver(receiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_instance = this;
        commFunc_ = new CommonFunctions(m_instance.getApplicationContext());
        // Paired with deleteObserver in onDestroy.
        ObservableObject.getInstance().addObserver(m_instance);
        registerSystemAppReceiver(this);

        // requestWindowFeature has to run before setContentView, which is why the layout is
        // inflated after these two calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        btnStartFr_ = findViewById(R.id.btnStartFr);
        btnStartHandy_ = findViewById(R.id.btnStartHandy);
        btnStartRmk_ = findViewById(R.id.btnStartRmk);
        btnStartAnother1_ = findViewById(R.id.btnStartAnother1);
        lbLoading_ = findViewById(R.id.lbLoad);
        imgLogoUmka = findViewById(R.id.imgLogoUmka);
        imgLogoQuaralix = findViewById(R.id.imgLogoQuaralix);
        imgSettings = findViewById(R.id.imgSettings);

        // Run after the views are bound, because it writes to btnStartRmk_.
        setStartRMKButtonText();

        // getPackageHandyName probes the whole list on each call, twice here; a name matching
        // neither test keeps the layout text.
        if (getPackageHandyName().toLowerCase().contains("androidutmctrl"))
            btnStartHandy_.setText("УТМ");
        else if (getPackageHandyName().toLowerCase().contains(".rkeym"))
            btnStartHandy_.setText("RKeym");

        // The FR package is resolved again on each tap, so an app installed after onCreate is
        // still found; nothing happens if none is installed.
        btnStartFr_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_instance != null) {
                    if (commFunc_.checkPackage(getPackageFrName())) {
                        Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(getPackageFrName());
                        if (mIntent != null) {
                            // NEW_TASK starts the target app in its own task rather than on top of
                            // this launcher.
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntent);
                        }
                    }
                }
            }
        });

        // Resolves the Handy package on each tap and launches it only if it passes the commFunc_
        // check and has a launch intent.
        btnStartHandy_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String handyPackageName = getPackageHandyName();
                if (commFunc_.checkPackage(handyPackageName)) {
                    Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(handyPackageName);
                    if (mIntent != null) {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                    }
                }
            }
        });

        // When no RMK package passes the check, the tap opens F-Droid instead.
        btnStartRmk_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_instance != null) {
                    String curRMKPackName = getPackageRmkName();
                    if (commFunc_.checkPackage(curRMKPackName)) {
                        Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(curRMKPackName);
                        if (mIntent != null) {
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntent);
                        }
                    } else {
                        startFdroid();
                    }
                }
            }
        });

        btnStartAnother1_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_instance != null) {
                    // With no FR app, or only the tester app, the button opens F-Droid; otherwise
                    // it launches the package from the "addapp_package_name" setting, with a
                    // hard-coded default when the setting is empty.
                    if ((getPackageFrName().length() == 0) || (getPackageFrName().equals(packageTesterName))) {
                        startFdroid();
                    } else  {
                        String addPackageName = commFunc_.readStringSetting("addapp_package_name");
                        if (addPackageName.equals(""))
                            addPackageName = "com.teamviewer.quicksupport.market";
                        Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(addPackageName);
                        if (mIntent != null) {
                            // Marked before launching so a queued autostart does not start its app
                            // on top of this one.
                            manualActivityIsRunning = true;
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            m_instance.startActivity(mIntent);
                        }
                    }
                }
            }
        });

        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening settings likewise blocks any queued autostart until onStart or onResume
                // clears the flag.
                manualActivityIsRunning = true;
                Intent intent = new Intent(m_instance, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the first allowedFrPackages entry with a launch intent, then the tester package,
     * else an empty string.
     */
    private String getPackageFrName() {
        String frpkgName = "";
        for (String pkgName : allowedFrPackages) {
            Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (mIntent != null) {
                frpkgName = pkgName;
                break;
            }
        }
        if (frpkgName.length() == 0) {
            Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packageTesterName);
            if (mIntent != null) {
                frpkgName = packageTesterName;
            }
        }
        return frpkgName;
    }

    /**
     * Same first-match scan over a Handy list that is rebuilt on each call; returns an empty
     * string when nothing is launchable.
     */
    private String getPackageHandyName() {
        String handyPackageName = "";
        List<String> allowedHandyPackages = Arrays.asList(
                "ru.quaralix.seonsoft.rkeym",
                "ru.quaralix.androidutmctrlneva570",
                "org.ru.quaralix",
                "ru.quaralix.handy.phone6",
                "org.ru.ahandytelpo",
                "org.ru.ahandynew2db",
                "org.ru.ahandynew");

        for (String pack : allowedHandyPackages) {
            if (checkPackage(pack)) {
                handyPackageName = pack;
                break;
            }
        }
        return handyPackageName;
    }

    /**
     * A package counts as present only if it has a launcher entry, so installed apps without one
     * are treated as missing.
     */
    private boolean checkPackage(String packageName)
    {
        Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packageName);
        return  mIntent != null;
    }

    /**
     * First-match scan in list order; the result also drives the RMK button label.
     */
    private String getPackageRmkName() {
        String rmkPackageName = "";
        List<String> allowedRmkPackages = Arrays.asList(
                "ru.tensor.sbis.presto",
                "ru.tensor.sbis.retail",
                "com.llcfort.fortconnect",
                "com.bifit.cashdesk.mobile.communal.general",
                "com.bifit.cashdesk.mobile.horeca",
                "com.bifit.cashdesk.mobile",
                "com.bifit.cashdesk.mobile.orders",
                "com.bifit.cashdesk.mobile.transport",
                "microinvest.AxisCloud",
                "ru.quaralix.cachboxtouchonly",
                "ru.septagon.android.cashregister",
                "com.lifepay.ui",
                "ru.quaralix.umasrh530",
                "ru.quaralix.umasrh390",
                "ru.quaralix.strans390",
                "ru.quaralix.stranslbank",
                "ru.quaralix.umasrh90paymob",
                "ru.quaralix.umasrh90lbank",
                "ru.quaralix.cachboxrmk570",
                "ru.quaralix.cachboxrmk390",
                "ru.quaralix.cachboxrmkneva",
                "ru.quaralix.cachboxrmkvolga",
                "ru.quaralix.cachboxrmktzpro",
                "ru.quaralix.cachboxrmkxac",
                "ru.quaralix.cachboxrmkalpha",
                "ru.intheflowoflife.myposoid",
                "ru.android.litebox",
                "ru.android.mtskassa",
                "ru.android.alfakassa",
                "com.spectrum.suarm",
                "ru.shtrihm.soft.shtrihcash"
        );

        for (String pack : allowedRmkPackages) {
            if (checkPackage(pack)) {
                rmkPackageName = pack;
                break;
            }
        }
        return rmkPackageName;
    }

    /**
     * Mode 1 gives Handy, 0 gives FR, 2 gives RMK, and any other value falls back to FR; e.g. mode
     * 5 returns getPackageFrName().
     */
    private String getRunPackageName(){
        return (currentStartMode == 1)? getPackageHandyName()
                : (currentStartMode == 0)? getPackageFrName()
                : (currentStartMode == 2)? getPackageRmkName(): getPackageFrName();
    }

    /**
     * Example: mode 2 with an RMK app installed and nothing queued posts a launch after 3000 ms on
     * the first call; the onResume that follows onStart then sees autoStartIsPending and posts
     * nothing.
     */
    protected void doAutostartIfNeed(){
        currentStartMode = commFunc_.readIntSetting("startup_state_idx");
        if ((currentStartMode != -1) && (currentStartMode != 3)){
            final String autoRunPackageName = getRunPackageName();
            if (commFunc_.checkPackage(autoRunPackageName) && !autoStartIsPending) {
                Handler autoStartHandler = new Handler();
                autoStartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the manual check so the next onStart or onResume can
                        // queue a new launch even when this one is skipped.
                        autoStartIsPending = false;
                        if (!manualActivityIsRunning) {
                            // The launch intent is looked up again when the delay ends, so an app
                            // removed meanwhile yields null and is skipped.
                            Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(autoRunPackageName);
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                }, firstStart ? 3000 : 2000);  // the first autostart waits longer
                // Safe to set after posting: new Handler() binds to the calling thread's looper,
                // so the Runnable cannot run before these assignments finish.
                firstStart = false;
                autoStartIsPending = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Coming back to this screen ends any manual session, so the autostart below may launch
        // again.
        manualActivityIsRunning = false;
        doAutostartIfNeed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        manualActivityIsRunning = false;
        doAutostartIfNeed();
        // Logs the device manufacturer and product for diagnostics.
        Log.d("CASHBOXLAUNCH", "manufacturer="+ Build.MANUFACTURER);
        Log.d("CASHBOXLAUNCH", "product="+ Build.PRODUCT);

    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the shared observable so it no longer receives update() calls
        // after destruction.
        ObservableObject.getInstance().deleteObserver(m_instance);
        super.onDestroy();
    }

    private void startFdroid() {
        if (commFunc_.checkPackage(packageFdroidName)) {
            Intent mIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFdroidName);
            // The flag is set even if no launch intent is found, which still blocks a queued
            // autostart.
            manualActivityIsRunning = true;
            if (mIntent != null) {
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            }
        }
    }
}
