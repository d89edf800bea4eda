/*
 * Checks that the settings screen's two switches write the same preference keys that Settings
 * reads, and that both are on by default.
 */
package com.obvatia.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Test
	public void switchesChangeSplitScreenAndHeadTracking()
	{
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(Settings.shouldSplitScreen(activity));
		assertTrue(Settings.getPreferences(activity).getBoolean("track_head", true));

		((TwoStatePreference)activity.findPreference("split_screen")).setChecked(false);
		((TwoStatePreference)activity.findPreference("track_head")).setChecked(false);
		assertFalse(Settings.shouldSplitScreen(activity));
		assertFalse(Settings.getPreferences(activity).getBoolean("track_head", true));
	}
}
