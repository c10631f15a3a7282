/*
 * Builds the label-to-package list of extra apps the launcher may offer: two entries for every
 * device, and a third only when the lowercased device model contains "p1000" but neither "mercury"
 * nor "neva".
 */
package ru.quaralix.sdklauncher390;

import android.os.Build;
import android.util.ArrayMap;

public class DevModelDependencyHelper {
    private static String getDevModel() {
        return Build.MODEL.toLowerCase();
    }
    public static ArrayMap<String, String> getAvailableAppsList() {
        ArrayMap<String, String> returnList = new ArrayMap<>();
        returnList.put("TeamViewer", "com.teamviewer.quicksupport.market");
        returnList.put("Магазин приложений", "org.fdroid.fdroid");
        String devModel = getDevModel();
        if (!devModel.contains("mercury")) {
            if (!devModel.contains("neva")) {
                if (devModel.contains("p1000")) {
                    returnList.put("PosDroid", "ru.inpas.basefinancialapp");
                }
            }
        }

        return returnList;

    }
}
