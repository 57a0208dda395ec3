/*
 * Shows the user's lists fetched from the FDDB server and lets the user open one in
 * SearchActivity. On start an InfoFragment holds the status text while downloadLists runs a
 * background request with the stored credentials. The result goes to fetchedLists, which
 * optionally sorts it and calls populateLists to swap in a SelectListFragment.
 * HAS_DOWNLOADED_LISTS and LIST_LIST are shared by these steps and survive recreation through a
 * Sharable in the saved Bundle, so a restored activity with lists refills them without a network
 * call. Until lists exist, updateInfo writes messages into the InfoFragment; after that, it shows
 * them as toasts.
 */
package com.obrilin.fddbscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.fddb.xml.list.BasicList;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity for user to select an FDDB-List
 * 
 */
public class SelectListActivity extends SherlockFragmentActivity implements
		SelectListFragment.OnBasicListSelectedListener {
	/**
	 * Snapshot of both cache fields, wrapped in a Sharable so it can be put into the saved-state
	 * Bundle as one parcelable.
	 */
	private class SelectListActivityState {
		Boolean HAS_DOWNLOADED_LISTS;

		List<BasicList> LIST_LIST;
	}

	/**
	 * Cache: Fetched Lists
	 */
	private List<BasicList> LIST_LIST;

	/**
	 * Has the Activity downloaded the user's FFDB-lists
	 */
	private Boolean HAS_DOWNLOADED_LISTS = false;

	/**
	 * Saves the flag and the list under "SELECT_LIST_ACTIVITY_STATE". onCreate reads the same key,
	 * so the two strings must stay equal.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SelectListActivityState state = new SelectListActivityState();
		state.HAS_DOWNLOADED_LISTS = HAS_DOWNLOADED_LISTS;
		state.LIST_LIST = LIST_LIST;
		outState.putParcelable("SELECT_LIST_ACTIVITY_STATE", new Sharable(
				state));

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the views are
		// inflated with the default theme.
		if (useLightTheme()) {
			setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setHomeButtonEnabled(true);

		if (savedInstanceState != null) {
			Sharable sharable = (Sharable) savedInstanceState
					.get("SELECT_LIST_ACTIVITY_STATE");
			// If obj() returns null, the fields keep their defaults (false and null) and the
			// branch below downloads again.
			SelectListActivityState newState = (SelectListActivityState) sharable
					.obj();
			if (newState != null) {
				HAS_DOWNLOADED_LISTS = newState.HAS_DOWNLOADED_LISTS;
				LIST_LIST = newState.LIST_LIST;
			}
			if (!HAS_DOWNLOADED_LISTS) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				InfoFragment infoFrag = new InfoFragment();
				// On recreation the fragment manager may already have restored a fragment into
				// mainLL, so replace is used instead of add to avoid stacking two.
				fragmentTransaction.replace(R.id.mainLL, infoFrag,
						"info_fragment");
				fragmentTransaction.commitAllowingStateLoss();

				downloadLists();
			} else {
				populateLists();
			}
		} else {
			if (!HAS_DOWNLOADED_LISTS) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				InfoFragment infoFrag = new InfoFragment();
				// On a first start the container is empty, so add is enough here.
				fragmentTransaction.add(R.id.mainLL, infoFrag, "info_fragment");
				fragmentTransaction.commitAllowingStateLoss();

				downloadLists();
			} else {
				populateLists();
			}
		}

	}

	/**
	 * Populates SelectListFragment with the fetched Lists
	 */
	private void populateLists() {
		// Replaces whatever fragment is shown in mainLL with a new SelectListFragment. It then
		// fills that fragment with LIST_LIST once the transaction has run.
		FragmentManager fm = getSupportFragmentManager();
		SelectListFragment selectListFragment = new SelectListFragment();
		FragmentTransaction ft = fm.beginTransaction();
		KGJTools.infoToResultFragmentTransaction(this, ft);
		ft.replace(R.id.mainLL, selectListFragment, "select_list_fragment")
				.commitAllowingStateLoss();

		// commitAllowingStateLoss only schedules the transaction, so the fragment and its view do
		// not exist yet. The Runnable is queued behind the commit on the main thread, so the
		// lookup and fillContent run after the fragment has been added.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				SelectListFragment sListFragment = (SelectListFragment) getSupportFragmentManager()
						.findFragmentByTag("select_list_fragment");
				// If the tagged fragment cannot be found, the activity leaves to the home screen
				// instead of showing an empty screen.
				if (sListFragment == null) {
					Log.d("STRANGE", "Fragment not found in Runnable!");

					goHome();
				} else
					sListFragment.fillContent(LIST_LIST);
			}
		});

	}

	/**
	 * Downloads Lists asynchronously. Notifies activity via fetchedLists()
	 */
	private void downloadLists() {
		// Credentials come from the default preferences, and an empty string means the value was
		// never set.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String USERNAME = prefs.getString("username", ""), PASSWORD = prefs
				.getString("password", "");

		// With either value missing, only the login error is shown and no request is made.
		if (USERNAME.equals("") || PASSWORD.equals("")) {
			updateInfo(getResources().getString(R.string.error_add_login));
			return;
		}

		// The request runs off the main thread. onPostExecute hands the list and the status to
		// fetchedLists on the activity returned by getActivity().
		new ManagedAsyncTask<Object, Void, List<BasicList>>(this) {
			private FDDBMngr.STATUS status;

			@Override
			protected List<BasicList> doInBackground(Object... args) {
				FDDBMngr f = new FDDBMngr();
				List<BasicList> basicListList = f.getListList((String) args[0],
						(String) args[1]);
				// The status is read on the background thread and kept in a task field, because
				// onPostExecute can only receive the list.
				status = f.getStatus();
				return basicListList;
			}

			@Override
			protected void onPostExecute(List<BasicList> basicListList) {
				((SelectListActivity) getActivity()).fetchedLists(
						basicListList, status);
			}
		}.execute(USERNAME, PASSWORD);

	}

	/**
	 * Call Back method to handle fetched Lists
	 * 
	 * @param basicListList
	 *            fetched Lists
	 * @param status
	 *            documents status of fetching
	 * @see downloadLists()
	 */
	protected void fetchedLists(List<BasicList> basicListList,
			FDDBMngr.STATUS status) {
		// Only an OK status is a success. A null list with OK means the user has no lists, which
		// gives an info message and leaves the flag false. Any other status gives an error text
		// from status2str.
		if (status == FDDBMngr.STATUS.OK) {
			if (basicListList == null)
				updateInfo("Es wurden noch keine Listen auf fddb.info angelegt.");
			else {
				LIST_LIST = basicListList;
				// The flag is set before populateLists, so later messages (such as a failed
				// refresh) become toasts and no longer replace the list on screen.
				HAS_DOWNLOADED_LISTS = true;
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				// "sort_alphabetically" defaults to true. The list is sorted in place, ignoring
				// case, so names "b", "A", "c" become "A", "b", "c". The fragment then receives
				// the same ordered list that LIST_LIST holds.
				if (prefs.getBoolean("sort_alphabetically", true)) {
					Collections.sort(LIST_LIST, new Comparator<BasicList>() {
						@Override
						public int compare(BasicList b1, BasicList b2) {
							return b1.getName().compareToIgnoreCase(
									b2.getName());
						}
					});
				}
				populateLists();
			}
		} else {
			updateInfo("Fehler beim Abrufen: " + KGJTools.status2str(status));
		}
	}

	/**
	 * Updates displayed Info. Toasts update if current Fragment is not
	 * InfoFragment. See also: {@link KGJTools.lToast()}
	 * 
	 * @param s
	 *            message to display / toast
	 * 
	 */
	private void updateInfo(final String s) {
		// Before any download succeeds, the message replaces mainLL with a fresh InfoFragment and
		// is written into it after the posted commit has run, the same way as in populateLists.
		if (!HAS_DOWNLOADED_LISTS) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			InfoFragment infoFrag = new InfoFragment();
			fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
			fragmentTransaction.commitAllowingStateLoss();

			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					InfoFragment infoFrag = (InfoFragment) getSupportFragmentManager()
							.findFragmentByTag("info_fragment");
					if (infoFrag == null) {
						Log.d("STRANGE", "Fragment not found in Runnable!");
						goHome();
					} else
						infoFrag.update(s);
				}
			});
		} else
			KGJTools.lToast(this, s);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is added without an id, and onOptionsItemSelected recognizes it by its
		// title text, so both strings must match.
		if (useLightTheme())
			menu.add("Aktualisieren")
					.setIcon(R.drawable.light_1_navigation_refresh)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		else
			menu.add("Aktualisieren")
					.setIcon(R.drawable.ic_action_refresh)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			break;
		default:
			// A refresh downloads again. Once lists are shown, errors appear as toasts and a
			// success rebuilds the list fragment.
			if (item.getTitle().toString().equals("Aktualisieren"))
				downloadLists();
			else
				returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Returns to mainactivity, destroys itself using KGJTools.goHome(Activity)
	 * 
	 * @see KGJTools.goHome(Activity)
	 */
	public void goHome() {
		KGJTools.goHome(this);
	}

	/**
	 * Initiates a new SearchActivity, searching BasicList
	 */
	@Override
	public void onBasicListSelected(BasicList basicList) {
		// SearchActivity receives the search type "list" and the list's listid as a string.
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("SEARCH_TYPE", "list");
		intent.putExtra("SEARCH_CONTENT", String.valueOf(basicList.listid));
		startActivity(intent);
		KGJTools.standardForwardAnimation(this);
	}

	@Override
	public void onBasicListLongClick(BasicList basicList) {

	}

	private boolean useLightTheme() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// "theme" defaults to "DARK", and only the exact value "LIGHT" selects the light theme.
		String theme = prefs.getString("theme", "DARK");
		return theme.equals("LIGHT");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back animation runs after super.onBackPressed has finished the activity.
		KGJTools.backPressedAnimation(this);
	}
}
