package com.obrilin.fddbscanner;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import fddb.standin.FddbApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app in its host (README): the FDDB stand-in on 127.0.0.1, the app's settings
 * pointing at it, and FddbScannerActivity launched as Android would launch it. Prints the main
 * screen. Not a test: the test command does not pick it up; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		FddbApiStandIn api = new FddbApiStandIn(0);
		System.setProperty("fddb.api", api.getApiUrl());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", api.getAccountEmail()).putString("password", api.getAccountPassword()).commit();

		FddbScannerActivity main = Robolectric.buildActivity(FddbScannerActivity.class).setup().get();

		System.out.println("FDDB API: " + api.getApiUrl() + " (" + api.getAccountEmail() + ")");
		System.out.println("== " + main.getTitle() + " ==");
		EditText etSearch = (EditText) main.findViewById(R.id.etSearch);
		System.out.println("[" + etSearch.getHint() + "] [" + ((Button) main.findViewById(R.id.btnSearch)).getText() + "]");
		ListView lv = (ListView) main.findViewById(R.id.lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			System.out.println(" - " + lv.getAdapter().getItem(i));
		api.stop();
	}
}
