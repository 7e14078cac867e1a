/*
 * Reports device and app details as strings: the app version name, network operator name, default
 * time zone ID and a key joined from device identifiers. All but getTimeZone read the activity
 * from ActivityUtility, and missing values mostly fall back to empty strings.
 */
package com.renralia.vcode;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.TimeZone;

public class VCoDePlugin {

    private VCoDePlugin(){}
    
    public static String getAppliVersion() {
        Activity activity = ActivityUtility.getCurrentActivity();
        String version = "";
        if (activity == null) {
            return version;
        }
        
        PackageManager pm = activity.getPackageManager();
        
        try {
            // Returns "" when there is no live activity or the package lookup fails.
            version = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
    
    /**
     * get Network Carrier info. 
     * @return
     */
    public static String getNetworkCarrier() {
        Activity activity = ActivityUtility.getCurrentActivity();
        String carrier = null;
        
        try {
            // A null activity or a failing service call throws inside the try and leaves carrier
            // null, which becomes "" below.
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
            carrier = telephonyManager.getNetworkOperatorName();
        } catch(Exception e) {
            
        }
        
        if (carrier == null) {
            carrier = "";
        }
        
        return carrier;
    }
    
    public static String getTimeZone() {
        // The ID of the device's default time zone, e.g. "Asia/Tokyo".
        return TimeZone.getDefault().getID();
    }
    
    /**
     * get terminal key built from the device identifiers.
     * @return
     */
    public static String getTerminalKey() {
        Activity activity = ActivityUtility.getCurrentActivity();
        if (activity == null) {
            return "";
        }
        
        String subscriberId = null;
        String deviceId = null;
        String serialNo = null;
        
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
            // Any exception here, such as a missing phone permission, leaves both ids null; they
            // become "" below.
            subscriberId = telephonyManager.getSubscriberId();
            deviceId = telephonyManager.getDeviceId();
        } catch(Exception e) {
        }
        
        serialNo = Build.SERIAL;
        String androidId = getAndroidID();
        
        if (subscriberId == null) {
            subscriberId = "";
        }
        if (deviceId == null) {
            deviceId = "";
        }
        if (serialNo == null) {
            serialNo = "";
        }
        
        // Parts are joined with "_" even when empty, e.g. with no subscriber or device id, serial
        // "ABC" and android ID "xyz" the key is "__ABC_xyz".
        String terminalKey = subscriberId;
        terminalKey += "_" + deviceId;
        terminalKey += "_" + serialNo;
        terminalKey += "_" + androidId;
        
        return terminalKey;
    }
    
    public static String getAndroidID() {
        Activity activity = ActivityUtility.getCurrentActivity();
        // A null ANDROID_ID becomes "".
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }
}
