/*
 * Main menu screen with a search box, a list whose entries each start another screen, and a scan
 * action that reads a barcode and forwards numeric codes to an in-app search or the mobile
 * website. Positions handled in onItemClick must match the order in which setupLayout adds
 * entries. For users without the pro licence, once a stored diary counter reaches 50, a dialog
 * offers the licence; its callbacks either stop the offer for good or reset the counter.
 */
package com.obrilin.fddbscanner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.util.ArrayList;

public class FddbScannerActivity extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MaybeProFragment.RMMFragInterface {
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and setContentView so it applies to the
    	// inflated views.
    	if (useLightTheme()) { setTheme(R.style.Theme_Sherlock_Light); }
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        setupLayout(); 
    }
    
    private void setupLayout() {
    	Button btnSearch = (Button)findViewById(R.id.btnSearch);
    	btnSearch.setOnClickListener(this);

    	// Entry order here defines the positions in onItemClick: 0 is the diary through 7 the
    	// about screen, and 8 exists only when the site link preference is on.
    	ArrayAdapter<String> ad = 
    		new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
    	ad.add("Ernährungstagebuch");
    	ad.add("Gemerkte Produkte");
    	ad.add("Meine Listen");
    	ad.add("Aktivitäten");
    	ad.add("Gewicht (Diätbericht)");
    	ad.add("Profil");
    	ad.add("Einstellungen");
    	ad.add("Über App");
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	Boolean additional_site_link = prefs.getBoolean("additional_site_link", false);
    	if (additional_site_link) {
    		ad.add("Mobile Website");	
    	}
    	ListView lv = (ListView)findViewById(R.id.lv);
    	lv.setAdapter(ad);
    	lv.setOnItemClickListener(this);
    	
    	// Ads and the pro offer are set up on each onCreate.
    	KGJTools.setupAds(this, null, R.id.mainMainLL, R.id.adView);
    	advisePro();
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Positions follow the adapter order from setupLayout; position 8 opens the browser and
		// reports a missing browser as a toast.
		switch (position) {
    		case 0:
    			Intent i = new Intent(this, DiaryActivity.class);
    			startActivity(i);
    			break;
    		case 1:
    			Intent j = new Intent(this, FavoritesActivity.class);
    			startActivity(j);
    			break;
    		case 2:
    			Intent k = new Intent(this, SelectListActivity.class);
    			startActivity(k);
    			break;
    		case 3:
    			Intent l = new Intent(this, SelectActivityActivity.class);
    			startActivity(l);
    			break;
    		case 4:
    			Intent m = new Intent(this, WeightActivity.class);
    			startActivity(m);
    			break;
    		case 5:
    			Intent n = new Intent(this, ProfileActivity.class);
    			startActivity(n);
    			break;
    		case 6:
    			Intent o = new Intent(this, PrefsActivity.class);
    			startActivity(o);
    			break;
    		case 7:
    			Intent p = new Intent(this, AboutActivity.class);
    			startActivity(p);
    			break;
    		case 8:
    			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fddb.mobi"));
    			try {
    				startActivity(webIntent);
    			} catch(ActivityNotFoundException e) {
    				KGJTools.lToast(this, "Kein Webbrowser gefunden!");
    			}
    			break;
    	}
    	// The animation runs for every position, including when no browser was found.
    	KGJTools.standardForwardAnimation(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (useLightTheme()) {
        	menu.add("Scannen").setIcon(R.drawable.light_10_device_access_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
        	menu.add("Scannen").setIcon(R.drawable.ic_device_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the scan item is handled, yet every item returns true and is thus consumed.
		if (item.getTitle().toString().equals("Scannen")) {
			IntentIntegrator integrator = new IntentIntegrator(this);
    		integrator.initiateScan();
		}
	    return true;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null content is reported as an unsuccessful scan.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String resultText = scanResult.getContents();
        if (resultText == null) {
        	KGJTools.lToast(this, "Scan nicht erfolgreich!");
        } else {
        	try {
        		// Only whether parsing succeeds matters: codes with letters or more than 19 digits
        		// are rejected before any search starts.
        		Long.valueOf(resultText);
        	} catch (NumberFormatException e) {
        		KGJTools.lToast(this, "Gescannter Code ist keine Zahl!");
        		return;
        	}
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	// Default USE_APP searches inside the app; any other value opens the mobile site with
        	// the code appended as the search parameter.
        	String scan_behavior = prefs.getString("scan_behavior", "USE_APP");
        	if (scan_behavior.equals("USE_APP")) {
    	    	Intent i = new Intent(this, SearchActivity.class);
                i.putExtra("SEARCH_TYPE", "text");
                i.putExtra("SEARCH_CONTENT", resultText);
    	        startActivity(i);
        	} else {
        		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fddb.mobi/?cat=mobile-de&search=" + resultText));
            	try {
            	    startActivity(webIntent);
            	} catch(ActivityNotFoundException e) {
            		KGJTools.lToast(this, "Kein Webbrowser gefunden!");
            	}
        	}
        }
    }
    
    
    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
    		case R.id.btnSearch:
    			EditText etSearch = (EditText)findViewById(R.id.etSearch);
    			String strSearch = etSearch.getText().toString();
    			// Whitespace-only input counts as empty, but the untrimmed text is passed to the
    			// search.
    			if (strSearch.trim().equals("")) {
    				KGJTools.lToast(this, "Bitte Produktnamen eingeben");
    			} else {
    				Intent i = new Intent(this, SearchActivity.class);
                    i.putExtra("SEARCH_TYPE", "text");
                    i.putExtra("SEARCH_CONTENT", strSearch);
    				startActivity(i);
    				KGJTools.standardForwardAnimation(this);
    			}
    			break;
    	}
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
	private void advisePro() {
		if (!KGJTools.isPro(this)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			// The dialog needs no permanent decline and a counter of at least 50; the tag check
			// keeps a second dialog from being added, e.g. after recreation while one is open.
			if (!prefs.getBoolean("counter_diary_dont_show_again", false)) {
				if (prefs.getInt("counter_diary_opened", 0) >= 50) {
					FragmentManager fm = getSupportFragmentManager();
		            if (fm.findFragmentByTag("rmmFragment") == null) {
						MaybeProFragment frag = new MaybeProFragment();
						frag.setData(
								R.drawable.ic_launcher,
								"Interesse an Pro-Lizenz?",
								"Sie scheinen ein treuer Nutzer von FDDB Scanner zu sein! Haben Sie vielleicht Interesse daran, die Pro-Lizenz zu erwerben? Durch Installation der Pro-Lizenz wird die Werbung in der App entfernt und die Entwicklung unterstützt. Wenn Sie auf \"Ja\" klicken, wird der PlayStore-Eintrag angezeigt.",
								"Ja", "Nicht jetzt", "Nein",
								this
						);
						frag.show(getSupportFragmentManager(), "rmmFragment");
		            }
				}
			}
			
		}
	}
	@Override
	public void _handlePositiveChoice() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is stored before opening the store, so the offer stays hidden even if the store
        // cannot be opened.
        editor.putBoolean("counter_diary_dont_show_again", true);
    	editor.commit();
		
    	Intent i;
        try {
        	i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obrilin.fddbscanner.prokey"));
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
        	KGJTools.lToast(this, "Konnte PlayStore nicht öffnen");
        }
	}
	@Override
	public void _handleNeutralChoice() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Resetting the counter to 0 delays the offer until it reaches 50 again.
        editor.putInt("counter_diary_opened", 0);
    	editor.commit();
	}
	@Override
	public void _handleNegativeChoice() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Declining sets the same flag as accepting, so the offer never returns.
        editor.putBoolean("counter_diary_dont_show_again", true);
    	editor.commit();
	}
	@Override
	public void _handleCancel() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Dismissing acts like the neutral choice: the counter restarts from 0.
        editor.putInt("counter_diary_opened", 0);
    	editor.commit();
	}
}
