/*
 * Shows the user's marked products either from the local database copy or, when none is stored or
 * an update is flagged, by fetching them in the background with the stored login. A fetch ends in
 * fetchedFavs, which sorts, stores and hands the list to populateFavorites, or shows a message
 * through updateInfo. ITEMS and HAS_DOWNLOADED_FAVORITES are shared by these steps and carried
 * across recreation through the saved instance state. Fragments are swapped in one container, and
 * their content is set in a posted Runnable after the transaction has been committed. A long-click
 * offers removal, which on success flags an update and fetches again.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.list.ListItem;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesActivity extends SherlockFragmentActivity implements SelectItemFragment.OnItemSelectedListener, ChooserFragment.ChooserFragmentInterface {
	
	/**
	 * Cached list shown in the list fragment; null means populateFavorites must read it from the
	 * database.
	 */
	private List<ShortItem> ITEMS;
	/**
	 * True once a fetch returned items, here or in restored state; updateInfo then shows messages
	 * as toasts instead of replacing the list with the info fragment.
	 */
	private Boolean HAS_DOWNLOADED_FAVORITES = false;
	
	/**
	 * Save member variables to the instance state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both fields are wrapped in one object so onCreate can restore them from the same key.
		FavoritesActivityState state = new FavoritesActivityState();
		state.HAS_DOWNLOADED_FAVORITES = HAS_DOWNLOADED_FAVORITES;
		state.ITEMS = ITEMS;
		outState.putParcelable("FAVORITES_ACTIVITY_STATE", new Sharable(state));
		super.onSaveInstanceState(outState);
	}
	/**
	 * Set theme, show FragmentLayout component
	 */
	@Override
	protected void onCreate(Bundle state){
		if (useLightTheme()) { setTheme(R.style.Theme_Sherlock_Light); }
		
        super.onCreate(state);
        
        setContentView(R.layout.fragment_container);
        
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);

        // The database flags hold the strings "yes" or "no"; any value other than "yes" counts as
        // false.
        Boolean hasFavorites = false;
        DBHelper db = new DBHelper(this);
        db.open(); {
        	if (db.getFlag(DBHelper.FLAG.HAS_FAVORITES).equals("yes")) { hasFavorites = true; }
        }
        Boolean needsFavoritesUpdate = false;
        if (db.getFlag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE).equals("yes")) { needsFavoritesUpdate = true; }
        db.close();
        
        if (state != null) {
        	// onSaveInstanceState stores this key on every call, so a non-null bundle is expected
        	// to contain it.
        	Sharable sharable = (Sharable)state.get("FAVORITES_ACTIVITY_STATE");
            FavoritesActivityState newState = (FavoritesActivityState)sharable.obj();
        	
            if (newState != null) {
            	HAS_DOWNLOADED_FAVORITES = newState.HAS_DOWNLOADED_FAVORITES;
	        	ITEMS = newState.ITEMS;
            }
        	// A stored list with no pending update is shown without any network access.
        	if (hasFavorites && !needsFavoritesUpdate) {
        		populateFavorites();
        	} else {
        		{
        			// On recreation a fragment may already occupy the container, so replace is
        			// used here, while the first start below uses add.
        			FragmentManager fragmentManager = getSupportFragmentManager();
        			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        			InfoFragment infoFrag = new InfoFragment();
        			fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
        			fragmentTransaction.commitAllowingStateLoss();
        		}
        		// The result arrives later in fetchedFavs through the background task.
        		downloadFavorites();
        	}
        } else {
        	if (hasFavorites && !needsFavoritesUpdate) {
        		populateFavorites();
        	} else {
        		{
        			FragmentManager fragmentManager = getSupportFragmentManager();
        			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        			InfoFragment infoFrag = new InfoFragment();
        			fragmentTransaction.add(R.id.mainLL, infoFrag, "info_fragment");
        			fragmentTransaction.commitAllowingStateLoss();
        		}
        		downloadFavorites();
        	}
        }
	}
	/**
	 * Populate the SelectItemFragment component. Can be run several times
	 * (though usually it's only run once).
	 */
	private void populateFavorites() {
		// A final reference is needed so the posted Runnable can capture the list.
		final List<ShortItem> _ITEMS;
		// The in-memory list wins, so a restored or just-fetched list skips the database read.
		if (ITEMS != null) {
			_ITEMS = ITEMS; 
		} else {
			DBHelper db = new DBHelper(this);
			db.open(); {
				ITEMS = db.getFavoriteItems();
				_ITEMS = ITEMS;
			} db.close();
		}
		// Do not run fillContent() here (executed asynchronuously and might be too early)
		FragmentManager fm = getSupportFragmentManager();
		SelectItemFragment selectItemFragment = new SelectItemFragment();
    	FragmentTransaction ft = fm.beginTransaction();
    	
    	// The helper adds its changes to the same transaction before it is committed.
    	KGJTools.infoToResultFragmentTransaction(this, ft);
    	
    	ft.replace(R.id.mainLL, selectItemFragment, "select_item_fragment");
    	ft.commitAllowingStateLoss();
    	// Fragment commits are applied asynchronously, so filling is posted to the main queue; by
    	// then the fragment is attached and findFragmentByTag can return it.
    	Handler handler = new Handler();
    	handler.post(new Runnable() {
    		final List<ShortItem> list = _ITEMS;
    		public void run() {
    			SelectItemFragment sItemFragment = (SelectItemFragment)getSupportFragmentManager().findFragmentByTag("select_item_fragment");

    			if (sItemFragment == null) {
    				// We should never end up here.
    				Log.d("STRANGE", "sItemFragment not found in Runnable!");
    				goHome();
    			} else {
    				sItemFragment.fillContent(list);
    				String str;
    				// Exactly one item gets the singular text; any other count, including 0, gets
    				// the plural form, e.g. 3 items give "3 gemerkte Produkte".
    				if (list.size() == 1) { str = "1 gemerktes Produkt"; }
    				else { str = list.size() + " gemerkte Produkte"; }
    				sItemFragment.setContentHeader(str);
    			}
    		}
    	});
	}
	/**
	 * Retrieve list of favorite items from fddb.info.
	 */
	private void downloadFavorites() {
		// An empty username or password shows a login hint and starts no task.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String USERNAME = prefs.getString("username", "");
        final String PASSWORD = prefs.getString("password", "");
        if (USERNAME.equals("") || PASSWORD.equals("")) {
        	updateInfo(getResources().getString(R.string.error_add_login));
        } else {
	        ManagedAsyncTask<Object,Void,List<ShortItem>> task = new ManagedAsyncTask<Object, Void, List<ShortItem>>(this) {
	        	// Set on the background thread and read in onPostExecute, which runs afterwards on
	        	// the main thread.
	        	private FDDBMngr.STATUS status;
	        	@Override
	        	protected List<ShortItem> doInBackground(Object... p) {
	        		FDDBMngr f = new FDDBMngr();
	        		List<ShortItem> shortitems = f.getFavoriteItems((String)p[0], (String)p[1]);
	        		status = f.getStatus();
	        		return shortitems;
	        	}
	
	        	@Override
	        	protected void onPostExecute(List<ShortItem> shortitems) {
	        		((FavoritesActivity) getActivity()).fetchedFavs(shortitems, status);
	        	}
	        };
	        // Parameters are positional: p[0] is the username, p[1] the password.
	        task.execute(USERNAME, PASSWORD);
        }
	}
	/**
	 * Handle retrieved list of favorite items.
	 */
	protected void fetchedFavs(List<ShortItem> shortitems, FDDBMngr.STATUS status) {
		// Any status other than OK leaves the stored list and flags untouched and only reports the
		// status.
		if (status == FDDBMngr.STATUS.OK) {
    		if (shortitems == null) {
    			// Nothing is marked any more: the shown and stored list is dropped, and the message
    			// replaces it.
    			ITEMS = null;
    			HAS_DOWNLOADED_FAVORITES = false;
    			DBHelper db = new DBHelper(this);
    			db.open(); {
    				db.setFavoriteItems(new ArrayList<ShortItem>());
    				db.setFlag(DBHelper.FLAG.HAS_FAVORITES, "no");
    				db.setFlag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE, "no");
    			} db.close();
    			updateInfo("Es wurden noch keine Produkte auf fddb.info \"gemerkt\".");
    		} else {
    			// Sorting defaults to on; names are compared ignoring case, and since
    			// Collections.sort is stable, "apfel" and "Apfel" keep their fetched order.
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    			Boolean sort_alphabetically = prefs.getBoolean("sort_alphabetically", true);
    			if (sort_alphabetically) {
	    			Collections.sort(shortitems, new Comparator<ShortItem>() {
	    				@Override
	    				public int compare(ShortItem s1, ShortItem s2) {
	    					return s1.getDescription().getFullProductName().compareToIgnoreCase(s2.getDescription().getFullProductName());
	    				}
	    			});
    			}
    			ITEMS = shortitems;
    			// Set before populateFavorites so later messages appear as toasts and do not cover
    			// the list.
    			HAS_DOWNLOADED_FAVORITES = true;
    			DBHelper db = new DBHelper(this);
    			db.open(); {
    				// Storing the list and clearing the update flag lets the next start show it
    				// without fetching.
    				db.setFavoriteItems(ITEMS);
    				db.setFlag(DBHelper.FLAG.HAS_FAVORITES, "yes");
    				db.setFlag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE, "no");
    			} db.close();
    			populateFavorites();
    			KGJTools.sToast(this, "Gemerkte Produkte erfolgreich abgerufen");
    		}
    	} else {
    		updateInfo("Fehler beim Abrufen: " + status);
    	}
	}
	/**
	 * Set content of the InfoFragment component.
	 * @param string Message to be displayed.
	 */
	private void updateInfo(final String string) {
		// Replace works both for an empty container and for one holding the list fragment.
		if (!HAS_DOWNLOADED_FAVORITES) {
			{
				{
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fm.beginTransaction();
					InfoFragment infoFrag = new InfoFragment();
					fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
					fragmentTransaction.commitAllowingStateLoss();
				}
				// Posting defers the update until the transaction above has attached the fragment
				// under its tag.
				Handler handler = new Handler();
				handler.post(new Runnable() {
				    public void run() {
						InfoFragment infoFrag = (InfoFragment)getSupportFragmentManager().findFragmentByTag("info_fragment");
				        if (infoFrag == null) {
				        	// We should never end up here.
				        	Log.d("STRANGE", "Fragment not found in Runnable!");
				        	goHome();
				        } else {
				        	infoFrag.update(string);
				        } 
				    }
				});
			}
		} else {
			// With a list on screen the message appears as a long toast instead.
			KGJTools.lToast(this, string);
		}
	}
	/**
	 * Create options menu.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item has no id and is recognised later by its title text, so the two places
        // must use the same string.
        if (useLightTheme()) {
        	menu.add("Aktualisieren").setIcon(R.drawable.light_1_navigation_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
        	menu.add("Aktualisieren").setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }
	/**
	 * Handle selection of options menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturnValue = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	goHome();
	        	break;
	        default:
	        	// Any other titled item falls through to the superclass.
	        	if (item.getTitle().toString().equals("Aktualisieren")) {
	        		downloadFavorites();
	        	} else {
	            	bReturnValue = super.onOptionsItemSelected(item);
	        	}
	    }
	    return bReturnValue;
	}
	/**
	 * Handle interface call when user selects an item.
	 */
	@Override
	public void onItemSelected(ShortItem item) {
		// Opening an item needs the profile flag; without it only a hint is shown.
		Boolean HAS_PROFILE;
		DBHelper db = new DBHelper(this);
		db.open(); {
			HAS_PROFILE = db.getFlag(DBHelper.FLAG.HAS_PROFILE).equals("yes");
		} db.close();
		if (!HAS_PROFILE) {
			updateInfo(getResources().getString(R.string.error_add_login_and_profile));
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Default true: the item is looked up again by id in the search screen; otherwise the
			// stored item is passed directly to the add screen.
			Boolean reload_marked_items = prefs.getBoolean("reload_marked_items", true);
			if (reload_marked_items) {
				Intent i = new Intent(this, SearchActivity.class);
				i.putExtra("SEARCH_TYPE", "id");
				i.putExtra("SEARCH_CONTENT", String.valueOf(item.id));
		        startActivity(i);
		        KGJTools.standardForwardAnimation(this);
			} else {
				Intent i = new Intent(this, AddItemActivity.class);
		        i.putExtra("ITEM", new Sharable(item));
		        startActivity(i);
		        KGJTools.standardForwardAnimation(this);
			}
		}
	}
	/**
	 * Handle interface call when user selects an item.
	 */
	@Override
	public void onItemSelected(ListItem lItem) {}
	
	public void goHome() {
		// Also the fallback of the posted Runnables when their fragment cannot be found.
		KGJTools.goHome(this);
	}
	/**
	 * Determine whether to use light theme.
	 * @return True if the LIGHT theme shall be used (gets theme preference).
	 */
	private boolean useLightTheme() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("theme", "DARK");
		return theme.equals("LIGHT");
	}
	/**
	 * Save instance-specific activity state.
	 */
	private class FavoritesActivityState {
		Boolean HAS_DOWNLOADED_FAVORITES;
		List<ShortItem> ITEMS;
	}
	/**
	 * Handle interface call when user long-clicks an item. Show a chooser
	 * fragment.
	 */
	@Override
	public void onItemLongClick(ShortItem item) {
		// The only option has index 0, matching the which == 0 check in onChooserFragmentResult.
		CharSequence[] options = { "Aus gemerkten Produkten entfernen" };
		
		ChooserFragment chooser = new ChooserFragment();
		chooser.setData("Aktion wählen", options, item);
		chooser.show(getSupportFragmentManager(), "chooserFragment");
	}
	/**
	 * Handle interface call when user long-clicks an item.
	 */
	@Override
	public void onItemLongClick(ListItem lItem) {}
	/**
	 * Handle user input from chooser fragment.
	 */
	@Override
	public void onChooserFragmentResult(int which, Object dataObject) {
		// dataObject is the item handed to setData in onItemLongClick.
		if (which == 0) {
			final ShortItem item = (ShortItem)dataObject;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        final String USERNAME = prefs.getString("username", "");
	        final String PASSWORD = prefs.getString("password", "");
			if (USERNAME.equals("") || PASSWORD.equals("")) {
				updateInfo(getResources().getString(R.string.error_add_login));
			} else {
				KGJTools.sToast(this, "Lösche gemerktes Produkt...");
				ManagedAsyncTask<Object, Void, Boolean> task = new ManagedAsyncTask<Object, Void, Boolean>(this) {
					private FDDBMngr.STATUS status;
				    @Override
				    protected Boolean doInBackground(Object... p) {
				    	FDDBMngr f = new FDDBMngr();
				    	Boolean bool = f.removeFavoriteItem((String)p[0], (String)p[1], (Integer)p[2], (Integer)p[3]);
				    	status = f.getStatus();
				    	return bool;
				    }

				    @Override
				    protected void onPostExecute(Boolean success) {
				    	((FavoritesActivity) getActivity()).removedFavItem(status);
				    }
				};
				// Positional parameters: username, password, the constant 1, then the item id; the
				// background call reads p[2] and p[3] as Integer.
				task.execute(USERNAME, PASSWORD, 1, item.id);
			}
			
		}
	}
	/**
	 * Handle success / failure of removal of the selected item from favorites.
	 * @param status Status of deletion operation.
	 */
	protected void removedFavItem(FDDBMngr.STATUS status) {
		// The update flag is stored before fetching, so if the fetch fails or the activity closes,
		// the next onCreate still fetches instead of showing the old stored list.
		if (status == FDDBMngr.STATUS.OK) {
			KGJTools.sToast(this, "Gemerktes Produkt erfolgreich gelöscht. Lade gemerkte Produkte neu...");
			DBHelper db = new DBHelper(this);
			db.open(); {
				db.setFlag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE, "yes");
			} db.close();
			downloadFavorites();
		} else {
			KGJTools.sToast(this, "Fehler beim Löschen: " + KGJTools.status2str(status));
		}
    }
	/**
	 * Overwrite onBackPressed() to add an animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		KGJTools.backPressedAnimation(this);
	}
}
