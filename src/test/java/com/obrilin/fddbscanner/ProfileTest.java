/*
 * Checks that opening ProfileActivity while logged in downloads the profile, stores its values and
 * day separators through DBHelper and shows them. It also checks that a wrong password shows the
 * FORBIDDEN error instead and stores nothing.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;

import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.DBHelper.PROFILE_KEY;

import org.junit.Test;

public class ProfileTest extends AppTestBase {
	@Test
	public void downloadsStoresAndShowsProfile() {
		login();
		ProfileActivity a = start(ProfileActivity.class);
		DBHelper db = new DBHelper(app);
		db.open();
		assertEquals("yes", db.getFlag(DBHelper.FLAG.HAS_PROFILE));
		assertEquals("m|15.6.1985|180|8400", db.getProfileValue(PROFILE_KEY.gender) + "|" + db.getProfileValue(PROFILE_KEY.birthday)
				+ "|" + db.getProfileValue(PROFILE_KEY.height) + "|" + db.getProfileValue(PROFILE_KEY.dvkj));
		// Joins each separator as "name start/center/end;", so order and all three hours are
		// checked at once.
		StringBuilder seps = new StringBuilder();
		for (dayseparator s : db.getAllSeparators())
			seps.append(s.name).append(' ').append(s.starthod).append('/').append(s.centerhod).append('/').append(s.endhod).append(';');
		db.close();
		assertEquals("Frühstück 0/8/11;Mittagessen 11/12/15;Abendessen 15/18/21;Spätmahlzeit 21/22/24;", seps.toString());
		assertEquals("männlich", text(a, R.id.tvGenderValue));
		assertEquals("15.6.1985", text(a, R.id.tvBirthdayValue));
		assertEquals("180 cm", text(a, R.id.tvHeightValue));
		// dvkj is stored as 8400 and shown converted to kcal.
		assertEquals("2006 kcal", text(a, R.id.tvDvkjValue));
		// The screen gives each separator only its start and end hour; the center hour is not
		// shown.
		assertEquals("Frühstück: 0h bis 11h\nMittagessen: 11h bis 15h\nAbendessen: 15h bis 21h\nSpätmahlzeit: 21h bis 24h",
				text(a, R.id.tvSeparatorsValues).trim());
	}

	@Test
	public void wrongPasswordShowsForbidden() {
		login();
		prefs().edit().putString("password", "falsch").commit();
		ProfileActivity a = start(ProfileActivity.class);
		assertEquals("Fehler: Der Benutzername oder das Passwort ist falsch - FORBIDDEN", info(a));
		// A failed download leaves HAS_PROFILE empty rather than "no".
		assertEquals("", flag(DBHelper.FLAG.HAS_PROFILE));
	}
}
