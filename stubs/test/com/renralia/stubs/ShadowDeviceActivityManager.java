/*
 * Only the two dalvik fields are set, equal for every pid; other MemoryInfo fields stay zero.
 */
package com.renralia.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the device's answer to ActivityManager.getProcessMemoryInfo, which Robolectric
 * leaves null: one Debug.MemoryInfo a pid, its dalvik PSS and private dirty being this JVM's used
 * heap in kB. Registered in robolectric.properties for the tests and the example.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runtime runtime = Runtime.getRuntime();
        int usedKb = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = usedKb;
            infos[i].dalvikPrivateDirty = usedKb;
        }
        return infos;
    }
}
