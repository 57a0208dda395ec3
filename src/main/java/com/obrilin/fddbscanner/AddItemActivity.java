package com.obrilin.fddbscanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

/**
 * Activity for adding items to your FDDB diary.
 */
public class AddItemActivity
	extends SherlockFragmentActivity
	implements	DayPickerFragment.OnDayPickedListener, DialogInterface.OnClickListener
{
	/* Values only valid in this Activity */
	private ShortItem ITEM;
	private double AUTOSELECT_SERVING_SIZE;
	/* needed to set EAN */
	private long _EAN; 
	
	
	/**
	 * Simple class to save the shortly used data for rotation.
	 */
	private class AddItemActivityState {
		ShortItem ITEM;
		double AUTOSELECT_SERVING_SIZE;
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AddItemActivityState state = new AddItemActivityState();
		/* save relevant fields */
		state.ITEM = ITEM;
		state.AUTOSELECT_SERVING_SIZE = AUTOSELECT_SERVING_SIZE;
		/* put into bundle */
		outState.putParcelable("ADD_ITEM_ACTIVITY_STATE", new Sharable(state));
		super.onSaveInstanceState(outState);
	}
	
	
	/* Called when the activity is created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* Set Theme - from preference. Must be set BEFORE onCreate! */
		if (useLightTheme())
			setTheme(R.style.Theme_Sherlock_Light);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_item);
		
	    /* enable home button in action bar */
	    getSupportActionBar().setHomeButtonEnabled(true);
		
		// On re-creation the FragmentManager restores the fragment itself, so no new one is added;
		// only its content is filled again.
		if (savedInstanceState != null) {
			Sharable sharable = (Sharable) savedInstanceState.get("ADD_ITEM_ACTIVITY_STATE");
			AddItemActivityState state = (AddItemActivityState) sharable.obj();
			if (state != null) {
				ITEM = state.ITEM;
				AUTOSELECT_SERVING_SIZE = state.AUTOSELECT_SERVING_SIZE;
				populateItem();
			} else {
				/* nothing to show here */
				goHome();
				finish();
			}
		} else {
			Bundle extras = getIntent().getExtras();
			Sharable sharable = (Sharable) extras.getParcelable("ITEM");
			ITEM = (ShortItem) sharable.obj();
			// Bundle.getDouble returns 0.0 when the extra is absent.
			AUTOSELECT_SERVING_SIZE = extras.getDouble("AUTOSELECT_SERVING_SIZE");
			if (ITEM == null) {
				/* nothing to show here */
				goHome();
				finish();
			} else {
				FragmentManager fManager = getSupportFragmentManager();
				FragmentTransaction fTransac = fManager.beginTransaction();
				KGJTools.infoToResultFragmentTransaction(this, fTransac);
				
				AddItemFragment addItemFragment = new AddItemFragment();
				fTransac.add(R.id.addItemLL, addItemFragment, "add_item_fragment");
				// commitAllowingStateLoss does not run the transaction at once. populateItem
				// therefore posts its work rather than looking up the fragment directly.
				fTransac.commitAllowingStateLoss();
				populateItem();
			}
		}
	}
	

	
	

    /**
     * Populates the item (after fragment initialization)
     */
    private void populateItem() {
    	// Copy the fields so the posted Runnable fills in the values as they were when
    	// populateItem was called.
    	ShortItem _ITEM = ITEM;
    	double _AUTOSELECT_SERVING_SIZE = AUTOSELECT_SERVING_SIZE;
    	
    	// The Handler binds to the calling thread's looper, the main thread here. Posting defers
    	// the lookup until after the pending fragment transaction from onCreate has run, so the
    	// tag can be found.
    	Handler handler = new Handler();
    	handler.post(new Runnable() {
    		public void run() {
    	    	AddItemFragment addItemFragment = 
    	    			(AddItemFragment) getSupportFragmentManager().findFragmentByTag("add_item_fragment");
    	    	// Without the fragment there is nothing to fill, so the activity leaves for the
    	    	// home screen.
    	    	if (addItemFragment == null) {
    	    		Log.d("STRANGE", "Fragment not found in Runnable!");
    	    		goHome();
    	    	} else {
    	    		addItemFragment.fillContent(_ITEM, _AUTOSELECT_SERVING_SIZE);
    	    	}
    		}
		});
    	
    	
	}

	/***
     * Action Bar (Sherlock) Handling
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal;
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		goHome();
	    		retVal = true;
	    		break;
    		default:
    			retVal = super.onOptionsItemSelected(item);
				break;
    	}
        
        return (retVal);
    }

    
    
    /**
     * This method is called by the UI when the button for adding a new serving to your diary was pressed.
     * @param ownServing - if this is an own serving (given by weight)
     * @param itemId - the id of the FDDB item
     * @param userInteger - the weight (own serving) OR serving number
     * @param timestamp - the time of the diary entry
     */
	public void addServing(Boolean ownServing, int itemId, int userInteger, int timestamp) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String USERNAME = prefs.getString("username", "");
		String PASSWORD = prefs.getString("password", "");
		
		DBHelper db = new DBHelper(this);
		db.open();
		String HAS_PROFILE = db.getFlag(DBHelper.FLAG.HAS_PROFILE);
		db.close();
		
		// Diary entries need both a stored profile flag of "yes" and non-empty credentials.
		// Otherwise only an error toast is shown and nothing is sent.
		if (!HAS_PROFILE.equals("yes") || USERNAME.equals("") || PASSWORD.equals("")) {
			String errorStr = getResources().getString(R.string.error_add_login_and_profile);
			KGJTools.lToast(this,errorStr );
		} else
    	if (ownServing) {
    		int servingWeight = userInteger;
    		
    		new ManagedAsyncTask<Object, Void, Boolean>(this) {
    			private FDDBMngr.STATUS status;
				
				@Override
				protected Boolean doInBackground(Object... params) {
					FDDBMngr fddb = new FDDBMngr();
					// The param indexes follow the execute() argument order below; servingWeight
					// and timestamp are autoboxed to Integer.
					Boolean retVal = fddb.addCustomServingToDiary(
							/* username, password, itemId, servingWeight, timestamp */
							(String) params[0], (String) params[1],
							(Integer) params[2], (Integer) params[3], (Integer) params[4]);
					this.status = fddb.getStatus();
					return (retVal);
				}

				@Override
				protected void onPostExecute(Boolean retVal) {
					((AddItemActivity) getActivity()).addedServing(status);
				}
    			
    		}.execute(USERNAME, PASSWORD, itemId, servingWeight, timestamp);
    		
    	} else {
    		// In this branch userInteger is the id of a serving, not a weight.
    		int servingId = userInteger;
    		new ManagedAsyncTask<Object, Void, Boolean>(this) {
				private FDDBMngr.STATUS status;

				@Override
				protected Boolean doInBackground(Object... params) {
					FDDBMngr fddb = new FDDBMngr();
					// Exactly one serving of the chosen kind is added per call.
					Boolean retVal = fddb.addServingToDiary(
							/* username, password, itemId, 1, servingId, timestamp */
							(String) params[0], (String) params[1],
							(Integer) params[2], 1, (Integer) params[3], (Integer) params[4]);
					this.status = fddb.getStatus();
					return (retVal);
				}

				@Override
				protected void onPostExecute(Boolean retVal) {
					((AddItemActivity) getActivity()).addedServing(status);
				}
    			
    		}.execute(USERNAME, PASSWORD, itemId, servingId, timestamp);
    		
    	}
    }
	
	
	protected void addedServing(FDDBMngr.STATUS status) {
		if (status == FDDBMngr.STATUS.OK) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String after_add_item = prefs.getString("after_add_item", "STAY");
			KGJTools.sToast(this, "Portion hinzugefügt");
			
			// Only the value GO_HOME leaves the screen; the default STAY keeps the user here to
			// add more.
			if (after_add_item.equals("GO_HOME"))
				goHome();
		} else {
			KGJTools.lToast(this, "Fehler: " + status);
		}
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AddItemFragment addItemFragment = 
    			(AddItemFragment) getSupportFragmentManager().findFragmentByTag("add_item_fragment");
		addItemFragment.onClick(dialog, which);
	}

	
	/**
     * This method is called by the UI when the button for marking this item as a favorite was pressed
     */
    public void markAsFavorite() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String USERNAME = prefs.getString("username", "");
		String PASSWORD = prefs.getString("password", "");

		new ManagedAsyncTask<Object, Void, Boolean>(this) {
			private FDDBMngr.STATUS status;

			@Override
			protected Boolean doInBackground(Object... params) {
				FDDBMngr fddb = new FDDBMngr();
				Boolean retVal = fddb.addFavoriteProduct(
						/* username, password, item_id */
						(String) params[0], (String) params[1], (Integer) params[2]);
				this.status = fddb.getStatus();
				return (retVal);
			}

			@Override
			protected void onPostExecute(Boolean retVal) {
				((AddItemActivity) getActivity()).addedAsFavorite(status);
			}
			
		}.execute(USERNAME, PASSWORD, ITEM.id);
	}
    
    
    /**
     * The real "on-add-to-favorites" code
     * @param status - the result (STATUS.OK if everything was great)
     */
    protected void addedAsFavorite(FDDBMngr.STATUS status) {
		if (status == FDDBMngr.STATUS.OK) {
			DBHelper db = new DBHelper(this);
			db.open();
			// The favorites list on the server changed, so the stored copy is flagged for an
			// update.
			db.setFlag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE, "yes");
			db.close();
			
			KGJTools.sToast(this, "Produkt erfolgreich gemerkt");
		} else {
			KGJTools.lToast(this, "Konnte Produkt nicht merken: " + status);
		}
	}

	
	/* posted by the day picker */
	@Override
	public void onDaySelected(int val) {
		AddItemFragment addItemFragment = 
    			(AddItemFragment) getSupportFragmentManager().findFragmentByTag("add_item_fragment");
		addItemFragment.onDaySelected(val);
	}
    
    
    
    
    /**
     * Returns to the home activity.
     */
    public void goHome() {
    	KGJTools.goHome(this);
    }
    
    
    
    /***
     * Returns true if we should use the light theme (= preference selection) 
     */
    private boolean useLightTheme() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String THEME = prefs.getString("theme", "DARK");
		return (THEME.equals("LIGHT"));
	}
	
    
    /**
     * Starts a special animation when returning to the last activity.
     */
    @Override
    public void onBackPressed() {
    	// The transition animation is applied after the default back handling.
    	super.onBackPressed();
    	KGJTools.backPressedAnimation(this);
    }
    
    /**
     * Opens the scanner app to fetch the next EAN
     */
    public void scanEAN() {
    	KGJTools.lToast(this, "Jetzt die EAN scannen, die hochgeladen werden soll");
    	IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		String contents = scanResult.getContents();
		if (contents == null) {
			KGJTools.sToast(this, "Scan nicht erfolgreich!");
		} else {
			// Long.valueOf drops leading zeros, so "0401234567890" is stored as 401234567890. Text
			// that is not a number, or is too large for a long, throws and is rejected below.
			long _EAN = 0;
			try {
				_EAN = Long.valueOf(contents);
			} catch (NumberFormatException e) {
				KGJTools.lToast(this, "Gescannter Code ist keine Zahl!");
				/* return without setting */
				return;
			}
			
			/* uploaded in onResume */
			this._EAN = _EAN;
		}
    }
    
    /**
     * onActivityResult runs before onResume, so the scanned EAN is stored there and uploaded here.
     * Zero means nothing is pending, so a scan that parses to 0 is never uploaded.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	if (_EAN != 0) {
    		addEAN(_EAN);
    		// Reset so the next resume does not upload the same EAN again.
    		_EAN = 0;
    	}
    }
    
    
    private void addEAN(long _EAN) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String USERNAME = prefs.getString("username", "");
		String PASSWORD = prefs.getString("password", "");

		KGJTools.sToast(this, "Lade EAN hoch...");
		
		new ManagedAsyncTask<Object, Void, Boolean>(this) {
			private FDDBMngr.STATUS status;

			@Override
			protected Boolean doInBackground(Object... params) {
				FDDBMngr fddb = new FDDBMngr();
				// The index order must match execute(): the EAN is passed as a Long, the other
				// values as String and Integer.
				Boolean retVal = fddb.addEanToProduct(
						/* username, password, item_id, ean */
						(String) params[0], (String) params[1], (Integer) params[2], (Long) params[3]);
				this.status = fddb.getStatus();
				return (retVal);
			}

			@Override
			protected void onPostExecute(Boolean retVal) {
				((AddItemActivity) getActivity()).addedEAN(status);
			}
			
		}.execute(USERNAME, PASSWORD, ITEM.id, _EAN);
		
	}
    
    protected void addedEAN(FDDBMngr.STATUS status) {
		if (status == FDDBMngr.STATUS.OK) {
			KGJTools.sToast(this, "EAN erfolgreich hochgeladen (muss noch von Administrator akzeptiert werden)");
		} else {
			KGJTools.lToast(this, "Konnte EAN nicht hochladen: " + status);
		}
	}

	
	
}
