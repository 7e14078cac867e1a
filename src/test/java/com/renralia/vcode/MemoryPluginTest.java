/*
 * Exercises MemoryPlugin under Robolectric, where process memory comes from
 * ShadowDeviceActivityManager as this JVM's used heap and the totals come from the host's
 * /proc/meminfo, so these tests need a Linux host.
 */
package com.renralia.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class MemoryPluginTest {
    private final MemoryPlugin plugin = new MemoryPlugin();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears any saved activity so that the one on UnityPlayer is used.
        ActivityUtility.setSaveActivity(null);
    }

    @Test
    public void memoryInfoComparesUseWithTheThresholds() {
        // With (0, 1f, 1f) the threshold equals memTotal and use is under it; with (100, 0f, 0f)
        // it is -100, so any use is over.
        MemoryPlugin.MemoryData under = plugin.getMemoryInfo(0, 1f, 1f);
        assertTrue(under.totalUse > 0);
        assertEquals(plugin.getMemoryTotals().memTotal, under.threshold, 0.01f);
        assertFalse(under.isMemoryOver);
        assertFalse(under.isVmOver);

        MemoryPlugin.MemoryData over = plugin.getMemoryInfo(100, 0f, 0f);
        assertEquals(-100f, over.threshold, 0f);
        assertTrue(over.isMemoryOver);
        assertTrue(over.isVmOver);
    }

    @Test
    public void memoryTotalsParseProcMeminfo() throws Exception {
        String memTotal = "";
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                // Keeps only the digits: a line MemTotal: 16384000 kB gives 16384000, in kB, which
                // /1024 turns into the MB that memTotal holds.
                memTotal = line.replaceAll("\\D", "");
            }
        }
        MemoryPlugin.MemoryTotals totals = plugin.getMemoryTotals();
        assertEquals(Float.parseFloat(memTotal) / 1024, totals.memTotal, 0.01f);
        assertTrue(totals.memFree > 0 && totals.activeTotal > 0 && totals.inActiveTotal > 0);
    }

    @Test
    public void outputMemoryinfoLogsRowsUntilAllocationFailsThenReturns() {
        plugin.outputMemoryinfo(64);
        // Entries are read from Robolectric's ShadowLog, which keeps each Log call by tag.
        List<LogItem> logs = ShadowLog.getLogsForTag("MemoryInfo");
        assertTrue(logs.get(0).msg.startsWith("Header:buffer_size,availMem,"));
        assertTrue(logs.get(1).msg.startsWith("Data:,0,"));
        assertTrue(logs.size() > 3);
        assertEquals(Log.DEBUG, logs.get(logs.size() - 1).type);
    }

    @Test
    public void withoutActivityNothingIsMeasured() {
        // Without an activity, use is 0 and nothing is logged, rather than an exception being
        // thrown.
        UnityPlayer.currentActivity = null;
        assertEquals(0f, plugin.getMemoryInfo(100, 0.5f, 0.7f).totalUse, 0f);
        plugin.outputMemoryinfo(64);
        assertTrue(ShadowLog.getLogsForTag("MemoryInfo").isEmpty());
    }
}
