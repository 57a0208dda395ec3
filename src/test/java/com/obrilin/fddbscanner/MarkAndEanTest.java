/*
 * Tests the product screen's "Merken" and "EAN hinzufügen" menu actions. open reaches
 * AddItemActivity as a user would, through a text search and a tap on the first hit. It keeps the
 * screen under an ActivityController so the test can pause and resume it around the scanner
 * result. Outcomes are read from the fixture's marked items and EAN lists, the favorites update
 * flag and the toasts.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obrilin.fddbscanner.tools.DBHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MarkAndEanTest extends AppTestBase {
	/** Opens the product as the user does: search, tap the first hit. */
	ActivityController<AddItemActivity> open(String query) {
		loginWithProfile();
		Intent search = new Intent(app, SearchActivity.class).putExtra("SEARCH_TYPE", "text").putExtra("SEARCH_CONTENT", query);
		click(SearchTest.results(start(SearchActivity.class, search)), 0);
		Intent i = next();
		assertEquals(AddItemActivity.class.getName(), i.getComponent().getClassName());
		// setup runs create, start and resume; the controller is returned so addEan can drive
		// pause and resume.
		ActivityController<AddItemActivity> c = Robolectric.buildActivity(AddItemActivity.class, i).setup();
		idle();
		MainScreenTest.addScanner(c.get());
		return c;
	}

	/** Picks "EAN hinzufügen" and hands the scan back as Android does: result, then resume. */
	static void addEan(ActivityController<AddItemActivity> c, String code) {
		AddItemActivity a = c.get();
		menu(a, "EAN hinzufügen");
		assertEquals("Jetzt die EAN scannen, die hochgeladen werden soll", toast());
		// The scanner result arrives while the screen is paused and before it resumes; the checks
		// after resume show the upload follows that order.
		c.pause();
		MainScreenTest.handBack(a, code);
		c.resume();
		idle();
	}

	@Test
	public void marksAndAddsEan() {
		ActivityController<AddItemActivity> c = open("Früchte");
		menu(c.get(), "Merken");
		assertEquals(Arrays.asList(10003), api.markedItems());
		// Marking flags the favorites cache for an update.
		assertEquals("yes", flag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE));
		assertEquals("Produkt erfolgreich gemerkt", toast());

		addEan(c, "4001234000077");
		assertEquals(Arrays.asList("4001234000039", "4001234000046", "4001234000077"), api.eans(10003));
		assertEquals("EAN erfolgreich hochgeladen (muss noch von Administrator akzeptiert werden)", toast());
		int toasts = ShadowToast.shownToastCount();
		// A second pause and resume must not upload or toast again, so a scan result is handled
		// only once.
		c.pause().resume();
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void rejectedScansAndServerErrors() {
		ActivityController<AddItemActivity> c = open("Laugenbrezel");
		addEan(c, "abc");
		assertEquals("Gescannter Code ist keine Zahl!", toast());
		assertTrue(api.eans(10005).isEmpty());

		// With a wrong password both server actions fail with FORBIDDEN, shown in the toast, and
		// the update flag stays unset.
		prefs().edit().putString("password", "falsch").commit();
		addEan(c, "4001234000077");
		assertEquals("Konnte EAN nicht hochladen: FORBIDDEN", toast());
		menu(c.get(), "Merken");
		assertEquals("Konnte Produkt nicht merken: FORBIDDEN", toast());
		assertTrue(api.markedItems().isEmpty());
		assertTrue(api.eans(10005).isEmpty());
		assertFalse("yes".equals(flag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE)));
	}
}
