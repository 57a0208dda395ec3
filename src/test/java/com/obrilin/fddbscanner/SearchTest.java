/*
 * Starts SearchActivity with Intents that carry the SEARCH_TYPE and SEARCH_CONTENT extras, then
 * checks the header count, the title and nutrition line of each row, and what a row click does. A
 * click before loginWithProfile shows the login-and-profile error and produces no next Intent.
 * After login, the clicked row's ShortItem reaches AddItemActivity in the ITEM extra, which
 * opened() unwraps.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.tools.Sharable;

import org.junit.Test;

public class SearchTest extends AppTestBase {
	SearchActivity search(String type, String content) {
		Intent i = new Intent(app, SearchActivity.class).putExtra("SEARCH_TYPE", type).putExtra("SEARCH_CONTENT", content);
		return start(SearchActivity.class, i);
	}

	static ListView results(SearchActivity a) {
		return (ListView) a.findViewById(R.id.lvResults);
	}

	/** The item that the started AddItemActivity was given. */
	ShortItem opened() {
		Intent i = next();
		assertEquals(AddItemActivity.class.getName(), i.getComponent().getClassName());
		// The ITEM extra is a Sharable wrapper, and obj() yields the wrapped object. The cast to
		// ShortItem fails the test if anything else was shared.
		return (ShortItem) ((Sharable<?>) i.getParcelableExtra("ITEM")).obj();
	}

	@Test
	public void searchesByTextEanAndId() {
		SearchActivity a = search("text", "müsli");
		assertEquals("2 Ergebnis(se)", text(a, R.id.tvHeader));
		ListView lv = results(a);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Müslimühle Bergfeld Knusper-Müsli Schoko", rowText(lv, 0, R.id.text));
		assertEquals("452 kcal pro 100 g (10 g Eiweiß, 63 g Kh., 16 g Fett)", rowText(lv, 0, R.id.subtext));
		assertEquals("Müslimühle Bergfeld Früchte-Müsli, ohne Zuckerzusatz", rowText(lv, 1, R.id.text));
		assertEquals("358 kcal pro 100 g (10 g Eiweiß, 61 g Kh., 6 g Fett)", rowText(lv, 1, R.id.subtext));
		// Row 1 is the Früchte-Müsli. Clicked before loginWithProfile, it must give only the error
		// toast and start nothing.
		click(lv, 1);
		assertEquals(app.getString(R.string.error_add_login_and_profile), toast());
		assertNull(next());

		loginWithProfile();
		click(lv, 1);
		// After login the same row opens AddItemActivity with item 10003.
		assertEquals(10003, opened().getId());

		a = search("ean", "4001234000015");
		assertEquals("1 Ergebnis(se)", text(a, R.id.tvHeader));
		assertEquals("Hofmolkerei Grünwiesen Bio-Vollmilch, 3,8 % Fett", rowText(results(a), 0, R.id.text));
		assertEquals("66 kcal pro 100 ml (3 g Eiweiß, 5 g Kh., 4 g Fett)", rowText(results(a), 0, R.id.subtext));
		click(results(a), 0);
		assertEquals(10001, opened().getId());

		// An id search with a hit shows no list: AddItemActivity is opened at once and the search
		// activity is already finishing.
		a = search("id", "10005");
		ShortItem item = opened();
		assertEquals(10005, item.getId());
		assertEquals("Laugenbrezel", item.getDescription().getFullProductName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noHits() {
		String[][] queries = {{"text", "Schokopudding"}, {"ean", "4001234000077"}, {"id", "99999"}};
		for (String[] q : queries) {
			SearchActivity a = search(q[0], q[1]);
			// q[0] is the assertion message, so a failure names the search type that broke.
			assertEquals(q[0], "Keine Ergebnisse gefunden", info(a));
			// With no hits the results ListView is not in the view hierarchy at all, not merely
			// empty.
			assertNull(a.findViewById(R.id.lvResults));
			assertNull(next());
		}
	}
}
