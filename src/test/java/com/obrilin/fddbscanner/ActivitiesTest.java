/*
 * Robolectric tests for choosing and saving a sport activity. Picking a list child opens the add
 * screen with name, id and kjperkgpermin extras, the estimate fills in the calories, and saving
 * posts one diary entry. The second test checks the toasts for zero, missing and invalid input and
 * for a missing login, with no entry reaching the diary.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import fddb.standin.FddbApiStandIn.Entry;

import java.util.List;

import org.junit.Test;

public class ActivitiesTest extends AppTestBase {
	static void type(AddActivityActivity a, String duration, String weight, String kcal) {
		((EditText) a.findViewById(R.id.etDuration)).setText(duration);
		((EditText) a.findViewById(R.id.etWeight)).setText(weight);
		((EditText) a.findViewById(R.id.etCalories)).setText(kcal);
	}

	@Test
	public void picksEstimatesAndSavesActivity() {
		login();
		SelectActivityActivity s = start(SelectActivityActivity.class);
		ExpandableListView lv = (ExpandableListView) s.findViewById(R.id.expLV);
		assertEquals(18, lv.getExpandableListAdapter().getGroupCount());
		lv.expandGroup(1);
		// With only group 1 expanded, flat position 3 is its second child: group 0 row, group 1
		// row, child 0, child 1.
		lv.performItemClick(null, 3, 1);
		AddActivityActivity a = follow(AddActivityActivity.class);
		Intent i = a.getIntent();
		assertEquals("Treppen steigen|70|0.53", i.getStringExtra("name") + "|" + i.getIntExtra("id", 0) + "|" + i.getDoubleExtra("kjperkgpermin", 0));
		type(a, "30", "80", "");
		a.findViewById(R.id.btnEstimate).performClick();
		// 0.53 × 80 kg × 30 min = 1272 kJ, which at 4.1868 kJ per kcal is 303.8, shown as 304.
		assertEquals("304", text(a, R.id.etCalories));
		menu(a, "Speichern");
		List<Entry> d = api.diary();
		assertEquals(1, d.size());
		// The saved kJ is worked back from the 304 in the calorie field: 304 × 4.1868 ≈ 1272.8,
		// expected as 1273.
		assertEquals("10|70|30|1273.0", d.get(0).type + "|" + d.get(0).activityId + "|" + d.get(0).duration + "|" + d.get(0).kj);
		assertEquals("Aktivität hinzugefügt", toast());
	}

	@Test
	public void refusesZeroInvalidAndMissingLogin() {
		Intent i = new Intent(app, AddActivityActivity.class).putExtra("name", "Yoga, Durchschnitt").putExtra("id", 56).putExtra("kjperkgpermin", 0.18);
		AddActivityActivity a = start(AddActivityActivity.class, i);
		// A duration of 0 gives no estimate, and the typed 55 stays in the calorie field.
		type(a, "0", "70", "55");
		a.findViewById(R.id.btnEstimate).performClick();
		assertTrue(toast().startsWith("Zum Schätzen"));
		assertEquals("55", text(a, R.id.etCalories));
		menu(a, "Speichern");
		assertEquals(app.getString(R.string.error_number_greater_zero), toast());
		// Weight matters only for the estimate; with a valid duration and calories, saving gets as
		// far as the login check.
		type(a, "20", "", "55");
		a.findViewById(R.id.btnEstimate).performClick();
		assertTrue(toast().startsWith("Zum Schätzen"));
		menu(a, "Speichern");
		assertEquals(app.getString(R.string.error_add_login), toast());
		// An empty duration is reported as invalid even without a login, so the number check comes
		// first.
		type(a, "", "", "55");
		menu(a, "Speichern");
		assertEquals(app.getString(R.string.error_number_invalid), toast());
		login();
		// Even when logged in, 0 calories is refused; the final assertion confirms that no attempt
		// reached the diary.
		type(a, "20", "", "0");
		menu(a, "Speichern");
		assertEquals(app.getString(R.string.error_number_greater_zero), toast());
		assertTrue(api.diary().isEmpty());
	}
}
