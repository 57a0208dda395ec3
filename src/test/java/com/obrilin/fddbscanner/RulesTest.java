/*
 * Checks rules that need no screen: energy conversion and rounding in KGJTools, timestamps turned
 * into day, month and year, product names and units of the item XML classes, and the Sharable
 * parcel round trip that keeps object identity. The Robolectric runner is used directly, without
 * AppTestBase, so that Parcel and Bundle work.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.obrilin.fddbscanner.fddb.xml.item.Data;
import com.obrilin.fddbscanner.fddb.xml.item.Description;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void energyAndRounding() {
		// The pairs fit a factor of 4.1868 with rounding: 100 × 4.1868 = 418.68 gives 419, and 480
		// × 4.1868 = 2009.7 gives 2010.
		assertEquals(100, KGJTools.kj2kcal(419));
		assertEquals(419, KGJTools.kcal2kj(100));
		assertEquals(2010, KGJTools.kcal2kj(480));
		// Halves round toward positive infinity: 2.5 gives 3 but -2.5 gives -2, and 0.49 gives 0.
		assertEquals(3, KGJTools.double2int(2.5));
		assertEquals(-2, KGJTools.double2int(-2.5));
		assertEquals(0, KGJTools.double2int(0.49));
	}

	@Test
	public void timestampToBerlinDate() {
		assertArrayEquals(new int[] {1, 1, 1970}, KGJTools.timestamp2date(0));
		// The new year starts at 1704063600, one hour before UTC midnight, and the July boundary
		// at 1719784800, two hours before, so the dates follow Berlin's winter and summer offsets.
		assertArrayEquals(new int[] {31, 12, 2023}, KGJTools.timestamp2date(1704063599));
		assertArrayEquals(new int[] {1, 1, 2024}, KGJTools.timestamp2date(1704063600));
		assertArrayEquals(new int[] {30, 6, 2024}, KGJTools.timestamp2date(1719784799));
		assertArrayEquals(new int[] {1, 7, 2024}, KGJTools.timestamp2date(1719784800));
		assertArrayEquals(new int[] {18, 5, 2033}, KGJTools.timestamp2date(2000000000));
	}

	static Description desc(String producer, String name, String option) {
		Description d = new Description();
		d.producer = producer;
		d.name = name;
		d.option = option;
		return d;
	}

	@Test
	public void productNameAndUnit() {
		assertEquals("Käserei Almtal Bergkäse würzig, 50 % Fett", desc("Käserei Almtal", "Bergkäse würzig", "50 % Fett").getFullProductName());
		// Null or blank parts are dropped together with their separator, and "&amp;" is unescaped
		// to "&".
		assertEquals("Laugenbrezel", desc(null, "Laugenbrezel", null).getFullProductName());
		assertEquals("Laugenbrezel, groß", desc(" ", "Laugenbrezel", "groß").getFullProductName());
		assertEquals("Hof Milch & Honig", desc("Hof", "Milch &amp; Honig", "  ").getFullProductName());
		// Unit names match regardless of case; any other system gives "?".
		String[][] units = {{"mass (gram)", "g"}, {"Volume (ml)", "ml"}, {"MASS (GRAM)", "g"}, {"Stück", "?"}};
		for (String[] u : units) {
			Data d = new Data();
			d.amount_measuring_system = u[0];
			assertEquals(u[0], u[1], d.getUnit());
		}
	}

	@Test
	public void sharableSurvivesParcel() {
		Object state = new Object(), other = new Object();
		Bundle saved = new Bundle();
		saved.putParcelable("STATE", new Sharable<Object>(state));
		saved.putParcelable("OTHER", new Sharable<Object>(other));
		Parcel p = Parcel.obtain();
		// Writing and reading the whole bundle forces both Sharable entries through the parcel and
		// back.
		saved.writeToParcel(p, 0);
		p.setDataPosition(0);
		Bundle restored = new Bundle();
		restored.readFromParcel(p);
		// The bundle unpacks lazily on first access, so the loader must be set before
		// getParcelable.
		restored.setClassLoader(Sharable.class.getClassLoader());
		// assertSame shows that the same object comes back, not a copy, for each of the two
		// entries.
		assertSame(state, ((Sharable<?>) restored.getParcelable("STATE")).obj());
		assertSame(other, ((Sharable<?>) restored.getParcelable("OTHER")).obj());
		p.recycle();

		Intent intent = new Intent().putExtra("ITEM", new Sharable<Object>(state));
		p = Parcel.obtain();
		p.writeParcelable(intent, 0);
		p.setDataPosition(0);
		Intent back = p.readParcelable(Intent.class.getClassLoader());
		// The same holds for an Intent extra, the way FavoritesActivity passes a ShortItem.
		back.setExtrasClassLoader(Sharable.class.getClassLoader());
		assertSame(state, ((Sharable<?>) back.getParcelableExtra("ITEM")).obj());
		p.recycle();
	}
}
