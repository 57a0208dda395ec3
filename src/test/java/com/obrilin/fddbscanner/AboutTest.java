/*
 * Robolectric test of the about screen. It checks the three tab titles, that each tab's WebView
 * receives the HTML of the matching asset, and the version header. With the LIGHT theme it checks
 * that each page comes back with the light body colours and the same length as the asset.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AboutTest extends AppTestBase {
	static final String[] PAGES = {"allg.html", "changes.html", "faq.html"};

	String asset(String name) throws IOException {
		try (InputStream in = app.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Selects the tab, lets the pager create its fragment, and finds that fragment by the tag
	 * FragmentPagerAdapter gives it ("android:switcher:" + pager id + ":" + index). Returns the
	 * HTML last passed to loadDataWithBaseURL.
	 */
	static String page(AboutActivity a, int index) {
		a.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
		String tag = "android:switcher:" + R.id.pager + ":" + index;
		WebView wv = (WebView) a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.webView);
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsTabsPagesAndVersion() throws IOException {
		AboutActivity a = start(AboutActivity.class);
		ActionBar ab = a.getSupportActionBar();
		String[] tabs = {"Allgemeines", "Änderungen", "FAQ"};
		assertEquals(3, ab.getTabCount());
		for (int i = 0; i < tabs.length; i++)
			assertEquals(tabs[i], ab.getTabAt(i).getText().toString());
		// Walks the tabs in reverse, so each page is read after switching away from another tab,
		// not only the first tab shown at start.
		for (int i = 2; i >= 0; i--)
			assertEquals(PAGES[i], asset(PAGES[i]), page(a, i));
		assertEquals("FDDB Scanner - Version 1.0", text(a, R.id.tvHeader));

		prefs().edit().putString("theme", "LIGHT").commit();
		a = start(AboutActivity.class);
		for (int i = 0; i < PAGES.length; i++) {
			String html = page(a, i);
			assertTrue(asset(PAGES[i]).contains("body { color: white; background-color: black;"));
			assertTrue(PAGES[i], html.contains("body { color: black; background-color: white;"));
			// Equal length shows that only the colour words changed places: "white" and "black"
			// both have five letters.
			assertEquals(asset(PAGES[i]).length(), html.length());
		}
	}
}
