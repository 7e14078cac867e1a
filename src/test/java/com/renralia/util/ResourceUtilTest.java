/*
 * Checks ResourceUtil's lookups against the test app's manifest and resources under Robolectric,
 * including what each returns when a name or key is missing.
 */
package com.renralia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appNameIsTheLabelString() {
        assertEquals(activity.getApplicationInfo().labelRes, ResourceUtil.getAppNameId(activity));
        // Renralia is the label string in the test resources.
        assertEquals("Renralia", ResourceUtil.getAppNameString(activity));
    }

    @Test
    public void iconAndColorAreFoundByNameAndMissingOnesAreZero() {
        // app_icon must resolve to the same id that the manifest gives as the application icon.
        assertEquals(activity.getApplicationInfo().icon, (int) ResourceUtil.getSmallIconID(activity, "app_icon"));
        // Compares the resolved color value, not the resource id.
        assertEquals(0xFF2E7D32, activity.getColor(ResourceUtil.getColorID(activity, "icon_color")));
        assertEquals(0, (int) ResourceUtil.getSmallIconID(activity, "no_icon"));
    }

    @Test
    public void prefsAreSavedAndAMissingKeyIsNull() {
        ResourceUtil.savePrefs(activity, "highscore", "4200");
        assertEquals("4200", ResourceUtil.loadPrefs(activity, "highscore"));
        // A key never saved gives null rather than an empty string.
        assertNull(ResourceUtil.loadPrefs(activity, "nothing"));
    }

    @Test
    public void metaDataIsReadAndAbsentOrOtherTypedKeysGiveTheDefault() {
        // Before any meta-data is installed, the default comes back.
        assertEquals("def", ResourceUtil.loadMetaData(activity, "channel", "def"));

        Bundle metaData = new Bundle();
        metaData.putString("channel", "play");
        metaData.putBoolean("debug", true);
        metaData.putInt("level", 3);
        // Puts the bundle into the package info held by Robolectric's package manager, so
        // ResourceUtil's later reads see it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;

        assertEquals("play", ResourceUtil.loadMetaData(activity, "channel", "def"));
        assertTrue(ResourceUtil.loadMetaData(activity, "debug", false));
        // level holds an int, so a String read of it gives the default; likewise channel holds a
        // String, so the boolean read below gives false.
        assertEquals("def", ResourceUtil.loadMetaData(activity, "level", "def"));
        assertFalse(ResourceUtil.loadMetaData(activity, "missing", false));
        assertFalse(ResourceUtil.loadMetaData(activity, "channel", false));
    }
}
