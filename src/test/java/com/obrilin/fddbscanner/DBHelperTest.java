/*
 * Robolectric test of the local database helper. Profile values and flags take the last write and
 * read as an empty string when never set. flushTableSeparators clears earlier day separators, and
 * a separator can be fetched by the id that addSeparator returns. setFavoriteItems replaces the
 * previous favourites, which come back with their id, kcal and joined product name.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;

import com.obrilin.fddbscanner.fddb.xml.item.Data;
import com.obrilin.fddbscanner.fddb.xml.item.Description;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.DBHelper.FLAG;
import com.obrilin.fddbscanner.tools.DBHelper.PROFILE_KEY;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DBHelperTest extends AppTestBase {
	/**
	 * Builds a minimal favourite with a mass unit and 392 kcal; a null producer or option tests
	 * name joining without those parts.
	 */
	static ShortItem item(int id, String producer, String name, String option) {
		ShortItem s = new ShortItem();
		s.id = id;
		s.data = new Data();
		s.data.amount_measuring_system = "mass (gram)";
		s.data.kcal = 392;
		s.description = new Description();
		s.description.producer = producer;
		s.description.name = name;
		s.description.option = option;
		return s;
	}

	/**
	 * Renders a separator as "name start/center/end" for one-line comparisons.
	 */
	static String sep(dayseparator s) {
		return s.name + " " + s.starthod + "/" + s.centerhod + "/" + s.endhod;
	}

	@Test
	public void keepsProfileFlagsSeparatorsAndFavorites() {
		DBHelper db = new DBHelper(app);
		db.open();
		try {
			assertEquals("", db.getProfileValue(PROFILE_KEY.height));
			db.setProfileValue(PROFILE_KEY.height, "180");
			// Writing the same key twice leaves only the last value.
			db.setProfileValue(PROFILE_KEY.height, "181");
			assertEquals("181", db.getProfileValue(PROFILE_KEY.height));
			assertEquals("", db.getProfileValue(PROFILE_KEY.dvkj));
			db.setFlag(FLAG.HAS_FAVORITES, "yes");
			db.setFlag(FLAG.HAS_FAVORITES, "no");
			assertEquals("no", db.getFlag(FLAG.HAS_FAVORITES));
			assertEquals("", db.getFlag(FLAG.NEEDS_FAVORITES_UPDATE));

			db.addSeparator("Alt", 1, 2, 3);
			// Removes "Alt", so only the three separators added next are counted.
			db.flushTableSeparators();
			db.addSeparator("Frühstück", 0, 8, 11);
			long id = db.addSeparator("Mittagessen", 11, 12, 15);
			db.addSeparator("Abendessen", 15, 18, 21);
			List<dayseparator> all = db.getAllSeparators();
			assertEquals(3, all.size());
			// The first and third results are breakfast and dinner, in the order they were added.
			assertEquals("Frühstück 0/8/11|Abendessen 15/18/21", sep(all.get(0)) + "|" + sep(all.get(2)));
			assertEquals("Mittagessen 11/12/15", sep(db.getSeparator((int) id)));

			db.setFavoriteItems(Arrays.asList(item(1, "P", "A", null), item(2, null, "B", null)));
			// The second call must replace the first list, so ids 1 and 2 are gone.
			db.setFavoriteItems(Arrays.asList(item(10004, "Käserei Almtal", "Bergkäse", "50 % Fett"), item(10005, null, "Laugenbrezel", null)));
			List<ShortItem> fav = db.getFavoriteItems();
			assertEquals(2, fav.size());
			assertEquals(10004, fav.get(0).id);
			assertEquals(392, fav.get(0).getData().getKcal());
			// The full name is "producer name, option"; a null producer and option leave just the
			// name.
			assertEquals("Käserei Almtal Bergkäse, 50 % Fett|Laugenbrezel",
					fav.get(0).getDescription().getFullProductName() + "|" + fav.get(1).getDescription().getFullProductName());
		} finally {
			db.close();
		}
	}
}
