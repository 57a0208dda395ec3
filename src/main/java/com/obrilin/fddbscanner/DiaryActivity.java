/*
 * Shows the signed-in user's food diary for one day, fetched in the background through FDDBMngr.
 * The day is held as an offset from today: the menu moves it forward or back and starts a new
 * download. Until a download succeeds, an InfoFragment holds status text. After that, a
 * DiaryListFragment shows the entries and later messages appear as toasts. The
 * HAS_DOWNLOADED_DIARY flag picks between these two modes. The offset, the entries and that flag
 * are saved across activity recreation, and picking an action on a single entry can delete it or
 * enter it again.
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
import com.obrilin.fddbscanner.fddb.xml.diary.diaryelement;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DiaryActivity extends SherlockFragmentActivity implements DiaryItemActionFragment.OnActionPickedListener {
	
	/**
	 * Days added to today's date when fetching: 0 is today, -1 yesterday.
	 */
	private int DATE_DIFFERENCE = 0;
	private List<diaryelement> DIARY_ELEMENTS;
	/**
	 * Once true, updateInfo shows toasts instead of writing into the InfoFragment, and a recreated
	 * activity redraws the saved entries instead of downloading again.
	 */
	private Boolean HAS_DOWNLOADED_DIARY = false;
	
	//STATE MANAGEMENT
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		DiaryActivityState state = new DiaryActivityState();
		state.DATE_DIFFERENCE = DATE_DIFFERENCE;
		state.DIARY_ELEMENTS = DIARY_ELEMENTS;
		state.HAS_DOWNLOADED_DIARY = HAS_DOWNLOADED_DIARY;
		// The state object is wrapped in Sharable so that the list of diary entries can be put
		// into the Bundle as a Parcelable.
		outState.putParcelable("DIARY_ACTIVITY_STATE", new Sharable(state));
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, so that the views are
		// built with it.
		if(useLightTheme()) setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		getSupportActionBar().setHomeButtonEnabled(true);
		// A saved state means the activity is being recreated. The offset and entries are taken
		// over only if a download had already finished; otherwise the info screen is set up again
		// and a new download starts.
		if (savedInstanceState != null) {
			// Rekonstruiere Objekte
			Sharable sharable = (Sharable) savedInstanceState.get("DIARY_ACTIVITY_STATE");
			DiaryActivityState newState = (DiaryActivityState) sharable.obj();

			if(newState != null) {
				HAS_DOWNLOADED_DIARY = newState.HAS_DOWNLOADED_DIARY;
			}
			// This branch also runs when no state object could be read back, because the flag then
			// keeps its default of false.
			if(!HAS_DOWNLOADED_DIARY) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				InfoFragment infoFrag = new InfoFragment();
				// Replace rather than add here, since a restored fragment may already sit in the
				// container.
				fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
				fragmentTransaction.commitAllowingStateLoss();
				downloadDiary();
			} else {
				DATE_DIFFERENCE = newState.DATE_DIFFERENCE;
				DIARY_ELEMENTS = newState.DIARY_ELEMENTS;				
				populateDiary();
			}


		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			InfoFragment infoFrag = new InfoFragment();
			fragmentTransaction.add(R.id.mainLL, infoFrag, "info_fragment");
			fragmentTransaction.commitAllowingStateLoss();
			downloadDiary();
		}
	}
	

	//DOWNLOAD DIARY
	private void downloadDiary(){
		//Check wether user has Login and Profile entered
		DBHelper db = new DBHelper(this);
		db.open();
		// Without the flag value "yes" no request is sent; the user only sees the message asking
		// for login and profile.
		String HAS_PROFILE = db.getFlag(DBHelper.FLAG.HAS_PROFILE);
		db.close();
		if(!HAS_PROFILE.equals("yes")) {
			//No Login and Profile
			updateInfo(getResources().getString(R.string.error_add_login_and_profile));
		} else {
			//Login and profile given
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String USERNAME = prefs.getString("username","");
			String PASSWORD = prefs.getString("password","");

			// The day is taken in Berlin time, like the entries' timestamps and the headline.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
			// Example: an offset of -1 on 1 March gives the last day of February, so dd is 28 or
			// 29 and mm is 2.
			calendar.add(Calendar.DATE, DATE_DIFFERENCE);
			int dd = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar months are zero-based, so 1 is added to get 1 to 12.
			int mm = calendar.get(Calendar.MONTH)+1;
			int yyyy = calendar.get(Calendar.YEAR);
			
			new ManagedAsyncTask<Object, Void,List<diaryelement>>(this) {
				private FDDBMngr.STATUS status;
				@Override
				protected List<diaryelement> doInBackground(Object... p) {
					FDDBMngr f = new FDDBMngr();
					// The arguments arrive as Objects in the order passed to execute below (user,
					// password, day, month, year) and are cast back in that order.
					List<diaryelement> l = f.getDiaryByDay((String)p[0],(String)p[1],(Integer)p[2],(Integer)p[3],(Integer)p[4]);
					// The status is read on the background thread and kept in a field so
					// onPostExecute can hand it on with the list.
					status = f.getStatus();
					return l;
				}
				@Override
				protected void onPostExecute(List<diaryelement> l) {
					((DiaryActivity)getActivity()).fetchedDiary(l,status);
				}
			}.execute(USERNAME,PASSWORD,dd,mm,yyyy);
		}
	}

	/**
	 * Before the first successful download, the text goes into a freshly placed InfoFragment;
	 * afterwards it becomes a long toast.
	 */
	private void updateInfo(final String string) {
		if(!HAS_DOWNLOADED_DIARY) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			InfoFragment infoFrag = new InfoFragment();
			fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
			fragmentTransaction.commitAllowingStateLoss();
			// The commit does not apply the transaction at once. Posting to the handler lets the
			// lookup by tag find the new fragment; if it is still missing, the activity gives up
			// and goes home.
			Handler handler = new Handler();
			//Run deferred, after the transaction
			handler.post(new Runnable() {
				public void run() {
					InfoFragment infoFrag = (InfoFragment) getSupportFragmentManager().findFragmentByTag("info_fragment");
					if(infoFrag == null) { 
						Log.d("STRANGE","Fragment not found in Runnable!");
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

	protected void fetchedDiary(List<diaryelement> l, FDDBMngr.STATUS status) {
		// The list is stored even when the status is an error, so a failed fetch replaces the
		// entries held before it.
		DIARY_ELEMENTS = l;
		if(status != FDDBMngr.STATUS.OK) {
			updateInfo("Konnte Tagebuch nicht abrufen: "+KGJTools.status2str(status));
		} else {
			// The flag is set before updateInfo so that the success message becomes a toast rather
			// than creating a new InfoFragment.
			HAS_DOWNLOADED_DIARY = true;
			updateInfo("Tagebuch erfolgreich abgerufen");

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			KGJTools.infoToResultFragmentTransaction(this, ft);
			DiaryListFragment dlf = new DiaryListFragment();
			ft.replace(R.id.mainLL, dlf, "diary_list_fragment");
			
			ft.commitAllowingStateLoss();
			populateDiary();
		}
	}
	
	//FILL CONTENT
	private void populateDiary() {
		// Copies are taken now, so the posted runnable fills the list with the offset and entries
		// as they were at this call, even if the fields change before it runs.
		final int _DATE_DIFFERENCE = DATE_DIFFERENCE;
		final List<diaryelement> _DIARY_ELEMENTS = DIARY_ELEMENTS;
		Handler handler = new Handler();
		//Run deferred, after the transaction
		handler.post(new Runnable() {
			public void run() {
				DiaryListFragment dlf = (DiaryListFragment) getSupportFragmentManager().findFragmentByTag("diary_list_fragment");
				if(dlf == null) { 
					Log.d("STRANGE","Fragment not found in Runnable!");
					goHome();
				} else {
					dlf.fillContent(_DIARY_ELEMENTS, _DATE_DIFFERENCE);
				}
			}
		});
	}
	
	//MENU
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			goHome();
			return true;
		}
		// Items are recognised by title, so these strings must match the titles added in
		// onCreateOptionsMenu exactly.
		String title = item.getTitle().toString();

		if (title.equals("Aktualisieren")) {
			downloadDiary();
		} else if(title.equals("Tag vor")) {
			// The offset changes first, because downloadDiary reads it to compute the date to
			// fetch.
			DATE_DIFFERENCE++;
			downloadDiary();
		} else if(title.equals("Tag zurück")) {
			DATE_DIFFERENCE--;
			downloadDiary();
		} else if(title.equals("Teilen")) {
			DiaryListFragment dlf = (DiaryListFragment) getSupportFragmentManager().findFragmentByTag("diary_list_fragment");
			if(dlf == null) { 
				Log.d("STRANGE","Fragment not found in onOptionsItemSelected!");
				goHome();
			} else {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The share text is whatever the list fragment has prepared in strShare.
				share.putExtra(android.content.Intent.EXTRA_TEXT, dlf.strShare);
				startActivity(Intent.createChooser(share, "Statistik teilen"));
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Both branches add the same four titles in the same order; only the icons differ between
		// the light and dark themes.
		if(useLightTheme()) {
			menu.add("Tag zurück")
			.setIcon(R.drawable.light_1_navigation_back)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Tag vor")
			.setIcon(R.drawable.light_1_navigation_forward)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Aktualisieren")
			.setIcon(R.drawable.light_1_navigation_refresh)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Teilen")
			.setIcon(R.drawable.light_6_social_share)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			menu.add("Tag zurück")
			.setIcon(R.drawable.ic_navigation_back)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Tag vor")
			.setIcon(R.drawable.ic_navigation_forward)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Aktualisieren")
			.setIcon(R.drawable.ic_action_refresh)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Teilen")
			.setIcon(R.drawable.ic_social_share)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	//DIARY ITEM ACTION FRAGMENT
	@Override
	public void onActionPicked(int which, diaryelement element) {
		// The index is the position in the action dialog: 0 is delete and 1 is enter again. The
		// second option is shown only for entries with a short item.
		if(which==0) { //Delete Entry
			deleteEntry(element);
		} else if(which == 1 && element.diaryshortitem != null) { //Re-enter entry
			Intent i = new Intent(this, SearchActivity.class); 
			i.putExtra("SEARCH_TYPE", "id"); 
			i.putExtra("SEARCH_CONTENT", String.valueOf(element.diaryshortitem.itemid)); 
			startActivity(i);  
			// This activity closes, so the search screen takes its place instead of stacking on
			// top of it.
			finish();
		}
	}
	
	//DELETE ENTRIES
	public void deleteEntry(diaryelement element) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String USERNAME = prefs.getString("username","");
		String PASSWORD = prefs.getString("password","");
		new ManagedAsyncTask<Object, Void, Boolean>(this) {
			private FDDBMngr.STATUS status;
			@Override
			protected Boolean doInBackground(Object... p) {
				FDDBMngr f = new FDDBMngr();
				// The entry is identified by its diary_uid. The returned Boolean is not used; only
				// the status decides what happens next.
				Boolean bool = f.removeEntry((String)p[0],(String)p[1],(Integer)p[2]);
				status = f.getStatus();
				return bool;
			}
			@Override
			protected void onPostExecute(Boolean bool) {
				((DiaryActivity)getActivity()).deletedEntry(status);
			}
		}.execute(USERNAME,PASSWORD,element.diary_uid);
	}

	protected void deletedEntry(FDDBMngr.STATUS status) {
		// A successful delete reloads the same day, so the list no longer contains the removed
		// entry.
		if(status == FDDBMngr.STATUS.OK) {
			KGJTools.sToast(this, "Eintrag erfolgreich gelöscht, lade Tagebuch neu...");
			downloadDiary();
		} else {
			KGJTools.lToast(this, "Fehler beim Löschen: "+status);
		}
	}
	
	//OTHER
	public void goHome() {
		KGJTools.goHome(this);
	}
	
	private boolean useLightTheme() {
		// Any value other than exactly "LIGHT", including the default "DARK" when nothing is
		// saved, means the dark theme.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("theme","DARK").equals("LIGHT");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		KGJTools.backPressedAnimation(this);
	}
	
	//HELPER
	private class DiaryActivityState {
		int DATE_DIFFERENCE;
		List<diaryelement> DIARY_ELEMENTS;
		Boolean HAS_DOWNLOADED_DIARY;
	}
}
