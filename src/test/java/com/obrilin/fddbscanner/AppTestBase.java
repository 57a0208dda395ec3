package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilin.fddbscanner.tools.DBHelper;

import fddb.standin.FddbApiStandIn;

import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the FDDB stand-in of stubs/, started once on 127.0.0.1
 * and reset before each test. Background tasks run on the calling thread; idle() delivers their
 * results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static FddbApiStandIn api;
	Application app;

	@Before
	public void setUpApp() throws IOException {
		if (api == null) {
			api = new FddbApiStandIn(0);
			System.setProperty("fddb.api", api.getApiUrl());
		} else {
			api.reset();
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	void login() {
		prefs().edit().putString("username", api.getAccountEmail()).putString("password", api.getAccountPassword()).commit();
	}

	/** Logs in and downloads the profile through the profile screen, as a user does first. */
	void loginWithProfile() {
		login();
		start(ProfileActivity.class);
		assertEquals("yes", flag(DBHelper.FLAG.HAS_PROFILE));
		next();
	}

	String flag(DBHelper.FLAG flag) {
		DBHelper db = new DBHelper(app);
		db.open();
		String value = db.getFlag(flag);
		db.close();
		return value;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The intent that the app started last, or null. */
	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the activity that the app asked for last, which must be of this class. */
	<T extends Activity> T follow(Class<T> cls) {
		Intent intent = next();
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks the options menu item with this title, through the activity's own menu code. */
	static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the screen's InfoFragment. */
	static String info(Activity activity) {
		return text(activity, R.id.infoText);
	}

	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	static String rowText(ListView lv, int position, int id) {
		return ((TextView) row(lv, position).findViewById(id)).getText().toString();
	}

	static void click(ListView lv, int position) {
		lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
		idle();
	}
}
