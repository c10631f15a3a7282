/*
 * Full-screen home screen that finds which known point-of-sale and helper apps are installed, then
 * launches them from four buttons, from a settings icon, or automatically after a delay. Each
 * button looks its package up again on click through getPackageFrName, getPackageHandyName or
 * getPackageRmkName. The RMK and fourth buttons fall back to the store app. Autostart reads the
 * saved start mode from CommonFunctions on every onStart and onResume and queues one delayed
 * launch at a time; the launch is skipped if the user opened something by hand in the meantime.
 * The screen also observes ObservableObject for update messages and registers a process-wide
 * receiver for system-service replies.
 */
package ru.quaralix.sdklauncher390.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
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

public class MainActivity extends AppCompatActivity implements Observer {
    private CommonFunctions commFunc_;

    /**
     * Holds this activity, set in onCreate; the click listeners and the delayed runnable reach the
     * activity through it.
     */
    private MainActivity m_instance = null;
    private Button btnStartFr_, btnStartHandy_, btnStartRmk_, btnStartAnother1_;
    private ImageView imgLogoUmka, imgLogoQuaralix, imgSettings;
    private TextView lbLoading_;
    /**
     * Picks the autostart delay: 3000 ms for the first scheduling in this activity instance, 2000
     * ms for every later one.
     */
    private boolean firstStart = true;
    /**
     * Set when the user starts an app or the settings screen by hand, and cleared in onStart and
     * onResume; while it is true, a queued autostart does nothing.
     */
    private boolean manualActivityIsRunning = false;
    /**
     * Stops a second delayed launch from being queued while one is pending, because onStart and
     * onResume both call doAutostartIfNeed one after the other.
     */
    private boolean autoStartIsPending = false;
    /**
     * Static, so the receiver is registered once per process rather than once per activity
     * instance.
     */
    private static boolean receiverRegistered = false;
    /**
     * Start mode read from settings: 1 picks the Handy package, 2 the RMK package, and 0 or any
     * other value the FR package; -1 and 3 turn autostart off.
     */
    private int currentStartMode = 0;
    private String packageFdroidName = "org.fdroid.fdroid";
    private String packageTesterName = "ru.quaralix.fnandroidtest";
    /**
     * Caches written by getPackageRmkName and getPackageHandyName; when no candidate is installed,
     * those methods return whatever the cache held before, which starts out empty.
     */
    private String packageRmkName_ = "";
    private String packageHandyName_ = "";

    /**
     * Candidate FR packages in priority order; getPackageFrName picks the first one that has a
     * launch intent.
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
            "ru.quaralix.cashboxtouchpikassa"
    );

    /**
     * Relabels the RMK button from a substring of the detected package name, checked in this
     * order; a name that matches none of them, such as one containing only "cashregister", keeps
     * the layout's text.
     */
    private void setStartRMKButtonText() {
        String packageRMKName = getPackageRmkName().toLowerCase();
        if (packageRMKName.contains("litebox"))
            btnStartRmk_.setText("LiteBox");
        else if (packageRMKName.contains("umasrh") || packageRMKName.contains("strans390") || packageRMKName.contains("stranslbank"))
            btnStartRmk_.setText("Транспорт");
        else if (packageRMKName.contains("mtskassa"))
            btnStartRmk_.setText("МТС касса");
        else if (packageRMKName.contains("lifepay"))
            btnStartRmk_.setText("LifePay");
        else if (packageRMKName.contains("mypos"))
            btnStartRmk_.setText("MyPOS");

    }

    /**
     * Called by ObservableObject. Only the exact message "OS UPDATE: OK" asks the system service
     * to install the update; any other text, including other "OS UPDATE:" messages, has no effect.
     */
    @Override
    public void update(Observable observable, Object data) {
        if ((data != null) && (((String) data).equals("OS UPDATE: OK"))) {
            commFunc_.callSystemApp("wso-ota-do-install", "", "");
        }

        if ((data != null) && (((String) data).contains("OS UPDATE:"))) {
        }
    }

