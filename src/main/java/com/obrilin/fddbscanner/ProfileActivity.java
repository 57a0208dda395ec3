/*
 * Shows the user's profile, fetching it through FDDBMngr when the local database has none and
 * otherwise displaying what is stored. onCreate checks the HAS_PROFILE flag and places either an
 * info fragment followed by getProfile, or a profile fragment followed by populateProfile, in
 * R.id.mainLL. getProfile fetches in a background task using the credentials from preferences.
 * fetchedProfile then stores the data and separators, sets the flag, swaps in the profile fragment
 * and fills it. The "Aktualisieren" menu item runs the same fetch, and updateInfo reports errors
 * in the info fragment or as a toast.
 */
package com.obrilin.fddbscanner;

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
import com.obrilin.fddbscanner.fddb.xml.profile.Profile;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;
import com.obrilin.fddbscanner.tools.async.ManagedAsyncTask;

import java.util.List;

public class ProfileActivity extends SherlockFragmentActivity {

    /**
     * Reloaded from preferences on each getProfile call; the empty defaults mean no login has been
     * configured.
     */
    private String USERNAME = "";
    private String PASSWORD = "";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ProfileActivityState pas = new ProfileActivityState();

        outState.putParcelable("PROFILE_ACTIVITY_STATE", new Sharable(pas));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle state) {
        if (useLightTheme()) {
            setTheme(R.style.Theme_Sherlock_Light);
        }
        super.onCreate(state);

        setContentView(R.layout.fragment_container);
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The flag reads "yes" once fetchedProfile has saved a profile; any other value counts as
        // no profile.
        Boolean hasProfile = false;
        final DBHelper db = new DBHelper(this);
        db.open();
        if (db.getFlag(DBHelper.FLAG.HAS_PROFILE).equals("yes")) {
            hasProfile = true;
        }
        db.close();
        // After recreation the fragment manager has already restored the earlier fragments. The
        // profile case therefore only refills content, which needs the restored
        // "profile_show_fragment" or else the Runnable goes home. The other case uses replace
        // instead of add so the container holds a single info fragment.
        if (state != null) { // use data from saved state
            if (hasProfile) {
                //populate profile data
                populateProfile();
            } else {
                // add info fragment
                InfoFragment infoFrag = new InfoFragment();
                fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
                fragmentTransaction.commitAllowingStateLoss();
                getProfile();
            }
        } else {
            if (hasProfile) {
                ProfileShowFragment profileShowFrag = new ProfileShowFragment();
                fragmentTransaction.add(R.id.mainLL, profileShowFrag, "profile_show_fragment");
                fragmentTransaction.commitAllowingStateLoss();
                populateProfile();
            } else {
                InfoFragment infoFrag = new InfoFragment();
                fragmentTransaction.add(R.id.mainLL, infoFrag, "info_fragment");
                fragmentTransaction.commitAllowingStateLoss();
                getProfile();
            }
        }
    }

    /**
     * Without a stored profile, puts a fresh info fragment in the container and shows the text in
     * it; with a profile, shows the text as a long toast instead.
     */
    private void updateInfo(final String string) {
        final DBHelper db = new DBHelper(this);
        db.open();
        Boolean hasProfile = false;
        if (db.getFlag(DBHelper.FLAG.HAS_PROFILE).equals("yes")) {
            hasProfile = true;
        }
        db.close();
        if (!hasProfile) {
            InfoFragment infoFrag = new InfoFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainLL, infoFrag, "info_fragment");
            fragmentTransaction.commitAllowingStateLoss();
            // The commit runs later, so the lookup is posted to the main thread to run after the
            // transaction. If the fragment is still missing, the activity goes home.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    InfoFragment infoFrag = (InfoFragment) getSupportFragmentManager().findFragmentByTag("info_fragment");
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

    private void getProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        USERNAME = prefs.getString("username", "");
        PASSWORD = prefs.getString("password", "");

        // Both credentials must be non-empty; otherwise no request is made and the missing-login
        // message is shown.
        if (!"".equals(USERNAME) && !"".equals(PASSWORD)) {
            // doInBackground runs the request off the UI thread and records the manager's status.
            // onPostExecute passes the profile and that status to fetchedProfile on the activity
            // returned by getActivity().
            new ManagedAsyncTask<Object, Void, Profile>(this) {

                private FDDBMngr.STATUS status;

                @Override
                protected Profile doInBackground(Object... objects) {
                    FDDBMngr mngr = new FDDBMngr();
                    // objects[0] and objects[1] are the username and password, in the order passed
                    // to execute.
                    Profile prof = mngr.getProfile((String) objects[0], (String) objects[1]);
                    status = mngr.getStatus();
                    return prof;
                }

                @Override
                protected void onPostExecute(Profile result) {
                    ((ProfileActivity) this.getActivity()).fetchedProfile(result, status);
                }
            }
            .execute(USERNAME, PASSWORD);
        } else {
            updateInfo(getResources().getString(R.string.error_add_login));
        }
    }

    /**
     * Reads every value while the database is open and closes it before touching the UI; the
     * fragment tagged "profile_show_fragment" must exist or be committed before the posted
     * Runnable runs.
     */
    private void populateProfile() {
        final DBHelper db = new DBHelper(this);
        db.open();
        final String gender = db.getProfileValue(DBHelper.PROFILE_KEY.gender);
        final String birthday = db.getProfileValue(DBHelper.PROFILE_KEY.birthday);
        final String height = db.getProfileValue(DBHelper.PROFILE_KEY.height);
        final String dvkj = db.getProfileValue(DBHelper.PROFILE_KEY.dvkj);
        final List<dayseparator> ds = db.getAllSeparators();
        db.close();

        // Posting delays the lookup until after any just-committed transaction, such as the ones
        // in onCreate or fetchedProfile.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProfileShowFragment profileShowFragment = (ProfileShowFragment) getSupportFragmentManager().findFragmentByTag("profile_show_fragment");
                if (profileShowFragment == null) {
                    Log.d("STRANGE", "Fragment not found in Runnable!");
                    goHome();
                } else {
                    profileShowFragment.fillContent(gender, birthday, height, dvkj, ds);
                }
            }
        });
    }

    /**
     * Only STATUS.OK writes anything. Any other status leaves the database unchanged and shows
     * "Fehler: " followed by the status text.
     */
    private void fetchedProfile(Profile p, FDDBMngr.STATUS status) {
        if (status == FDDBMngr.STATUS.OK) {

            final DBHelper db = new DBHelper(this);

            db.open();
            db.setProfileValue(DBHelper.PROFILE_KEY.gender, p.getGender());
            // Joined without padding: if the getters return 5, 3 and 1990, the stored value is
            // "5.3.1990".
            String birthday = p.getDayOfBirth() + "." + p.getMonthOfBirth() + "." + p.getYearOfBirth();
            db.setProfileValue(DBHelper.PROFILE_KEY.birthday, birthday);
            db.setProfileValue(DBHelper.PROFILE_KEY.height, p.getHeight() + "");
            db.setProfileValue(DBHelper.PROFILE_KEY.dvkj, p.getDvkj() + "");
            // Existing separators are cleared first, so a refresh replaces the list instead of
            // appending to it.
            db.flushTableSeparators();
            for (dayseparator sep : p.getSettings().getDaySeparatorList()) {
                db.addSeparator(sep.getName(), sep.getStartHod(), sep.getCenterHod(), sep.getEndHod());
            }
            // The flag is set after all values are written, so later starts take the
            // stored-profile branch with complete data.
            db.setFlag(DBHelper.FLAG.HAS_PROFILE, "yes");
            db.close();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            KGJTools.infoToResultFragmentTransaction(this, ft);
            ProfileShowFragment profileShowFragment = new ProfileShowFragment();
            ft.replace(R.id.mainLL, profileShowFragment, "profile_show_fragment");
            ft.commitAllowingStateLoss();
            // Runs after the commit is scheduled; its posted Runnable then finds the new fragment
            // by its tag.
            populateProfile();

            KGJTools.sToast(this, "Profil aktualisiert");
        } else {
            updateInfo("Fehler: " + KGJTools.status2str(status));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (useLightTheme()) {
            menu.add("Aktualisieren").setIcon(R.drawable.light_1_navigation_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add("Aktualisieren").setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case android.R.id.home: {
            ret = true;
            goHome();
            break;
        }
        default: {
            // The refresh item has no id, so it is recognised by its title, which must match the
            // text used in onCreateOptionsMenu.
            if (item.getTitle().toString().equals("Aktualisieren")) {
                ret = true;
                getProfile();
            } else {
                ret = super.onOptionsItemSelected(item);
            }

            break;
        }
        }
        return ret;
    }

    public void goHome() {
        KGJTools.goHome(this);
    }

    private boolean useLightTheme() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "DARK").equals("LIGHT");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        KGJTools.backPressedAnimation(this);
    }

    private class ProfileActivityState {

    }

}
