/*
 * Checks VCoDePlugin's static device queries against Robolectric's shadows, using
 * UnityPlayer.currentActivity as the context, and checks ActivityUtility's choice between a saved
 * activity and Unity's.
 */
package com.renralia.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class VCoDePluginTest {
    private Activity activity;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // A saved activity would be used ahead of UnityPlayer's, so it is cleared for each test.
        ActivityUtility.setSaveActivity(null);
        telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Every test sees ANDROID_ID aid.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
    }

    @Test
    public void appliVersionIsTheManifestVersionName() {
        // 1.0.0 is the test manifest's versionName.
        assertEquals("1.0.0", VCoDePlugin.getAppliVersion());
    }

    @Test
    public void networkCarrierIsTheOperatorName() {
        telephony.setNetworkOperatorName("Renralia Mobile");
        assertEquals("Renralia Mobile", VCoDePlugin.getNetworkCarrier());
    }

    @Test
    public void timeZoneIsTheDefaultId() {
        // The default zone is JVM-wide, so it is put back in finally whatever the assertion does.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("Asia/Tokyo", VCoDePlugin.getTimeZone());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void terminalKeyJoinsSubscriberDeviceSerialAndAndroidId() {
        telephony.setSubscriberId("sub");
        telephony.setDeviceId("dev");
        // Parts are joined with _ in this order; Build.SERIAL is whatever Robolectric reports.
        assertEquals("sub_dev_" + Build.SERIAL + "_aid", VCoDePlugin.getTerminalKey());
    }

    @Test
    public void androidIdComesFromSecureSettings() {
        assertEquals("aid", VCoDePlugin.getAndroidID());
    }

    @Test
    public void withoutActivityTheyAnswerEmpty() {
        UnityPlayer.currentActivity = null;
        // When there is no activity, these return empty strings, not null.
        assertEquals("", VCoDePlugin.getAppliVersion());
        assertEquals("", VCoDePlugin.getNetworkCarrier());
        assertEquals("", VCoDePlugin.getTerminalKey());
    }

    @Test
    public void savedActivityComesBeforeUnitysAndIsNullWhenFinishing() {
        Activity saved = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtility.setSaveActivity(saved);
        // The saved activity wins even though UnityPlayer.currentActivity is set too.
        assertSame(saved, ActivityUtility.getCurrentActivity());
        assertFalse(ActivityUtility.isDeadActivity(saved));

        saved.finish();
        // Once the saved activity is finishing, null comes back instead of a fall back to
        // UnityPlayer's activity, which is still set.
        assertNull(ActivityUtility.getCurrentActivity());
        // null counts as dead.
        assertTrue(ActivityUtility.isDeadActivity(null));
    }
}
