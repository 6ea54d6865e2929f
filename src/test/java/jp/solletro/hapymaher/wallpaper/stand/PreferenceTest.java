/*
 * Opens the settings activity and checks that every key in WallpaperHost.pref_keys is on it, that
 * summaries show the chosen entries, that the main mode turns the pattern setting on or off, and
 * that clicking the info item starts a view intent.
 */
package jp.solletro.hapymaher.wallpaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
	@Test
	public void j7_settings_show_their_entries_the_mode_gates_the_pattern_and_info_opens_the_page() {
		Preference activity = Robolectric.buildActivity(Preference.class).setup().get();
		for (String key : WallpaperHost.pref_keys) {
			assertEquals(key, activity.findPreference(key).getKey());
		}
		ListPreference mode = (ListPreference)activity.findPreference("pref_global_main_mode");
		android.preference.Preference pattern = activity.findPreference("pref_standing_pattern");
		assertEquals("Standing", mode.getSummary());
		assertEquals("Red", activity.findPreference("pref_background_color").getSummary());
		assertEquals("Pattern A", pattern.getSummary());
		assertTrue(pattern.isEnabled());

		// Calls the mode's own listener as a user's choice would; it returns true to accept, and
		// the summary and the pattern's enabled state follow the new value, "1" turning the
		// pattern off and "0" turning it back on.
		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "1"));
		assertEquals("Chibi", mode.getSummary());
		assertFalse(pattern.isEnabled());
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "0");
		assertTrue(pattern.isEnabled());

		PreferenceScreen screen = activity.getPreferenceScreen();
		// Clicking by adapter position goes through PreferenceScreen.onItemClick, the same path a
		// tap on the list takes.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == activity.findPreference("pref_info_text")) {
				screen.onItemClick(activity.getListView(), null, i, 0);
			}
		}
		// Robolectric records the intent instead of starting anything, so the action and data can
		// be read back.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.wallpaper-vendor.example/", intent.getDataString());
	}
}
