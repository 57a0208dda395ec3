/*
 * Tests the saved-list screens and the manager's bulk add. SelectListActivity loads the account's
 * lists, ordered by the sort_alphabetically preference. Tapping a list opens a SearchActivity with
 * its entries, whose menu adds them all to the diary, and tapping an entry leads through another
 * SearchActivity to AddItemActivity with a serving preselected. The second test calls
 * _addAllListItems and addServingToDiary directly and reads the diary from the api fixture as
 * "itemId:grams" strings.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.fddb.xml.list.FilledList;
import com.obrilin.fddbscanner.fddb.xml.list.ListItem;

import fddb.standin.FddbApiStandIn.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ListTest extends AppTestBase {
	/**
	 * Reads each row as "text|subtext", so name and amount are checked in one assertion.
	 */
	static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvResults);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(rowText(lv, i, R.id.text) + "|" + rowText(lv, i, R.id.subtext));
		return l;
	}

	static String names(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvResults);
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s += rowText(lv, i, R.id.text) + ";";
		return s;
	}

	/**
	 * The fixture account's diary as "itemId:grams", in the order entries were added.
	 */
	static List<String> grams() {
		List<String> l = new ArrayList<String>();
		for (Entry e : api.diary())
			l.add(e.itemId + ":" + e.grams);
		return l;
	}

	SearchActivity openList(SelectListActivity s, int row) {
		click((ListView) s.findViewById(R.id.lvResults), row);
		return follow(SearchActivity.class);
	}

	/**
	 * Tapping an entry starts a SearchActivity that carries the entry's serving size; that intent
	 * is started here and followed to the AddItemActivity it opens.
	 */
	AddItemActivity openEntry(SearchActivity l, int row, double size) {
		click((ListView) l.findViewById(R.id.lvResults), row);
		Intent i = next();
		assertEquals(size, i.getDoubleExtra("AUTOSELECT_SERVING_SIZE", 0), 0);
		start(SearchActivity.class, i);
		return follow(AddItemActivity.class);
	}

	@Test
	public void showsOpensAndAddsLists() {
		SelectListActivity s = start(SelectListActivity.class);
		assertEquals(s.getString(R.string.error_add_login), info(s));
		loginWithProfile();
		// Unsorted keeps the server's order; sorting orders by name.
		prefs().edit().putBoolean("sort_alphabetically", false).commit();
		s = start(SelectListActivity.class);
		assertEquals("Zwischenmahlzeit im Büro;Müsli-Frühstück;Abendbrot;", names(s));
		prefs().edit().putBoolean("sort_alphabetically", true).commit();
		s = start(SelectListActivity.class);
		assertEquals("Abendbrot;Müsli-Frühstück;Zwischenmahlzeit im Büro;", names(s));
		assertEquals("3 Liste(n) gefunden", text(s, R.id.tvHeader));

		// After sorting, row 1 is the list for 2 servings.
		SearchActivity l = openList(s, 1);
		assertEquals("Liste Müsli-Frühstück (2 Portionen)", text(l, R.id.tvHeader));
		assertEquals(Arrays.asList("Müslimühle Bergfeld Knusper-Müsli Schoko|Menge: 67 g bzw. ml",
				"Hofmolkerei Grünwiesen Bio-Vollmilch|Menge: 300 g bzw. ml", "Müslimühle Bergfeld Früchte-Müsli|Menge: 26 g bzw. ml"), rows(l));
		menu(l, "Alle hinzufügen");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker p = (NumberPicker) shadowOf(d).getView();
		assertEquals(1, p.getMinValue());
		assertEquals(99, p.getMaxValue());
		// Choosing 3 servings for a list made for 2 scales each amount by 3/2: 66.6 g becomes
		// 99.9, stored as 100, and 300 g becomes 450.
		p.setValue(3);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Alle Produkte erfolgreich hinzugefügt", toast());
		assertEquals(Arrays.asList("10002:100", "10001:450", "10003:38"), grams());
		// An entry of 66.6 g selects the own-serving option, with the amount rounded to 67.
		AddItemActivity a = openEntry(l, 0, 66.6);
		assertEquals("67", text(a, R.id.etServing));
		assertTrue(((RadioButton) a.findViewById(R.id.radioOwnServing)).isChecked());

		l = openList(s, 2);
		assertEquals("Liste Zwischenmahlzeit im Büro", text(l, R.id.tvHeader));
		// This list's header has no serving count, and the menu adds its entries at once with no
		// dialog, after the three added before.
		menu(l, "Alle hinzufügen");
		assertEquals(Arrays.asList("10002:100", "10001:450", "10003:38", "10005:70", "10004:25", "10006:250"), grams());
		// An entry size of 25 selects the first serving button with a count of 1.
		a = openEntry(l, 1, 25);
		RadioGroup g = (RadioGroup) a.findViewById(R.id.radioGroupServings);
		assertEquals(g.getChildAt(0).getId(), g.getCheckedRadioButtonId());
		assertEquals("1", text(a, R.id.etServing));

		assertEquals("Liste enthält keine Einträge.", info(openList(s, 0)));
	}

	static ListItem element(int item, double serving) {
		ListItem e = new ListItem();
		e.itemid = item;
		e.serving = serving;
		return e;
	}

	@Test
	public void addAllScalesAndStopsAtFirstFailureAndServingsLoop() {
		String u = api.getAccountEmail(), pw = api.getAccountPassword();
		FilledList fl = new FilledList();
		fl.numberofservings = 3;
		fl.listelements = Arrays.asList(element(10002, 50), element(99999, 10), element(10005, 70));
		FDDBMngr f = new FDDBMngr();
		// The list is for 3 servings and 2 are asked for, so 50 g becomes 33.3, stored as 33. Item
		// 99999 then fails with BAD_REQUEST and 10005 is never added, so the first failure ends
		// the loop.
		assertFalse(f._addAllListItems(u, pw, fl, 2, 1700000000));
		assertEquals(FDDBMngr.STATUS.BAD_REQUEST, f.getStatus());
		assertEquals(Arrays.asList("10002:33"), grams());

		// A count of 3 posts the serving three times, each time with that serving's 250 g.
		assertTrue(f.addServingToDiary(u, pw, 10006, 3, 507, 1700000000));
		assertEquals(FDDBMngr.STATUS.OK, f.getStatus());
		assertEquals(Arrays.asList("10002:33", "10006:250", "10006:250", "10006:250"), grams());
		// With 502 the first post already fails, so none is added and the diary stays at four
		// entries.
		assertFalse(f.addServingToDiary(u, pw, 10006, 3, 502, 1700000000));
		assertEquals(FDDBMngr.STATUS.BAD_REQUEST, f.getStatus());
		assertEquals(4, api.diary().size());
	}
}
