/*
 * Robolectric tests for the diary screen. The first test posts food and an activity to the api
 * object, then checks meal groups and their kcal labels, totals, sharing, day browsing, refresh,
 * deleting an entry and re-entering one through search. The second checks that the Berlin day is
 * loaded while the device is set to a distant zone. The other two feed hand-built diary elements
 * straight into DiaryListFragment.fillContent to check grouping by hour, totals and empty input.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.fddb.xml.diary.Description;
import com.obrilin.fddbscanner.fddb.xml.diary.DiaryShortItem;
import com.obrilin.fddbscanner.fddb.xml.diary.diaryelement;
import com.obrilin.fddbscanner.fddb.xml.item.Data;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DiaryTest extends AppTestBase {
	static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Epoch second for today plus days at hour:minute in Berlin time; e.g. at(-1, 12, 0) is
	 * yesterday at noon.
	 */
	static int at(int days, int hour, int minute) {
		return (int) ZonedDateTime.now(BERLIN).plusDays(days).withHour(hour).withMinute(minute).withSecond(0).toEpochSecond();
	}

	/**
	 * The headline expected for that day, with day and month written without leading zeros.
	 */
	static String date(int days) {
		ZonedDateTime d = ZonedDateTime.now(BERLIN).plusDays(days);
		return "Tagebuch " + d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear();
	}

	/**
	 * Posts a serving through FDDBMngr with the account's credentials, bypassing the UI.
	 */
	void post(int item, int grams, int ts) {
		assertTrue(new FDDBMngr().addCustomServingToDiary(api.getAccountEmail(), api.getAccountPassword(), item, grams, ts));
	}

	/**
	 * Reads group labels from fresh adapter views, so the groups need not be expanded or on
	 * screen.
	 */
	static List<String> groups(Activity a) {
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.expListV);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		List<String> l = new ArrayList<String>();
		for (int g = 0; g < ad.getGroupCount(); g++)
			l.add(((TextView) ad.getGroupView(g, false, null, lv).findViewById(R.id.row_name)).getText().toString());
		return l;
	}

	static List<String> children(Activity a, int g) {
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.expListV);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		List<String> l = new ArrayList<String>();
		for (int c = 0; c < ad.getChildrenCount(g); c++) {
			android.view.View v = ad.getChildView(g, c, false, null, lv);
			l.add(((TextView) v.findViewById(R.id.text)).getText() + "|" + ((TextView) v.findViewById(R.id.subtext)).getText());
		}
		return l;
	}

	/**
	 * Expands the group first, because getFlatListPosition finds children only in expanded groups;
	 * then clicks that position and returns the dialog it opened.
	 */
	static AlertDialog clickChild(Activity a, int g, int c) {
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.expListV);
		lv.expandGroup(g);
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void totals(Activity a, String kcal, String protein, String carbs, String fat, String dr) {
		assertEquals(kcal, text(a, R.id.caloricValue));
		assertEquals(protein, text(a, R.id.proteinValue));
		assertEquals(carbs, text(a, R.id.carbValue));
		assertEquals(fat, text(a, R.id.fatValue));
		assertEquals(dr, text(a, R.id.percentOfDrTV));
	}

	@Test
	public void showsSharesBrowsesDeletesAndReenters() {
		login();
		DiaryActivity a = start(DiaryActivity.class);
		// Logged in but without a downloaded profile, the screen shows only the message asking for
		// login and profile.
		assertEquals(a.getString(R.string.error_add_login_and_profile), info(a));
		loginWithProfile();
		post(10002, 100, at(0, 7, 0));
		post(10001, 200, at(0, 7, 30));
		post(10004, 100, at(0, 19, 0));
		post(10005, 70, at(-1, 12, 0));
		assertTrue(new FDDBMngr().addActivity(api.getAccountEmail(), api.getAccountPassword(), 44, 30, 837));
		a = start(DiaryActivity.class);

		// The activity is posted without a time, so it is expected in the current meal slot g, and
		// its 837 kJ are taken off that slot's sum.
		int g = AddItemTest.meal(ZonedDateTime.now(BERLIN).getHour());
		// Today's kJ per slot: the two 7:00 items come to 2444 and the 19:00 item to 1641;
		// yesterday's item is on another day.
		int[] kj = {2444, 0, 1641, 0};
		kj[g] -= 837;
		List<String> exp = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
			if (kj[i] != 0)
				exp.add(AddItemTest.MEALS[i] + " (" + Math.round(kj[i] / 4.1868) + "\u00a0kcal)");
		assertEquals(exp, groups(a));
		// Position of slot g among the shown groups, given that breakfast and dinner are always
		// present: slot 0 → 0, 1 → 1, 2 → 1, 3 → 2.
		assertTrue(children(a, g == 1 ? 1 : g == 3 ? 2 : g / 2).contains("Aerobic, Freizeitsport (30 min)|200 kcal verbraucht"));
		List<String> breakfast = children(a, 0);
		assertTrue(breakfast.contains("Knusper-Müsli Schoko (100\u00a0g)|452 kcal (9.8 g Eiweiß, 63.2 g Kh., 16.5 g Fett)"));
		assertEquals(date(0), text(a, R.id.headlineTV));
		// The totals count food only. The activity's 837 kJ show as +200 kcal on top of the 2006
		// requirement, and 976 / 2206 ≈ 44%.
		totals(a, "976 kcal (100%)", "43.6 g (18%)", "72.9 g (30%)", "56.1 g (51%)", "976 kcal von 2006 (+200) kcal (44%)");
		menu(a, "Teilen");
		Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ich habe heute 976 kcal von 2006 (+200) kcal (44%) aufgenommen;"
				+ " davon waren 18% Eiweiß, 30% Kohlenhydrate und 51% Fett."));

		menu(a, "Tag zurück");
		assertEquals(Arrays.asList("Mittagessen (184\u00a0kcal)"), groups(a));
		assertEquals(date(-1), text(a, R.id.headlineTV));
		// Yesterday has no activity, so there is no (+…) part: 184 / 2006 ≈ 9%.
		totals(a, "184 kcal (100%)", "5.2 g (12%)", "34.3 g (76%)", "2.4 g (12%)", "184 kcal von 2006 kcal (9%)");
		menu(a, "Tag vor");
		assertEquals(exp, groups(a));
		// An item posted after loading appears only after refreshing: 976 + 119 = 1095.
		post(10006, 500, at(0, 22, 0));
		menu(a, "Aktualisieren");
		assertEquals("1095 kcal (100%)", text(a, R.id.caloricValue));

		clickChild(a, 0, breakfast.indexOf("Knusper-Müsli Schoko (100\u00a0g)|452 kcal (9.8 g Eiweiß, 63.2 g Kh., 16.5 g Fett)"));
		// Action 0 deletes the entry: 6 entries become 5, and 1095 − 452 = 643 kcal.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		assertEquals(5, api.diary().size());
		assertTrue(api.diary().stream().noneMatch(e -> e.itemId == 10002));
		assertEquals("643 kcal (100%)", text(a, R.id.caloricValue));
		assertEquals(breakfast.size() - 1, children(a, 0).size());

		int milk = children(a, 0).indexOf("Bio-Vollmilch (200\u00a0ml)|132 kcal (6.8 g Eiweiß, 9.6 g Kh., 7.6 g Fett)");
		// Action 1 starts a search by the entry's item id and finishes the diary screen.
		shadowOf(clickChild(a, 0, milk)).clickOnItem(1);
		idle();
		Intent i = next();
		assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("id", i.getStringExtra("SEARCH_TYPE"));
		assertEquals("10001", i.getStringExtra("SEARCH_CONTENT"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void loadsTheBerlinDayInAnyDeviceZone() {
		// Picks a zone whose date differs from Berlin's at this hour: Kiritimati, far east, in the
		// Berlin afternoon, and Pago Pago, far west, in the morning. The headline must still show
		// the Berlin day.
		TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(BERLIN).getHour() >= 12 ? "Pacific/Kiritimati" : "Pacific/Pago_Pago"));
		loginWithProfile();
		post(10005, 70, at(0, 12, 0));
		DiaryActivity a = start(DiaryActivity.class);
		assertEquals(date(0), text(a, R.id.headlineTV));
		assertEquals("184 kcal (100%)", text(a, R.id.caloricValue));
	}

	/**
	 * Builds a food element whose kJ and macros apply to 100 g; the expected labels scale them by
	 * grams / 100, e.g. 50 g of 1200 kJ → 600 kJ → 143 kcal.
	 */
	static diaryelement food(int uid, int ts, int kj, int grams, double protein, double kh, double fat) {
		Data d = new Data();
		d.amount_measuring_system = "mass (gram)";
		d.amount = 100;
		d.diary_serving_amount = grams;
		d.kj = kj;
		d.protein_gram = protein;
		d.kh_gram = kh;
		d.fat_gram = fat;
		diaryelement e = new diaryelement();
		e.diary_uid = uid;
		e.diary_date = ts;
		e.diaryshortitem = new DiaryShortItem();
		e.diaryshortitem.data = d;
		e.diaryshortitem.description = new Description();
		e.diaryshortitem.description.name = "P" + uid;
		return e;
	}

	@Test
	public void groupsPurgesWeighsAndAddsActivityToRequirement() {
		loginWithProfile();
		DiaryActivity a = start(DiaryActivity.class);
		diaryelement sport = new diaryelement();
		sport.diary_uid = 3;
		sport.diary_date = at(0, 21, 30);
		sport.diary_type = 10;
		sport.diaryactivity = new com.obrilin.fddbscanner.fddb.xml.diary.DiaryActivity();
		sport.diaryactivity.activityname = "Jogging";
		sport.diaryactivity.activityduration = 45;
		sport.diaryactivity.activitykj = 1600;
		DiaryListFragment f = (DiaryListFragment) a.getSupportFragmentManager().findFragmentByTag("diary_list_fragment");
		// The elements are passed out of time order; P1 at 10:59 is expected under breakfast and
		// P2 at 11:00 under lunch, so 11:00 counts as lunch.
		f.fillContent(Arrays.asList(sport, food(2, at(0, 11, 0), 1200, 50, 40, 20, 8), food(1, at(0, 10, 59), 400, 100, 10, 20, 6)), 0);

		// The 21:30 activity forms a late-meal group with negative kcal: 1600 / 4.1868 ≈ 382.
		assertEquals(Arrays.asList("Frühstück (96\u00a0kcal)", "Mittagessen (143\u00a0kcal)", "Spätmahlzeit (-382\u00a0kcal)"), groups(a));
		assertEquals(Arrays.asList("P1 (100\u00a0g)|96 kcal (10.0 g Eiweiß, 20.0 g Kh., 6.0 g Fett)"), children(a, 0));
		assertEquals(Arrays.asList("P2 (50\u00a0g)|143 kcal (20.0 g Eiweiß, 10.0 g Kh., 4.0 g Fett)"), children(a, 1));
		assertEquals(Arrays.asList("Jogging (45 min)|382 kcal verbraucht"), children(a, 2));
		// 96 + 143 = 239 kcal, and 239 / (2006 + 382) ≈ 10%, which the progress bar also shows.
		totals(a, "239 kcal (100%)", "30.0 g (51%)", "30.0 g (51%)", "10.0 g (37%)", "239 kcal von 2006 (+382) kcal (10%)");
		assertEquals(10, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
		assertTrue(f.strShare.contains("51% Eiweiß, 51% Kohlenhydrate und 37% Fett"));

		// An activity entry offers a single action, and the picker keeps the clicked element (uid
		// 3); the screen stays open.
		assertEquals(1, shadowOf(clickChild(a, 2, 0)).getItems().length);
		DiaryItemActionFragment pick = (DiaryItemActionFragment) a.getSupportFragmentManager().findFragmentByTag("actionPicker");
		assertEquals(3, pick.element.diary_uid);
		assertFalse(a.isFinishing());
	}

	@Test
	public void emptyOrMissingDayClearsTheList() {
		loginWithProfile();
		DiaryActivity a = start(DiaryActivity.class);
		DiaryListFragment f = (DiaryListFragment) a.getSupportFragmentManager().findFragmentByTag("diary_list_fragment");
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.expListV);
		f.fillContent(Arrays.asList(food(1, at(0, 8, 0), 400, 100, 10, 20, 6)), 0);
		// An empty list for day −1 still moves the headline to that day but removes the list
		// adapter.
		f.fillContent(new ArrayList<diaryelement>(), -1);
		assertEquals(date(-1), text(a, R.id.headlineTV));
		assertNull(lv.getExpandableListAdapter());
		f.fillContent(Arrays.asList(food(1, at(0, 8, 0), 400, 100, 10, 20, 6)), 0);
		// A null list also removes the adapter and resets the total to 0 kcal.
		f.fillContent(null, 0);
		assertNull(lv.getExpandableListAdapter());
		assertEquals("0 kcal (100%)", text(a, R.id.caloricValue));
	}
}
