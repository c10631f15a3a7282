/*
 * Wraps a Context to give the launcher three things: package presence checks, int and string
 * settings kept in one private preferences file, and requests sent to an external system-service
 * agent. The constructor opens the preferences once, so every read and write goes to the same
 * store. Reads return -1 or an empty string when a key is absent. callSystemApp builds a service
 * intent, pins it through createExplicitFromImplicitIntent when exactly one service answers, adds
 * the operation extras and starts it as the calling user.
 */
package ru.quaralix.sdklauncher390;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.util.ArrayMap;
import android.util.Log;

import java.util.List;

public class CommonFunctions {
    private Context mInstance_ = null;
    public static final String APP_PREFERENCES = "launcher3_settings";
    private SharedPreferences mSettings;

    public CommonFunctions(Context context){
        mInstance_ = context;
        mSettings = mInstance_.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }
    /**
     * True when the package manager finds at least one activity for an intent restricted to that
     * package, so an installed package without activities counts as absent.
     */
    public boolean checkPackage(String packageName) {
        PackageManager pm = mInstance_.getPackageManager();
        Intent i = new Intent().setPackage(packageName);
        List<ResolveInfo> l = pm.queryIntentActivities(i,
                PackageManager.GET_RESOLVED_FILTER);
        return l != null && l.size() >= 1;
    }
    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * following read already sees the new value.
     */
    public void saveSetting(String ItemName, int val) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(ItemName, val);
        editor.apply();
    }

    public void saveSetting(String ItemName, String val) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(ItemName, val);
        editor.apply();
    }
    /**
     * Gives -1 both for a missing key and for a stored -1; MainActivity relies on -1 meaning the
     * start mode was never set.
     */
    public int readIntSetting(String ItemName) {
        int result = -1;
        if (mSettings.contains(ItemName))
            result = mSettings.getInt(ItemName, -1);
        return result;
    }
    /**
     * Falls back to an empty string when the key is missing or getString throws, for instance when
     * the key holds a value of another type; the exception is only logged.
     */
    public String readStringSetting(String ItemName) {
        String result = "";
        if (mSettings.contains(ItemName)) {
            try {
                result = mSettings.getString(ItemName, "");
            }
            catch (Exception e) {
                Log.d("SDKLAUNCHER3", e.getMessage().toString());
            }
        }
        return result;
    }
    /**
     * Returns null unless exactly one service matches; two matching services give a size of 2 and
     * null. Otherwise it copies the implicit intent, extras included, and pins it to the found
     * package and class.
     */
    public Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
    /**
     * If resolution yields null, the original implicit intent is still sent, restricted to the
     * agent package by setPackage; appUri is added only when it is not null.
     */
    public void callSystemApp(String operation, String info, String AppUri) {
        final String SYSTEM_SERVICE_INTENT_ACTION = "org.wso2.iot.system.service.START_SERVICE";
        String currentBuild = info;
        if (currentBuild.equals("null"))
            currentBuild = "";
        Intent launchApplicationIntent = new Intent(SYSTEM_SERVICE_INTENT_ACTION);
        Intent intent = createExplicitFromImplicitIntent(mInstance_, launchApplicationIntent);
        if (intent != null)
            launchApplicationIntent = intent;
        launchApplicationIntent.putExtra("operation", operation);
        launchApplicationIntent.setPackage("org.wso2.iot.agent");
        if (AppUri != null)
            launchApplicationIntent.putExtra("appUri", AppUri);

        if (mInstance_ != null)
            mInstance_.startServiceAsUser(launchApplicationIntent, Process.myUserHandle());
    }
    public String getAdditionalAppPackageNameByIdx() {
        int currentAppIdx = readIntSetting("addapp_rb_id");
        String returnPackageName = "";
        if (currentAppIdx < 0)
            return returnPackageName;

        return returnPackageName;
    }
    /**
     * Maps each installed application's label to its package name, with the map sized up front to
     * the number of applications returned.
     */
    public ArrayMap<String, String> getAllInstalledPackages() {
        PackageManager pm = mInstance_.getPackageManager();
        List<ApplicationInfo> pInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayMap<String, String> packages = new ArrayMap<>(pInfo.size());
        String appName;
        for (int i = 0; i < pInfo.size(); i++) {
            appName = (String) (pInfo.get(i) != null ? pm.getApplicationLabel(pInfo.get(i)) : "Unknown");
            packages.append(appName, pInfo.get(i).packageName);
        }
        return packages;
    }
}
