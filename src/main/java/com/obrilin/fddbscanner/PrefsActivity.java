package com.obrilin.fddbscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.tools.KGJTools;

/**
 * Settings screen that loads its preferences from XML and applies the light theme when the "theme"
 * preference is "LIGHT". It restarts itself when that preference changes so the new theme takes
 * effect. The change listener is registered in onCreate and removed in onDestroy, and both Home
 * and Back go to the home screen through KGJTools.goHome.
 */
public class PrefsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate so the theme is in place when the views are
        // created.
        if (useLightTheme()) {
            setTheme(R.style.Theme_Sherlock_Light);
        }
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so a destroyed instance no longer reacts to
        // preference changes.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home: {
            ret = true;
            KGJTools.goHome(this);
            break;
        }
        default: {
            ret = super.onOptionsItemSelected(item);
            break;
        }
        }
        return ret;
    }

    private boolean useLightTheme() {
        // Any value other than "LIGHT", including a missing one that defaults to "DARK", keeps the
        // dark theme.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "DARK").equals("LIGHT");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("theme")) {
            final Intent intent = new Intent(this, PrefsActivity.class);
            // With CLEAR_TOP and the default launch mode, the running instance is finished and
            // recreated, so onCreate runs again and applies the new theme.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        KGJTools.goHome(this);
    }
}
