/*
 * Reads app facts through BaseApplication's context, the installed version and the manifest
 * channel, and keeps the count of free scenes used in the private preferences file "data"; all but
 * convertToDouble need BaseApplication.onCreate to have run first.
 */
package net.velrinix.scenemapfree.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import net.velrinix.scenemapfree.BaseApplication;

public class CommonUtils {

    public static String getVersion() {
        Context context = BaseApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // If the package lookup fails, the version falls back to 1.1.
            return "1.1";
        }
    }

    // 渠道名（AndroidManifest的meta-data）
    public static String getChannelName() {
        Context context = BaseApplication.getContext();
        try {
            // If the manifest has no meta-data at all, metaData is null and the catch returns an
            // empty string; a bundle without the key gives null.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 已使用的免费场景次数
    public static int getFreeCount() {
        return getData().getInt("free_count", 0);
    }

    public static void addFreeCount() {
        // Reads then writes, so a count of 2 becomes 3; apply saves in the background.
        getData().edit().putInt("free_count", getFreeCount() + 1).apply();
    }

    private static SharedPreferences getData() {
        return BaseApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /**
     * Any parse failure, null included, gives defaultValue: "north" with 0 gives 0.0.
     */
    public static double convertToDouble(String number, double defaultValue) {
        try {
            return Double.parseDouble(number);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
