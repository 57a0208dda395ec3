/*
 * Shows the user's current weight from the FDDB server and lets the user save a new one. On start
 * an InfoFragment holds status text while getWeight fetches the weight in the background.
 * fetchedWeight then swaps in a WeightFragment and fills it through populateWeight. WEIGHT works
 * both as a cache and as a flag: 0 means nothing fetched yet, which decides whether updateInfo
 * writes into the InfoFragment or shows a toast. WeightFragment calls updateWeight, and
 * updatedWeight stores and redisplays the value on success. WEIGHT survives recreation through a
 * Sharable in the saved Bundle.
 */
package com.obrilin.fddbscanner;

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
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

/**
 * Activity for settings weight
 * 
 */
public class WeightActivity extends SherlockFragmentActivity {
	private class WeightActivityState {
		double WEIGHT = 0;
	}

	/**
	 * Cache: Current Weight
	 */
	private double WEIGHT = 0;

	/**
	 * Saves WEIGHT under "WEIGHT_ACTIVITY_STATE", the key onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		WeightActivityState state = new WeightActivityState();
		state.WEIGHT = WEIGHT;
		outState.putParcelable("WEIGHT_ACTIVITY_STATE", new Sharable(state));

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView to take effect.
		if (useLightTheme()) {
			setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setHomeButtonEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		if (savedInstanceState != null) {
			Sharable sharable = (Sharable) savedInstanceState
					.get("WEIGHT_ACTIVITY_STATE");
			WeightActivityState newState = (WeightActivityState) sharable
					.obj();
			if (newState != null) {
				WEIGHT = newState.WEIGHT;
			}

			// A restored nonzero weight is shown again without a network call. No transaction is
			// committed on this path, so the lookup in populateWeight depends on the fragment
			// manager having restored "weight_fragment".
			if (WEIGHT != 0) {
				populateWeight();
				return;
			} else {
				// A zero weight counts as "not fetched", so the restored container gets a fresh
				// InfoFragment and the fetch below runs again.
				InfoFragment infoFrag = new InfoFragment();
				ft.replace(R.id.mainLL, infoFrag, "info_fragment");
				ft.commitAllowingStateLoss();
			}
		} else {
			InfoFragment infoFrag = new InfoFragment();
			ft.add(R.id.mainLL, infoFrag, "info_fragment");
			ft.commitAllowingStateLoss();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String USERNAME = prefs.getString("username", ""), PASSWORD = prefs
				.getString("password", "");

		// With either credential missing, only the login error is shown and no request is made.
		if (USERNAME.equals("") || PASSWORD.equals("")) {
			updateInfo(getResources().getString(R.string.error_add_login));
		} else
			getWeight();
	}

	/**
	 * Populates WeightFragment with WEIGHT
	 * 
	 * @see fetchedWeight()
	 */
	private void populateWeight() {
		// The value is copied into a final local so the posted Runnable uses the weight as it was
		// at call time. Posting lets a just-committed WeightFragment transaction run before the
		// lookup.
		final double weight = WEIGHT;
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				WeightFragment weightFragment = (WeightFragment) getSupportFragmentManager()
						.findFragmentByTag("weight_fragment");
				if (weightFragment == null) {
					Log.d("STRANGE", "Fragment not found in Runnable!");
					goHome();
				} else
					weightFragment.fillContent(weight);
			}
		});
	}

	/**
	 * Gets weight asynchronously. Notifies fetchedWeight()
	 * 
	 * @see fetchedWeight()
	 */
	private void getWeight() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String USERNAME = prefs.getString("username", ""), PASSWORD = prefs
				.getString("password", "");

		new ManagedAsyncTask<Object, Void, Double>(this) {
			private FDDBMngr.STATUS status;

			@Override
			protected Double doInBackground(Object... args) {
				FDDBMngr f = new FDDBMngr();
				double weight = f.getWeight((String) args[0], (String) args[1]);
				// The status is captured on the background thread for onPostExecute, which only
				// receives the weight.
				status = f.getStatus();
				return weight;
			}

			@Override
			protected void onPostExecute(Double weight) {
				((WeightActivity) getActivity()).fetchedWeight(weight, status);
			}
		}.execute(USERNAME, PASSWORD);
	}

	/**
	 * Handles current Weight retrieved by getWeight()
	 * 
	 * @param weight
	 *            current weight
	 * @param status
	 *            documents status of AsyncTask
	 * @see getWeight()
	 */
	protected void fetchedWeight(double weight, FDDBMngr.STATUS status) {
		// On OK, the WeightFragment is committed before populateWeight posts its lookup, so the
		// lookup can find the fragment. A weight of 0 returned with OK leaves WEIGHT at 0, so
		// later messages still replace the screen with an InfoFragment.
		if (status == FDDBMngr.STATUS.OK) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			KGJTools.infoToResultFragmentTransaction(this, ft);
			WeightFragment weightFragment = new WeightFragment();
			ft.replace(R.id.mainLL, weightFragment, "weight_fragment");
			ft.commitAllowingStateLoss();

			WEIGHT = weight;
			populateWeight();

			KGJTools.sToast(this, "Gewicht abgerufen");
		} else {
			updateInfo("Fehler: " + KGJTools.status2str(status));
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
		// The same logic as in SelectListActivity, but the test is WEIGHT == 0 instead of a
		// download flag.
		if (WEIGHT == 0) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Updates weight on fddb.info. (Asynchronously)
	 * 
	 * @param newWeight
	 *            new weight to try to set (may be an invalid value!)
	 * @see updatedWeight()
	 */
	public void updateWeight(double newWeight) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String USERNAME = prefs.getString("username", ""), PASSWORD = prefs
				.getString("password", "");

		new ManagedAsyncTask<Object, Void, Boolean>(this) {
			private double newWeight;
			private FDDBMngr.STATUS status;

			@Override
			protected Boolean doInBackground(Object... args) {
				// Kept in a task field so onPostExecute can report which value was sent.
				newWeight = (Double) args[2];
				FDDBMngr f = new FDDBMngr();
				Boolean result = f.setWeight((String) args[0],
						(String) args[1], newWeight);
				status = f.getStatus();
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				((WeightActivity) getActivity()).updatedWeight(status,
						newWeight);
			}
		}.execute(USERNAME, PASSWORD, newWeight);

	}

	/**
	 * Handles server response to setWeight() request
	 * 
	 * @param status
	 *            documents status of the server's response
	 * @param newWeight
	 *            sent weight
	 * @see updateWeight()
	 */
	protected void updatedWeight(FDDBMngr.STATUS status, double newWeight) {
		// On OK the cached weight is replaced and the existing weight_fragment is refilled. On
		// failure, WEIGHT and the display keep the old value.
		if (status == FDDBMngr.STATUS.OK) {
			WEIGHT = newWeight;
			populateWeight();
			KGJTools.sToast(this, "Gewicht gespeichert");
		} else {
			KGJTools.lToast(this, "Konnte Gewicht nicht speichern: " + status);
		}
	}

	/**
	 * Returns to mainactivity, destroys itself using KGJTools.goHome(Activity)
	 * 
	 * @see KGJTools.goHome(Activity)
	 */
	public void goHome() {
		KGJTools.goHome(this);
	}

	private boolean useLightTheme() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String theme = prefs.getString("theme", "DARK");
		return theme.equals("LIGHT");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		KGJTools.backPressedAnimation(this);
	}
}
