/*
 * Picks the Activity that the plugins work with: a saved one if set, otherwise Unity's current
 * activity. It reports none when that activity is null or finishing; the saved activity is a
 * static field shared by every caller.
 */
package com.renralia.vcode;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class ActivityUtility {
    
    private static Activity saveActivity = null;

    public ActivityUtility(){}

    /**
     * メインのActivityを取得する
     * @return
     */
    public static Activity getCurrentActivity() {
        // A saved activity that is finishing yields null; it does not fall back to
        // UnityPlayer.currentActivity.
        Activity activity = saveActivity;

        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }

        if (isDeadActivity(activity)) {
            activity = null;
        }
        return activity;
    }

    /**
     * 保存するActivityを設定する.
     * @param _activity
     */
    public static void setSaveActivity(Activity _activity) {
        // Passing null makes getCurrentActivity use UnityPlayer.currentActivity again.
        saveActivity = _activity;
    }

    /**
     * Activityが存在しないか終了中かどうかを返す
     * @return
     */
    public static boolean isDeadActivity(Activity activity) {
        if (activity == null) {
            return true;
        }

        if (activity.isFinishing()) {
            return true;
        }

        return false;
    }
}
