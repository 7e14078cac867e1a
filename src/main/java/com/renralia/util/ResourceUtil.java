/*
 * Looks up resources of the running package by name, and stores or reads strings in a private
 * SharedPreferences file and in the manifest's application meta-data. Every helper takes a Context
 * whose package name selects the resources, the preferences file or the application info.
 */
package com.renralia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ResourceUtil {
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_STRING = "string";
    private static final String KEY_DRAWABLE = "drawable";
    private static final String KEY_COLOR = "color";

    /**
     * アプリ名のリソースIDの取得.
     * @param context
     * @return
     */
    public static int getAppNameId(Context context) {
        // getIdentifier returns 0 when the package has no string resource named app_name.
        return context.getResources().getIdentifier(KEY_APP_NAME, KEY_STRING, context.getPackageName());
    }

    /**
     * 文字列の取得.
     * @param context
     * @return
     */
    public static String getAppNameString(Context context) {
        // With an id of 0, Resources.getString throws Resources.NotFoundException, so this needs
        // an app_name string in the package.
        return context.getResources().getString(getAppNameId(context));
    }

    /**
     * アイコンIDの取得.
     * @param context
     * @return
     */
    public static Integer getSmallIconID(Context context, String iconID) {
        // Resolves a drawable by name, e.g. "ic_notify", in the app's package; 0 means not found,
        // boxed as an Integer.
        return context.getResources().getIdentifier(iconID, KEY_DRAWABLE, context.getPackageName());
    }

    /**
     * 色の取得.
     * @param context
     * @return
     */
    public static Integer getColorID(Context context, String colorName) {
        // Same lookup for a color resource; the result is a resource id, not a color value, and 0
        // means not found.
        return context.getResources().getIdentifier(colorName, KEY_COLOR, context.getPackageName());
    }

    /**
     * データ保存.
     * @param key キー値
     * @param value 保存する値.
     */
    public static void savePrefs(Context context, String key, String value) {
        // The file name is the package name plus ".v2.playerprefs"; loadPrefs builds the same
        // name, and the two must match for a saved value to be read back.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sp.edit();

        edit.putString(key, value);
        // commit writes to storage synchronously, and its boolean result is ignored.
        edit.commit();

    }

    /**
     * プレファレンス取得.
     * @param context
     * @param key キー値
     * @return null: キーが存在しない場合.
     */
    public static String loadPrefs(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        return sp.getString(key, null);
    }

    /**
     * metaData(文字列)を取得する
     * @param context
     * @param key
     * @param def
     * @return
     */
    public static String loadMetaData(Context context, String key, String def) {
        // def is returned when the application has no meta-data, the key is missing, or the
        // package lookup fails.
        String value = def;
        try {
            ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appliInfo.metaData != null && appliInfo.metaData.containsKey(key)) {
                value = appliInfo.metaData.getString(key, def);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * metaData(bool)を取得する
     * @param context
     * @param key
     * @param def
     * @return
     */
    public static boolean loadMetaData(Context context, String key, boolean def) {
        boolean value = def;
        try {
            ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appliInfo.metaData != null && appliInfo.metaData.containsKey(key)) {
                // Same fallback rules as the String overload, reading the value with
                // Bundle.getBoolean.
                value = appliInfo.metaData.getBoolean(key, def);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

}
