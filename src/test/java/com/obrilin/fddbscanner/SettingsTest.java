/*
 * Checks PrefsActivity's screen. It must hold exactly the nine keys in this order and start with
 * Theme_Sherlock. Unchecking use_animations must produce no next Intent. Setting theme to LIGHT
 * stores the value and leads to a new PrefsActivity that uses Theme_Sherlock_Light.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;

public class SettingsTest extends AppTestBase {
	@Test
	public void listsPreferencesAndRestartsOnTheme() {
		String[] keys = {"username", "password", "theme", "scan_behavior", "after_add_item", "sort_alphabetically",
				"reload_marked_items", "use_animations", "additional_site_link"};
		PrefsActivity a = start(PrefsActivity.class);
		PreferenceScreen screen = a.getPreferenceScreen();
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], screen.getPreference(i).getKey());
		assertEquals(R.style.Theme_Sherlock, (int) shadowOf(a).callGetThemeResId());

		((CheckBoxPreference) a.findPreference("use_animations")).setChecked(false);
		// A checkbox change must not start anything, unlike the theme change below.
		assertNull(next());
		((ListPreference) a.findPreference("theme")).setValue("LIGHT");
		assertEquals("LIGHT", prefs().getString("theme", null));
		PrefsActivity light = follow(PrefsActivity.class);
		assertEquals(R.style.Theme_Sherlock_Light, (int) shadowOf(light).callGetThemeResId());
	}
}
