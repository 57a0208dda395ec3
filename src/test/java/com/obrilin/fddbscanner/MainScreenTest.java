/*
 * Exercises the start screen FddbScannerActivity: its menu rows and where each leads, the text
 * search, barcode scanning through the ZXing IntentIntegrator, the dialog offering the pro key
 * once the diary counter reaches 50, and the targeting in the ad request. Started intents are read
 * with next(). Scanner results are fed back through the Robolectric activity shadow as if the
 * scanner app had answered. MarkAndEanTest also uses addScanner and handBack.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {
	/**
	 * Targets of rows 0 to 7 in display order; a ninth row, shown only with additional_site_link,
	 * opens a web page.
	 */
	static final Class<?>[] SCREENS = {DiaryActivity.class, FavoritesActivity.class, SelectListActivity.class,
			SelectActivityActivity.class, WeightActivity.class, ProfileActivity.class, PrefsActivity.class, AboutActivity.class};

	@Test
	public void entriesAndSearch() {
		assertEquals(8, ((ListView) start(FddbScannerActivity.class).findViewById(R.id.lv)).getAdapter().getCount());
		prefs().edit().putBoolean("additional_site_link", true).commit();
		FddbScannerActivity a = start(FddbScannerActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.lv);
		assertEquals(9, lv.getAdapter().getCount());
		for (int i = 0; i < SCREENS.length; i++) {
			click(lv, i);
			assertEquals(SCREENS[i].getName(), next().getComponent().getClassName());
		}
		click(lv, 8);
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://fddb.mobi", web.getDataString());

		EditText et = (EditText) a.findViewById(R.id.etSearch);
		et.setText("müsli");
		a.findViewById(R.id.btnSearch).performClick();
		Intent search = next();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("text", search.getStringExtra("SEARCH_TYPE"));
		assertEquals("müsli", search.getStringExtra("SEARCH_CONTENT"));
		// Empty and whitespace-only input both toast instead of starting a search.
		for (String blank : new String[] {"", "  "}) {
			et.setText(blank);
			a.findViewById(R.id.btnSearch).performClick();
			assertEquals("Bitte Produktnamen eingeben", toast());
			assertNull(next());
		}
	}

	/**
	 * Registers a resolver entry for the scan action so the integrator finds a scanner; the scan
	 * test then checks that no dialog appeared.
	 */
	static void addScanner(Activity a) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(scan, ri);
	}

	/** Takes the scan intent that the screen started and hands the scanner's result back (null: cancelled). */
	static void handBack(Activity a, String code) {
		// Both reads take the scan intent off the shadow's queues, so a later next() sees only
		// what the screen started in answer to the result.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(a).getNextStartedActivity().getAction());
		// The result below is delivered with the same request code the scan was started with.
		assertEquals(IntentIntegrator.REQUEST_CODE, r.requestCode);
		if (code == null)
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		else
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	static void scan(Activity a, String code) {
		menu(a, "Scannen");
		handBack(a, code);
	}

	@Test
	public void scan() {
		FddbScannerActivity a = start(FddbScannerActivity.class);
		addScanner(a);
		scan(a, "4001234000039");
		assertNull(ShadowDialog.getLatestDialog());
		Intent search = next();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("text", search.getStringExtra("SEARCH_TYPE"));
		assertEquals("4001234000039", search.getStringExtra("SEARCH_CONTENT"));

		// With USE_WEBSITE the code goes to the mobile site as a search parameter instead of to
		// the in-app search.
		prefs().edit().putString("scan_behavior", "USE_WEBSITE").commit();
		scan(a, "4001234000039");
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://fddb.mobi/?cat=mobile-de&search=4001234000039", web.getDataString());

		// Non-numeric codes and cancelled scans only toast and start nothing.
		scan(a, "abc");
		assertEquals("Gescannter Code ist keine Zahl!", toast());
		scan(a, null);
		assertEquals("Scan nicht erfolgreich!", toast());
		assertNull(next());
	}

	@Test
	public void proAdviceChoices() {
		// Index c describes one run: the choice, the button pressed (0 means the dialog is
		// cancelled), and the expected flag and counter afterwards.
		String[] choices = {"Ja", "Nicht jetzt", "Nein", "cancel"};
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, 0};
		boolean[] dontShow = {true, false, true, false};
		// Ja and Nein keep the counter at 50 and set the don't-show flag; Nicht jetzt and
		// cancelling reset the counter to 0, below the threshold, and leave the flag off.
		int[] counter = {50, 0, 50, 0};
		for (int c = 0; c < choices.length; c++) {
			// clear() removes the previous run's result, so each choice starts from counter 50 and
			// no flag.
			prefs().edit().clear().putInt("counter_diary_opened", 50).commit();
			FddbScannerActivity a = start(FddbScannerActivity.class);
			assertNotNull(a.getSupportFragmentManager().findFragmentByTag("rmmFragment"));
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			if (buttons[c] == 0) {
				d.cancel();
			} else {
				assertEquals(choices[c], d.getButton(buttons[c]).getText().toString());
				d.getButton(buttons[c]).performClick();
			}
			idle();
			assertEquals(choices[c], dontShow[c], prefs().getBoolean("counter_diary_dont_show_again", false));
			assertEquals(choices[c], counter[c], prefs().getInt("counter_diary_opened", -1));
			Intent market = next();
			// Only Ja opens the store page of the key package.
			if (c == 0)
				assertEquals("market://details?id=com.obrilin.fddbscanner.prokey", market.getDataString());
			else
				assertNull(choices[c], market);
		}

		prefs().edit().clear().putInt("counter_diary_opened", 50).commit();
		// Makes Robolectric refuse intents that no activity handles, so opening the store fails
		// and the screen falls back to a toast, still setting the flag.
		shadowOf(app).checkActivities(true);
		start(FddbScannerActivity.class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Konnte PlayStore nicht öffnen", toast());
		assertTrue(prefs().getBoolean("counter_diary_dont_show_again", false));
	}

	@Test
	public void proAdviceThresholdAndAds() {
		// 49 is one below the threshold, so no dialog fragment is added.
		prefs().edit().putInt("counter_diary_opened", 49).commit();
		FddbScannerActivity a = start(FddbScannerActivity.class);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("rmmFragment"));
		AdRequest request = ((AdView) a.findViewById(R.id.adView)).getLastRequest();
		// Without a profile the request still carries FEMALE and no birthday.
		assertEquals(AdRequest.Gender.FEMALE, request.getGender());
		assertNull(request.getBirthday());

		// The don't-show flag wins even with the counter above the threshold.
		prefs().edit().putInt("counter_diary_opened", 80).putBoolean("counter_diary_dont_show_again", true).commit();
		assertNull(start(FddbScannerActivity.class).getSupportFragmentManager().findFragmentByTag("rmmFragment"));

		loginWithProfile();
		// With a profile, gender and birth year come from the downloaded profile.
		request = ((AdView) start(FddbScannerActivity.class).findViewById(R.id.adView)).getLastRequest();
		assertEquals(AdRequest.Gender.MALE, request.getGender());
		assertEquals(1985, request.getBirthday().get(java.util.Calendar.YEAR));
	}
}
