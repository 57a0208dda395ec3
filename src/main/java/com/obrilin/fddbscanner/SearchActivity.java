/*
 * Runs one lookup through FDDBMngr chosen by the SEARCH_TYPE extra ("text", "ean", "id" or "list")
 * on a background task, showing an info fragment while it waits. doSearch starts the task, and its
 * onPostExecute hands the result to fetchedItems, fetchedItem or fetchedList. Each of these either
 * shows a message through updateInfo or replaces the info fragment with a SelectItemFragment,
 * which populateResults then fills. The five upper-case fields hold the query and its results, and
 * they are carried across recreation in a SearchActivityState wrapped in Sharable. Picking a
 * result opens AddItemActivity, or for list entries a new "id" search, and the "Alle hinzufügen"
 * menu item sends a whole list to the diary through addListItems.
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
import com.obrilin.fddbscanner.fddb.FDDBMngr.STATUS;
import com.obrilin.fddbscanner.fddb.xml.item.Item;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.list.FilledList;
import com.obrilin.fddbscanner.fddb.xml.list.ListItem;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.DBHelper.FLAG;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SherlockFragmentActivity implements
		SelectItemFragment.OnItemSelectedListener,
		ListPortionFragment.OnListPortionPickedListener {
	/**
	 * Set only by fetchedItems, so it stays null for "id" searches; updateInfo treats null here as
	 * "nothing shown yet".
	 */
	private List<Item> ITEMS;
	private FilledList FILLED_LIST;
	private String SEARCH_TYPE;
	private String SEARCH_CONTENT;
	/**
	 * Forwarded to AddItemActivity; getDouble yields 0.0 when the launching intent has no such
	 * extra.
	 */
	private double AUTOSELECT_SERVING_SIZE;

	/**
	 * Plain holder so that all five fields travel as one object inside a Sharable.
	 */
	private class SearchActivityState {
		List<Item> ITEMS;
		FilledList FILLED_LIST;
		String SEARCH_TYPE;
		String SEARCH_CONTENT;
		double AUTOSELECT_SERVING_SIZE;
	}

	/**
	 * Stores the state under the same key that onCreate reads back.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		SearchActivityState state = new SearchActivityState();
		state.ITEMS = this.ITEMS;
		state.FILLED_LIST = this.FILLED_LIST;
		state.SEARCH_TYPE = this.SEARCH_TYPE;
		state.SEARCH_CONTENT = this.SEARCH_CONTENT;
		state.AUTOSELECT_SERVING_SIZE = this.AUTOSELECT_SERVING_SIZE;
		outState.putParcelable("SEARCH_ACTIVITY_STATE", new Sharable(state));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle state) {
		// The theme has to be set before super.onCreate and setContentView, so the views inflate
		// with it.
		if (useLightTheme()) {
			setTheme(R.style.Theme_Sherlock_Light);
		}
		super.onCreate(state);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setHomeButtonEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// On recreation there are three outcomes: with no search type, go home; with the results
		// missing for the type, show the info fragment and search again; otherwise refill the
		// result fragment. For example, a restored "id" search always has ITEMS null, so it
		// repeats its search.
		if (state != null) {
			Sharable sharable = (Sharable) state.get("SEARCH_ACTIVITY_STATE");
			SearchActivityState newState = (SearchActivityState) sharable.obj();
			if (newState != null) {
				this.ITEMS = newState.ITEMS;
				this.FILLED_LIST = newState.FILLED_LIST;
				this.SEARCH_TYPE = newState.SEARCH_TYPE;
				this.SEARCH_CONTENT = newState.SEARCH_CONTENT;
				this.AUTOSELECT_SERVING_SIZE = newState.AUTOSELECT_SERVING_SIZE;
			}

			if (SEARCH_TYPE == null) {
				goHome();
			} else if ((ITEMS == null && !SEARCH_TYPE.equals("list"))
					|| (FILLED_LIST == null && SEARCH_TYPE.equals("list"))) {
				InfoFragment infoFrag = new InfoFragment();
				// Replace rather than add, because the restored fragment manager may already hold
				// a fragment in the container.
				fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
				fragmentTransaction.commitAllowingStateLoss();
				doSearch();
			} else {
				// Relies on the restored "search_result_fragment" still being in the fragment
				// manager; otherwise the posted lookup goes home.
				populateResults();
			}

		} else {
			// On first launch both type and content are required, or the activity goes home.
			Bundle extras = getIntent().getExtras();
			SEARCH_TYPE = extras.getString("SEARCH_TYPE");
			SEARCH_CONTENT = extras.getString("SEARCH_CONTENT");
			AUTOSELECT_SERVING_SIZE = extras
					.getDouble("AUTOSELECT_SERVING_SIZE");

			if (SEARCH_TYPE == null || SEARCH_CONTENT == null) {
				goHome();
			} else {
				InfoFragment infoFrag = new InfoFragment();
				fragmentTransaction.add(R.id.mainLL, infoFrag, "info_fragment");
				fragmentTransaction.commitAllowingStateLoss();
				doSearch();
			}
		}
	}

	/**
	 * Callers reach this only with ITEMS non-null for item searches, or FILLED_LIST non-null for
	 * lists. The fill is posted to a Handler because commitAllowingStateLoss runs asynchronously.
	 * Looking the tag up straight away could therefore find no fragment yet.
	 */
	private void populateResults() {
		if (SEARCH_TYPE.equals("text") || SEARCH_TYPE.equals("ean")
				|| SEARCH_TYPE.equals("id")) {
			// items -> short items
			List<ShortItem> _SITEMS = new ArrayList<ShortItem>();
			for (Item i : ITEMS) {
				// Compiles because an Item can be stored as a ShortItem; the copy gives the
				// fragment the type it expects.
				_SITEMS.add(i);
			}
			// The anonymous Runnable needs a final reference.
			final List<ShortItem> SITEMS = _SITEMS;

			// fill the fragment once the pending transaction has run
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					SelectItemFragment searchResultFrag = (SelectItemFragment) getSupportFragmentManager()
							.findFragmentByTag("search_result_fragment");
					if (searchResultFrag == null) {
						Log.d("STRANGE", "Fragment not found in Runnable!");
						goHome();
					} else {
						searchResultFrag.fillContent(SITEMS);
					}
				}
			});

		} else if (SEARCH_TYPE.equals("list")) {
			// A null listelements means the list has no entries.
			if (FILLED_LIST.listelements == null) {
				updateInfo("Liste enthält keine Einträge.");
			} else {
				final FilledList _FILLED_LIST = FILLED_LIST;

				// fill the fragment once the pending transaction has run
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						SelectItemFragment searchResultFrag = (SelectItemFragment) getSupportFragmentManager()
								.findFragmentByTag("search_result_fragment");
						if (searchResultFrag == null) {
							Log.d("STRANGE", "Fragment not found in Runnable!");
							goHome();
						} else {
							searchResultFrag.fillContent(_FILLED_LIST);
						}
					}
				});
			}
		}
	}

	/**
	 * Every branch builds its FDDBMngr inside doInBackground and reads getStatus right after the
	 * call. The status is returned to the activity from the task's getActivity() in onPostExecute.
	 */
	private void doSearch() {
		// //////////////////
		// text
		// //////////////////
		if (SEARCH_TYPE.equals("text")) {
			new ManagedAsyncTask<Object, Void, List<Item>>(this) {
				private STATUS status;

				@Override
				protected List<Item> doInBackground(Object... p) {
					FDDBMngr f = new FDDBMngr();
					List<Item> items = f.getItemsByText((String) p[0]);
					this.status = f.getStatus();
					return items;
				}

				@Override
				protected void onPostExecute(List<Item> items) {
					((SearchActivity) getActivity()).fetchedItems(items,
							this.status);
				}
			}.execute(SEARCH_CONTENT);

			// //////////////////
			// ean
			// //////////////////
		} else if (SEARCH_TYPE.equals("ean")) {
			new ManagedAsyncTask<Object, Void, List<Item>>(this) {
				private STATUS status;

				@Override
				protected List<Item> doInBackground(Object... p) {
					FDDBMngr f = new FDDBMngr();
					List<Item> items = f.getItemsByEan((String) p[0]);
					this.status = f.getStatus();
					return items;
				}

				@Override
				protected void onPostExecute(List<Item> items) {
					((SearchActivity) getActivity()).fetchedItems(items,
							this.status);
				}
			}.execute(SEARCH_CONTENT);
			// //////////////////
			// id
			// //////////////////
		} else if (SEARCH_TYPE.equals("id")) {
			new ManagedAsyncTask<Object, Void, Item>(this) {
				private STATUS status;

				@Override
				protected Item doInBackground(Object... p) {
					FDDBMngr f = new FDDBMngr();
					// SEARCH_CONTENT must be a decimal number, e.g. "12345" becomes 12345.
					Item item = f.getItemById(Integer.valueOf((String) p[0]));
					this.status = f.getStatus();
					return item;
				}

				@Override
				protected void onPostExecute(Item item) {
					((SearchActivity) getActivity()).fetchedItem(item,
							this.status);
				}
			}.execute(SEARCH_CONTENT);
			// //////////////////
			// list
			// //////////////////
		} else if (SEARCH_TYPE.equals("list")) {
			// Credentials are read on the UI thread before the task starts, with an empty string
			// when unset. Parameters go in the order username, password, list id.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			final String USERNAME = prefs.getString("username", "");
			final String PASSWORD = prefs.getString("password", "");

			new ManagedAsyncTask<Object, Void, FilledList>(this) {
				private STATUS status;

				@Override
				protected FilledList doInBackground(Object... p) {
					FDDBMngr f = new FDDBMngr();
					FilledList filledList = f.getList((String) p[0],
							(String) p[1], Integer.valueOf((String) p[2]));
					this.status = f.getStatus();
					return filledList;
				}

				@Override
				protected void onPostExecute(FilledList filledList) {
					((SearchActivity) getActivity()).fetchedList(filledList,
							this.status);
				}
			}.execute(USERNAME, PASSWORD, SEARCH_CONTENT);
		}
	}

	/**
	 * The result is stored before the status check, so filledListHasContent must cope with a null
	 * list after a failure.
	 */
	protected void fetchedList(FilledList filledList, STATUS status) {
		this.FILLED_LIST = filledList;
		if (status != STATUS.OK) {
			updateInfo(KGJTools.status2str(status));
		} else {
			this.FILLED_LIST = filledList;
			if (FILLED_LIST.listelements == null) {
				updateInfo("Liste enthält keine Einträge.");
			} else {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Applied to the same transaction before the replace, so both steps commit
				// together.
				KGJTools.infoToResultFragmentTransaction(this, ft);

				SelectItemFragment selectItemFragment = new SelectItemFragment();
				ft.replace(R.id.mainLL, selectItemFragment,
						"search_result_fragment");
				ft.commitAllowingStateLoss();
				// Called right after the commit; its posted Runnable runs once the new fragment is
				// attached.
				populateResults();
			}
		}
	}

	protected void fetchedItems(List<Item> items, STATUS status) {
		this.ITEMS = items;
		// NOT_FOUND is handled like OK, so an empty search shows "Keine Ergebnisse gefunden"
		// instead of a status text.
		if ((status != STATUS.OK) && (status != STATUS.NOT_FOUND)) {
			updateInfo(KGJTools.status2str(status));
		} else {
			if (this.ITEMS == null) {
				updateInfo("Keine Ergebnisse gefunden");
			} else {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				KGJTools.infoToResultFragmentTransaction(this, ft);

				SelectItemFragment selectItemFragment = new SelectItemFragment();
				ft.replace(R.id.mainLL, selectItemFragment,
						"search_result_fragment");
				ft.commitAllowingStateLoss();
				populateResults();
			}
		}
	}

	/**
	 * A single item skips the result list and goes straight to onItemSelected. The activity then
	 * finishes, so Back returns past this screen.
	 */
	protected void fetchedItem(Item item, STATUS status) {
		if ((status != STATUS.OK) && (status != STATUS.NOT_FOUND)) {
			updateInfo(KGJTools.status2str(status));
		} else {
			if (item == null) {
				updateInfo("Keine Ergebnisse gefunden");
			} else {
				onItemSelected(item);
				KGJTools.fadeAnimation(this);
				finish();
			}
		}
	}

	/**
	 * While no results are on screen (ITEMS null and the list has no content), the message goes
	 * into a fresh info fragment, written after its transaction runs. Otherwise the results stay
	 * and the message is a toast. For example, after adding all list items the list has content,
	 * so the success text is a toast.
	 */
	private void updateInfo(final String string) {
		if (ITEMS == null && !filledListHasContent()) {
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
					} else {
						infoFrag.update(string);
					}
				}
			});
		} else {
			KGJTools.lToast(this, string);
		}
	}

	/**
	 * True only when both FILLED_LIST and its listelements are non-null; the catch turns a null
	 * FILLED_LIST into false.
	 */
	private boolean filledListHasContent() {
		boolean hasContent = false;
		try {
			if (FILLED_LIST.listelements != null) {
				hasContent = true;
			}
		} catch (NullPointerException e) {
		}
		return hasContent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu entry exists only for list searches. Its title is also how
		// onOptionsItemSelected recognises it, so both strings must match.
		if (this.SEARCH_TYPE.equals("list")) {
			if (useLightTheme()) {
				menu.add("Alle hinzufügen")
						.setIcon(
								R.drawable.light_1_navigation_accept)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.add("Alle hinzufügen")
						.setIcon(R.drawable.ic_action_done)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void goHome() {
		KGJTools.goHome(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			return true;

		default:
			// Matched by title, since the item was added without an id.
			if (item.getTitle().toString().equals("Alle hinzufügen")) {
				if (!filledListHasContent()) {
					KGJTools.makeToast(this, "Liste hat (noch) keine Einträge.");
				} else {
					// Allows at most 10 elements: 10 proceeds, 11 gets the toast.
					if (FILLED_LIST.listelements.size() < 11) {
						// Zero servings adds each entry once without asking. Otherwise the
						// dialog's choice returns through OnListPortionPicked.
						if (FILLED_LIST.numberofservings == 0) {
							addListItems(1);
						} else {
							ListPortionFragment newFragment = new ListPortionFragment();
							newFragment.show(getSupportFragmentManager(),
									"actionPicker");
						}
					} else {
						KGJTools.makeToast(this,
								"Zur Zeit können max. 10 Listenelemente auf einmal hinzugefügt werden (API muss angepasst werden)");
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * factor is the number of portions. The task's parameters are username, password, list, factor
	 * and timestamp, in the order the casts in doInBackground expect.
	 */
	private void addListItems(int factor) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String USERNAME = prefs.getString("username", "");
		final String PASSWORD = prefs.getString("password", "");

		KGJTools.makeToast(this, "Füge " + factor + " Portion(en) zum Tagebuch hinzu...");
		new ManagedAsyncTask<Object, Void, Boolean>(this) {
			private STATUS status;

			@Override
			protected Boolean doInBackground(Object... p) {
				FDDBMngr f = new FDDBMngr();
				Boolean bool = f._addAllListItems((String) p[0],
						(String) p[1], (FilledList) p[2], (Integer) p[3],
						(Integer) p[4]);
				this.status = f.getStatus();
				return bool;
			}

			@Override
			protected void onPostExecute(Boolean bool) {
				((SearchActivity) getActivity()).addedListItems(bool,
						this.status);
			}
		}.execute(USERNAME, PASSWORD, FILLED_LIST, factor,
				KGJTools.getTimestamp());
	}

	/**
	 * Only the status decides the message; the Boolean result is not read.
	 */
	protected void addedListItems(Boolean bool, STATUS status) {
		if (status == STATUS.OK) {
			updateInfo("Alle Produkte erfolgreich hinzugefügt");
		} else {
			updateInfo("Fehler: " + KGJTools.status2str(status));
		}
	}

	@Override
	public void OnListPortionPicked(int portionNumber) {
		addListItems(portionNumber);
	}

	private boolean useLightTheme() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String theme = prefs.getString("theme", "DARK");
		if (theme.equals("LIGHT")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires the HAS_PROFILE flag to equal "yes". It opens another instance of this activity as
	 * an "id" search for the entry, passing the entry's serving so that instance can forward it to
	 * AddItemActivity.
	 */
	@Override
	public void onItemSelected(ListItem item) {
		// Check if profile & login already set
		DBHelper db = new DBHelper(this);
		db.open();
		String HAS_PROFILE = db.getFlag(FLAG.HAS_PROFILE);
		db.close();
		if (!HAS_PROFILE.equals("yes")) {
			updateInfo(getResources().getString(
					R.string.error_add_login_and_profile));
		} else {
			Intent i = new Intent(this, SearchActivity.class);
			i.putExtra("SEARCH_TYPE", "id");
			i.putExtra("SEARCH_CONTENT", String.valueOf(item.itemid));
			i.putExtra("AUTOSELECT_SERVING_SIZE", item.serving);
			startActivity(i);
			KGJTools.standardForwardAnimation(this);
		}
	}

	/**
	 * Same profile check; the item travels wrapped in Sharable along with this activity's serving
	 * size.
	 */
	@Override
	public void onItemSelected(ShortItem item) {
		// Check if profile & login already set
		DBHelper db = new DBHelper(this);
		db.open();
		String HAS_PROFILE = db.getFlag(FLAG.HAS_PROFILE);
		db.close();
		if (!HAS_PROFILE.equals("yes")) {
			updateInfo(getResources().getString(
					R.string.error_add_login_and_profile));
		} else {
			Intent intent = new Intent(this, AddItemActivity.class);
			intent.putExtra("ITEM", new Sharable(item));
			intent.putExtra("AUTOSELECT_SERVING_SIZE", AUTOSELECT_SERVING_SIZE);
			startActivity(intent);
			KGJTools.standardForwardAnimation(this);
		}
	}

	@Override
	public void onItemLongClick(ListItem item) {
	}

	@Override
	public void onItemLongClick(ShortItem item) {
	}

	/**
	 * The animation follows super so it applies to the closing transition.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		KGJTools.backPressedAnimation(this);
	}

}
