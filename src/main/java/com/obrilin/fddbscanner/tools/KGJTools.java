/*
 * Static helpers shared by the activities: toasts, kJ/kcal conversion, epoch-second timestamps
 * computed with a Europe/Berlin calendar, theme and animation preferences, detection of a separate
 * pro-key package, and ad setup. setupAds opens a DBHelper to read the stored gender and birthday
 * for ad targeting, and closes it before the ad is loaded. Each animation helper reads the
 * "use_animations" preference, defaulting to true, and changes the transition only when it is set.
 */
package com.obrilin.fddbscanner.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obrilin.fddbscanner.FddbScannerActivity;
import com.obrilin.fddbscanner.R;
import com.obrilin.fddbscanner.fddb.FDDBMngr;

import java.util.Calendar;
import java.util.TimeZone;

public class KGJTools {

	/**
	 * Shows a long toast, the same as lToast.
	 */
	public static void makeToast(Context c, String text) {
		Toast toast = Toast.makeText(c, text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void lToast(Context c, String text) {
		Toast toast = Toast.makeText(c, text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void sToast(Context c, String text) {
		Toast toast = Toast.makeText(c, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Divides by 4.1868 kJ per kcal and rounds, e.g. 1000 kJ gives 238.84, returned as 239.
	 */
	public static int kj2kcal(double kj) { return double2int(kj / 4.1868); }

	/**
	 * Multiplies by 4.1868 and rounds, e.g. 100 kcal gives 418.68, returned as 419.
	 */
	public static int kcal2kj(double kcal) { return double2int(kcal * 4.1868); }
	
	/**
	 * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
	 */
	public static int double2int(double dbl) { return (int) Math.round(dbl); }

	public static String status2str(FDDBMngr.STATUS status) {

		// Any status other than FORBIDDEN is shown by its enum name.
		String msg = "" + status;

		if (status == FDDBMngr.STATUS.FORBIDDEN)
			msg = "Der Benutzername oder das Passwort ist falsch - FORBIDDEN";

		return msg;
	}

	/**
	 * Takes epoch seconds and returns {day, month, year} in Berlin time, e.g. 0 is 01:00 on 1
	 * January 1970 there, giving {1, 1, 1970}.
	 */
	public static int[] timestamp2date(int _timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        // The long cast before multiplying keeps seconds times 1000 from overflowing int.
        cal.setTimeInMillis((long) _timestamp * 1000);
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		return new int[]{day,month,year};
	}
	
	public static int getTimestamp() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
	    long millis = calendar.getTimeInMillis();
		// Milliseconds are divided down to seconds to match the int timestamps that timestamp2date
		// takes.
		return (int) (millis / 1000L);
	}
	
	public static long getTimestampInMs() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
	    long millis = calendar.getTimeInMillis();
		return millis;
	}
	
	/**
	 * Shifts today by DATE_DIFFERENCE days and sets the Berlin-time hour and minute; seconds and
	 * milliseconds keep their current values, so (-1, 8, 0) gives yesterday at 08:00 plus the
	 * current seconds.
	 */
	public static int getTimestamp(int DATE_DIFFERENCE, int HOUR, int MINUTE) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		calendar.add(Calendar.DATE, DATE_DIFFERENCE);
		calendar.set(Calendar.HOUR_OF_DAY, HOUR);
		calendar.set(Calendar.MINUTE, MINUTE);
	    long millis = calendar.getTimeInMillis();
		return (int) (millis / 1000L);
	}
	
	public static boolean useLightTheme(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference falls back to DARK; only the exact value LIGHT selects the light
		// theme.
		String theme = preferences.getString("theme", "DARK");
		
		return theme.equals("LIGHT");
	}
	
	public static boolean isPro(Activity act) {
		PackageManager pacman = act.getPackageManager();
		
		// Pro status is granted when the installed prokey package is signed with the same
		// certificate as this app; a missing package gives a non-match and thus false.
		int signatureMatch = pacman.checkSignatures(act.getPackageName(), "com.obrilin.fddbscanner.prokey");
		
		if(signatureMatch == PackageManager.SIGNATURE_MATCH){
			Log.d("licensing", "Pro key detected, thank you for supporting the development :)");
			return true;
		} else {
			Log.d("licensing", "Free version");
			return false;
		}
	}
	
	public static void setupAds(Activity act, View root, int layoutid, int adViewid) {
		AdView adView;
		LinearLayout lL;
		// With no root the views are looked up in the activity's layout, otherwise inside the
		// given view, e.g. a fragment's.
		if (root == null) {
			adView = (AdView) act.findViewById(adViewid);
			lL = (LinearLayout) act.findViewById(layoutid);
		} else{
			adView = (AdView) root.findViewById(adViewid);
			lL = (LinearLayout) root.findViewById(layoutid);
		}
		if (!isPro(act)) {
			AdRequest adRequest = new AdRequest();
			try {
				DBHelper helper = new DBHelper(act);
				helper.open();
				String gender = helper.getProfileValue(DBHelper.PROFILE_KEY.gender);
				String birthday = helper.getProfileValue(DBHelper.PROFILE_KEY.birthday);
				helper.close();
				// Any gender other than "m", including an empty unset value, is sent as female.
				if (gender.equals("m")) {
					adRequest.setGender(AdRequest.Gender.MALE);
				} else {
					adRequest.setGender(AdRequest.Gender.FEMALE);
				}
				
				// The birthday is expected as three dot-separated parts with the year last, e.g.
				// "24.12.1985" targets 1 January 1985.
				String[] birthdayArray = birthday.split("\\.");
				if (birthdayArray.length == 3) {
					int year = Integer.valueOf(birthdayArray[2]);
					Calendar cal = Calendar.getInstance();
					cal.set(year, 0, 1);
					adRequest.setBirthday(cal);
				}
			} catch (Exception e) {}
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adRequest.addTestDevice("9911BD81150918FE0BA3553CD05B1577");
			adView.loadAd(adRequest);
		} else {
			// Pro users get the ad view removed from its layout and destroyed.
			lL.removeView(adView);
			adView.destroy();
		}
	}

	public static void goHome(Activity act) {
		Intent homeIntent = new Intent(act, FddbScannerActivity.class);
		// CLEAR_TOP finishes the activities above an existing FddbScannerActivity instead of
		// stacking a new one on top of them.
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		act.startActivity(homeIntent);

		boolean use_animations = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("use_animations", true);
		if (use_animations)
		{
			// overridePendingTransition has to follow startActivity to apply to this transition.
			act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	public static void backPressedAnimation(Activity act) {
		boolean use_animations = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("use_animations", true);
		if (use_animations)
		{
			// Meant to be called right after a back navigation so that this transition takes the
			// override.
			act.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	public static void standardForwardAnimation(Activity act) {
		boolean use_animations = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("use_animations", true);
		if (use_animations)
		{
			act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	public static void fadeAnimation(Activity act) {
		boolean use_animations = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("use_animations", true);
		if (use_animations)
		{
			act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	public static void infoToResultFragmentTransaction(Activity act, FragmentTransaction ft) {
		boolean use_animations = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("use_animations", true);
		
		if (use_animations) {
			// Only sets the transaction's animations; the caller still has to commit it.
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);	
		}
	}
}
