/*
 * Robolectric tests for adding a food item found by id: amounts in grams or as a number of
 * servings, day and meal picked through list dialogs, the GO_HOME setting after saving, serving
 * labels, and autoselection. Each saved entry is read back from the api object's diary, and its
 * day and hour in Berlin time are compared with the hour expected for its meal slot.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fddb.standin.FddbApiStandIn.Entry;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AddItemTest extends AppTestBase {
	static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	static final String[] MEALS = {"Frühstück", "Mittagessen", "Abendessen", "Spätmahlzeit"};

	/**
	 * Meal slot for an hour of the day: before 11 breakfast, before 15 lunch, before 21 dinner,
	 * otherwise the late meal; e.g. hour 14 gives 1 and hour 21 gives 3. Indexes MEALS and the
	 * hour table of the first test.
	 */
	static int meal(int hour) {
		return hour < 11 ? 0 : hour < 15 ? 1 : hour < 21 ? 2 : 3;
	}

	/**
	 * Runs a search by id with the given AUTOSELECT_SERVING_SIZE and returns the add screen that
	 * the search opened; with 0, as used here, no serving is preselected.
	 */
	AddItemActivity open(int id, double autoselect) {
		start(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("SEARCH_TYPE", "id")
				.putExtra("SEARCH_CONTENT", "" + id).putExtra("AUTOSELECT_SERVING_SIZE", autoselect));
		return follow(AddItemActivity.class);
	}

	static void save(AddItemActivity a, String amount) {
		((EditText) a.findViewById(R.id.etServing)).setText(amount);
		menu(a, "Speichern");
	}

	/**
	 * Opens the date or meal dialog through its button and clicks the item at the given index;
	 * idle() lets the dialog appear and then lets the choice take effect.
	 */
	static void pick(AddItemActivity a, int button, int item) {
		a.findViewById(button).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Timestamps are epoch seconds and are checked in Berlin time, so the result does not depend
	 * on the JVM's zone.
	 */
	static void assertEntry(Entry e, int item, int grams, LocalDate day, int hour) {
		ZonedDateTime t = Instant.ofEpochSecond(e.timestamp).atZone(BERLIN);
		assertEquals(item, e.itemId);
		assertEquals(grams, e.grams);
		assertEquals(day, t.toLocalDate());
		assertEquals(hour, t.getHour());
	}

	@Test
	public void addsOwnAmountServingsAndPickedDayAndMeal() {
		loginWithProfile();
		AddItemActivity a = open(10002, 0);
		// Empty is invalid, 0 is not greater than zero, and serving mode without a chosen serving
		// is refused; none of these posts an entry.
		save(a, "");
		assertEquals(a.getString(R.string.error_number_invalid), toast());
		save(a, "0");
		assertEquals(a.getString(R.string.error_number_greater_zero), toast());
		a.findViewById(R.id.radioUseServing).performClick();
		save(a, "1");
		assertEquals("Bitte eine Portion auswählen", toast());
		assertTrue(api.diary().isEmpty());

		a.findViewById(R.id.radioOwnServing).performClick();
		save(a, "120");
		((RadioGroup) a.findViewById(R.id.radioGroupServings)).getChildAt(0).performClick();
		assertEquals("1", text(a, R.id.etServing));
		menu(a, "Speichern");
		// Three servings are expected as 100 g, while one is expected as 33 g, so the 33 g in the
		// label is a rounded figure.
		save(a, "3");
		pick(a, R.id.btnDate, 1);
		pick(a, R.id.btnMeals, 2);
		assertEquals("Gestern", text(a, R.id.btnDate));
		assertEquals("Abendessen", text(a, R.id.btnMeals));
		// Without the after_add_item setting, saving starts no activity; with GO_HOME the next
		// save opens the home screen.
		assertNull(next());
		prefs().edit().putString("after_add_item", "GO_HOME").commit();
		a.findViewById(R.id.radioOwnServing).performClick();
		save(a, "80");
		assertEquals("Portion hinzugefügt", toast());
		assertEquals(FddbScannerActivity.class.getName(), next().getComponent().getClassName());

		ZonedDateTime now = ZonedDateTime.now(BERLIN);
		// Today's entries are expected at 8, 12, 18 or 22 for the current meal slot; yesterday's
		// dinner entry is checked at 18.
		int hour = new int[] {8, 12, 18, 22}[meal(now.getHour())];
		List<Entry> d = api.diary();
		assertEquals(4, d.size());
		assertEntry(d.get(0), 10002, 120, now.toLocalDate(), hour);
		assertEntry(d.get(1), 10002, 33, now.toLocalDate(), hour);
		assertEntry(d.get(2), 10002, 100, now.toLocalDate(), hour);
		assertEntry(d.get(3), 10002, 80, now.toLocalDate().minusDays(1), 18);
	}

	@Test
	public void scalesServingsAutoselectsAndPicksCurrentMeal() {
		loginWithProfile();
		// An autoselect size of 50 equals the second serving's 50 g, so that serving is checked
		// and serving mode is on.
		AddItemActivity a = open(10002, 50);
		RadioGroup g = (RadioGroup) a.findViewById(R.id.radioGroupServings);
		assertEquals("1 Portion (33 g): 151 kcal (3.3 g Eiweiß, 21.0 g Kh., 5.5 g Fett)",
				((RadioButton) g.getChildAt(0)).getText().toString());
		assertEquals("1 Schale (50 g): 226 kcal (4.9 g Eiweiß, 31.6 g Kh., 8.2 g Fett)",
				((RadioButton) g.getChildAt(1)).getText().toString());
		assertEquals(g.getChildAt(1).getId(), g.getCheckedRadioButtonId());
		assertTrue(((RadioButton) a.findViewById(R.id.radioUseServing)).isChecked());
		assertEquals("Portionen", text(a, R.id.tvServing));
		assertEquals(MEALS[meal(ZonedDateTime.now(BERLIN).getHour())], text(a, R.id.btnMeals));
		assertEquals("Heute", text(a, R.id.btnDate));
		menu(a, "Speichern");
		assertEquals(50, api.diary().get(0).grams);

		// 66.6 matches no serving: the screen stays in gram mode with the amount rounded to 67 and
		// nothing checked.
		a = open(10002, 66.6);
		assertEquals("67", text(a, R.id.etServing));
		assertEquals(-1, ((RadioGroup) a.findViewById(R.id.radioGroupServings)).getCheckedRadioButtonId());
		assertEquals("g", text(a, R.id.tvServing));
		// Item 10006 is measured in millilitres, so the unit label reads ml, and autoselect 0
		// leaves the amount empty.
		a = open(10006, 0);
		assertEquals("", text(a, R.id.etServing));
		assertEquals("ml", text(a, R.id.tvServing));
	}
}