    public static void registerSystemAppReceiver(Context context) {
        if (!receiverRegistered) {
            IntentFilter filter_messagereceiver = new IntentFilter("org.wso2.iot.system.service.MESSAGE_PROCESSED");
            filter_messagereceiver.addCategory(Intent.CATEGORY_DEFAULT);
            SystemServiceResponseReceiver messageReceiver = new SystemServiceResponseReceiver();
            // Registering on the application context keeps the receiver alive after this activity
            // is destroyed.
            context.getApplicationContext().registerReceiver(messageReceiver, filter_messagereceiver);
            receiverRegistered = true;
        }

    }
    /**
     * Sets up the settings helper, the observer and the receiver before inflating the layout. It
     * then binds the views, relabels buttons from the installed packages and attaches click
     * handlers; autostart is left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_instance = this;
        commFunc_ = new CommonFunctions(m_instance.getApplicationContext());
        ObservableObject.getInstance().addObserver(m_instance);
        registerSystemAppReceiver(this);



        // Window features have to be requested before setContentView, so this call must stay ahead
        // of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        btnStartFr_ = findViewById(R.id.btnStartFr);
        btnStartHandy_ = findViewById(R.id.btnStartHandy);
        btnStartRmk_ = findViewById(R.id.btnStartRmk);
        btnStartAnother1_ = findViewById(R.id.btnStartAnother1);
        lbLoading_ = findViewById(R.id.lbLoad);
        imgLogoUmka = findViewById(R.id.imgLogoUmka);
        imgLogoQuaralix = findViewById(R.id.imgLogoQuaralix);
        imgSettings = findViewById(R.id.imgSettings);
        // Button texts reflect the packages installed when the activity is created; apps installed
        // later change the labels only once the activity is recreated.
        setStartRMKButtonText();
        if(getPackageHandyName().toLowerCase().contains("androidutmctrl"))
            btnStartHandy_.setText("УТМ");
        btnStartFr_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (m_instance != null) {
                    // If checkPackage finds no activity in the FR package, the click does nothing.
                    if (commFunc_.checkPackage(getPackageFrName()))  {
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(getPackageFrName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }

            }
        });

        btnStartHandy_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String packageHandyName = getPackageHandyName();
                if (commFunc_.checkPackage(packageHandyName))  {
                    Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageHandyName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            }
        });
        btnStartRmk_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (m_instance != null) {
                    String packageRMKName = getPackageRmkName();
                    // When the RMK package has no activity, the click opens the store app instead.
                    if (commFunc_.checkPackage(packageRMKName))  {
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageRMKName);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    else
                        startFdroid();

                }

            }
        });
        btnStartAnother1_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (m_instance != null) {
                    // With no FR package, or only the tester package, this button opens the store
                    // app. Otherwise it launches the package saved under addapp_package_name, or
                    // the support app package when that setting is empty.
                    if ((getPackageFrName().length() == 0) || (getPackageFrName().equals(packageTesterName)))
                    {
                        startFdroid();
                    } else {

                        String additionalPackageName = commFunc_.readStringSetting("addapp_package_name");
                        if (additionalPackageName.equals(""))
                            additionalPackageName = "com.teamviewer.quicksupport.market"; // Default value: support service
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(additionalPackageName);
                        if (intent != null) {
                            // Marks the launch as manual, so a queued autostart will not start
                            // another app on top of this one.
                            manualActivityIsRunning = true;
                            // setFlags replaces any flags the launch intent carried, leaving only
                            // NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            m_instance.startActivity(intent);
                        }
                    }
                }
            }
        });
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                manualActivityIsRunning = true;
                Intent intent = new Intent(m_instance, SettingsActivity.class);
                startActivity(intent);
            }
        });

    }
    /**
     * Returns the first allowed FR package that has a launch intent, else the tester package if it
     * has one, else an empty string.
     */
    private String getPackageFrName() {
        String packageFrName_ = "";
        Intent intent;
        for (String packageName : allowedFrPackages) {
            intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                packageFrName_ = packageName;
                break;
            }
        }
        if(packageFrName_.length() == 0) {
            intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageTesterName);
            if(intent!=null)
            {
                packageFrName_ = packageTesterName;
            }
        }
        return  packageFrName_;
    }
    /**
     * Tries five Handy packages in order and keeps the first that has a launch intent; if none has
     * one, packageHandyName_ keeps its previous value.
     */
    private String getPackageHandyName() {
        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.androidutmctrlneva570");
        if (intent != null)
            packageHandyName_ = "ru.quaralix.androidutmctrlneva570";
        else {
            intent = m_instance.getPackageManager().getLaunchIntentForPackage("org.ru.quaralix");
            if (intent != null)
                packageHandyName_ = "org.ru.quaralix";
            else {
                intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.handy.phone6");
                if (intent !=null)
                    packageHandyName_ = "ru.quaralix.handy.phone6";
                else {
                    intent = m_instance.getPackageManager().getLaunchIntentForPackage("org.ru.ahandytelpo");
                    if (intent != null)
                        packageHandyName_ = "org.ru.ahandytelpo";
                    else {
                        intent = m_instance.getPackageManager().getLaunchIntentForPackage("org.ru.ahandynew");
                        if (intent != null)
                            packageHandyName_ = "org.ru.ahandynew";
                    }
                }
            }
        }

        return  packageHandyName_;
    }
    /**
     * Checks every candidate, and each hit overwrites the one before, so the last installed
     * package in this list wins. For example, with both the first and the final package installed,
     * the final one is returned. With none installed, the previous cached value is returned.
     */
    private String getPackageRmkName() {
        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchonly");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxtouchonly";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.septagon.android.cashregister");
        if (intent != null)
            packageRmkName_ = "ru.septagon.android.cashregister";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.lifepay.ui");
        if (intent != null)
            packageRmkName_ = "com.lifepay.ui";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.umasrh390");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.umasrh390";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.strans390");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.strans390";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.stranslbank");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.stranslbank";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.umasrh90paymob");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.umasrh90paymob";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.umasrh90lbank");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.umasrh90lbank";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmk570");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmk570";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmk390");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmk390";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkneva");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmkneva";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkvolga");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmkvolga";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmktzpro");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmktzpro";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkxac");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmkxac";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkalpha");
        if (intent != null)
            packageRmkName_ = "ru.quaralix.cachboxrmkalpha";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.intheflowoflife.myposoid");
        if (intent != null)
            packageRmkName_ = "ru.intheflowoflife.myposoid";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.android.litebox");
        if (intent != null)
            packageRmkName_ = "ru.android.litebox";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("ru.android.mtskassa");
        if (intent != null)
            packageRmkName_ = "ru.android.mtskassa";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.spectrum.suarm");
        if (intent != null)
            packageRmkName_ = "com.spectrum.suarm";
        intent = m_instance.getPackageManager().getLaunchIntentForPackage("com.bifit.cashdesk.mobile");
        if (intent != null)
            packageRmkName_ = "com.bifit.cashdesk.mobile";
        return  packageRmkName_;
    }
    /**
     * Example: mode 2 gives the RMK package, while mode 5 falls through to the FR package.
     */
    private String getRunPackageName() {
        return currentStartMode == 1 ? getPackageHandyName() : currentStartMode == 0 ? getPackageFrName() : currentStartMode == 2 ? getPackageRmkName() : getPackageFrName();
    }
    /**
     * Reads the mode again on each call, so a change made in settings takes effect on return to
     * this screen.
     */
    protected void doAutostartIfNeed() {
        currentStartMode = commFunc_.readIntSetting("startup_state_idx");
        String autoRunPackageName;
        // -1 means the setting was never saved, and 3 turns autostart off.
        if ((currentStartMode != -1) && (currentStartMode != 3)) {
            autoRunPackageName = getRunPackageName();
            // The package is chosen now but launched later, so the app that starts is the one
            // found when the launch was queued.
            if (commFunc_.checkPackage(autoRunPackageName) && !autoStartIsPending)  {
               Handler handler = new Handler();
               handler.postDelayed(new Runnable() {
                   public void run() {
                     // Clearing the flag first lets the next onStart or onResume queue a launch
                     // again, even if this run launches nothing.
                     autoStartIsPending = false;
                     // Skipped when the user launched something by hand during the delay.
                     if (!manualActivityIsRunning) {
                         Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(autoRunPackageName);
                         if (intent != null) {
                             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             startActivity(intent);
                         }
                     }

                   }
               }, firstStart ? 3000:2000);
               // These flags are set after posting, which works because the runnable runs later on
               // this same main thread.
               firstStart = false;
               autoStartIsPending = true;
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Returning to this screen means any app opened by hand has been left, so autostart may
        // fire again.
        manualActivityIsRunning = false;
        doAutostartIfNeed();
    }
    @Override
    protected void onResume() {
        super.onResume();
        manualActivityIsRunning = false;
        doAutostartIfNeed();
    }
    @Override
    protected void onDestroy() {
        // Removes this activity from the shared observable, so update messages no longer reach a
        // destroyed instance.
        ObservableObject.getInstance().deleteObserver(m_instance);
        super.onDestroy();
    }
    /**
     * Opens the store app if it is installed, and marks the launch as manual even when no launch
     * intent is returned.
     */
    private void startFdroid() {
        if (commFunc_.checkPackage(packageFdroidName)) {
            Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFdroidName);
            manualActivityIsRunning = true;
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
