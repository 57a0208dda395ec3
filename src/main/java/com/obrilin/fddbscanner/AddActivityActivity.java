/*
 * Logs a sport activity, passed in through intent extras (name, id, kJ per kg per minute), with a
 * duration and calories, and sends it to FDDB through FDDBMngr.addActivity in a ManagedAsyncTask.
 * The estimate button fills the calories field from rate times weight times duration. The save
 * menu item checks the numbers, converts kcal to kJ, needs a stored username and password, and
 * then starts the task. Its onPostExecute reports the FDDB status through addedActivity. Without a
 * "name" extra, the activity goes home and finishes.
 */
package com.obrilin.fddbscanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

public class AddActivityActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private String name;
	private int id;
	/**
	 * Energy rate in kJ per kilogram of body weight per minute, used only to estimate calories in
	 * onClick.
	 */
	private double kjperkgpermin;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (useLightTheme())
    		setTheme(R.style.Theme_Sherlock_Light);

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_activity);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // A missing "name" extra sends the user home and closes the activity; missing id or rate
        // extras read as 0.
        name = getIntent().getExtras().getString("name");
        id = getIntent().getExtras().getInt("id");
        kjperkgpermin = getIntent().getExtras().getDouble("kjperkgpermin");
        
        if (name == null) {
        	goHome();
        	finish();
        } else {
        	TextView tvActivityName = (TextView) findViewById(R.id.tvActivityName);
        	tvActivityName.setText("Aktivität: " + name);
        	Button btnEstimate = (Button) findViewById(R.id.btnEstimate);
        	btnEstimate.setOnClickListener(this);
        	
        	// Ads are set up only on the branch where the activity stays open.
        	KGJTools.setupAds(this, null, R.id.baseLayout, R.id.adView);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The save item has no id and is recognised later by its title, so this "Speichern" must
    	// match the string compared in onOptionsItemSelected.
    	if (useLightTheme())
    		menu.add("Speichern").setIcon(R.drawable.light_1_navigation_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	else
    		menu.add("Speichern").setIcon(R.drawable.ic_action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnvalue = true;
    	
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		goHome();
    		break;
    	default:
    		if (item.getTitle().toString().equals("Speichern")) {
    			EditText etDuration = (EditText) findViewById(R.id.etDuration);
    			EditText etCalories = (EditText) findViewById(R.id.etCalories);
    			int duration;
    			int calories;
    			
    			try {
    			 // Empty or non-numeric input throws, and the break leaves the switch returning
    			 // false with no request sent.
    			 duration = Integer.valueOf(etDuration.getText().toString());
    			 calories = Integer.valueOf(etCalories.getText().toString());
    		  } catch (NumberFormatException e) {
    				KGJTools.lToast(this, getResources().getString(R.string.error_number_invalid));
    				returnvalue = false;
    				break;
    		  }
    			
    		  // A zero duration or zero calories is rejected before any network work starts.
    		  if (duration == 0 || calories == 0) {
  				KGJTools.lToast(this, getResources().getString(R.string.error_number_greater_zero));
  				returnvalue = false;
  				break;
    		  }
    			
    		  // The FDDB call takes energy in kJ, while the field holds kcal.
    		  int kj = KGJTools.kcal2kj(calories);
    	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	      String USERNAME = prefs.getString("username", "");
    	      String PASSWORD = prefs.getString("password", "");
    	      
  			  	// An empty string is the default for both settings, so either being empty means no
  			  	// login is stored.
  			  	if (USERNAME.equals("") || PASSWORD.equals("")) {
  			  		KGJTools.lToast(this, getResources().getString(R.string.error_add_login));
  			  		returnvalue = false;
  			    	break;
  			  	}    	      
  			  	
    			// The execute arguments must stay in the order that doInBackground casts them:
    			// username, password, activity id, duration, kJ; the ints are boxed to Integer.
    			new ManagedAsyncTask<Object, Void, Boolean>(this) {
    				private FDDBMngr.STATUS status;
    				
    				@Override
    				protected Boolean doInBackground(Object... params) { // (username, password, activityid, duration, kj)
    					FDDBMngr fddb = new FDDBMngr();
    					boolean result = fddb.addActivity((String) params[0], (String) params[1], (Integer) params[2], (Integer) params[3], (Integer) params[4]);
 		    			// The status is kept in a task field so onPostExecute can read it; that
 		    			// status, not the returned Boolean, decides the message.
 		    			this.status = fddb.getStatus();
        	  			return result;
    				}
    				
    		    	@Override
    		    	protected void onPostExecute(Boolean result) {
    		    		((AddActivityActivity) this.getActivity()).addedActivity(status);
    		    	}
    			}.execute(USERNAME, PASSWORD, id, duration, kj);
    		}
    		// Reached after the save task starts and for every other item; the superclass result
    		// is returned.
    		returnvalue = super.onOptionsItemSelected(item);
    		break;
    	}

    	return returnvalue;
    }
   
    protected void addedActivity(FDDBMngr.STATUS status) {
    	// Only STATUS.OK counts as success; every other status is shown as text from status2str.
    	if (status == FDDBMngr.STATUS.OK) 
    		KGJTools.sToast(this, "Aktivität hinzugefügt");
    	else
    		KGJTools.lToast(this, "Fehler: " + KGJTools.status2str(status));
	}
    
    public void goHome() {
    	KGJTools.goHome(this);
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnEstimate) {
			EditText etDuration = (EditText) findViewById(R.id.etDuration);
			EditText etWeight = (EditText) findViewById(R.id.etWeight);
			int duration;
			int weight;
			
			try {
				duration = Integer.valueOf(etDuration.getText().toString());
				weight = Integer.valueOf(etWeight.getText().toString());
			} catch (NumberFormatException e) {
				KGJTools.lToast(this, "Zum Schätzen des Verbrauchs muss eine Dauer und ein Gewicht größer als Null eingegeben werden");
				return;
			}

			// Example: at 2.0 kJ/kg/min, 70 kg and 30 min the estimate is 2.0 × 70 × 30 = 4200 kJ,
			// which kj2kcal then converts.
			if (duration == 0 || weight == 0) {
				KGJTools.lToast(this, "Zum Schätzen des Verbrauchs muss eine Dauer und ein Gewicht größer als Null eingegeben werden");
				return;
			}
			
			double kj = kjperkgpermin * weight * duration; // gesamter verbrauch in kJ
			int kcal = KGJTools.kj2kcal(kj);
			
			EditText etCalories = (EditText) findViewById(R.id.etCalories);
			
			// Overwrites any calories the user already typed, so saving then sends the estimate.
			etCalories.setText(String.valueOf(kcal));
		}
	}
	
    private boolean useLightTheme() {
    	return PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "DARK").equals("LIGHT");
    }	
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// KGJTools' back animation is applied after the default back handling has run.
		KGJTools.backPressedAnimation(this);
	} 	
}
