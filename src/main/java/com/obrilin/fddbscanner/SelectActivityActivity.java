/*
 * Shows a fixed catalogue of physical activities, grouped by category, in an expandable list and
 * hands the one the user picks on to AddActivityActivity. onCreate applies the theme preference,
 * builds the catalogue with fill_data and binds the group titles and child lists to an
 * FDDBActivityListAdapter. The adapter gets groups and childList side by side, so index i of one
 * must belong to index i of the other. A child click looks up the activity in childList by group
 * and child position and passes its name, id and kjperkgpermin value to AddActivityActivity as
 * intent extras. Home and back navigation go through KGJTools helpers.
 */
package com.obrilin.fddbscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.Sharable;

import java.util.ArrayList;

/**
 * This class handles the selection of the current activity. The user can choose between
 * several different activities. Selecting such an activity will bring the user
 * to the add activity activity.
 */
public class SelectActivityActivity extends SherlockActivity implements ExpandableListView.OnChildClickListener {

	/**
	 * Declares no fields, so a saved instance of it carries no data; the list is rebuilt by
	 * fill_data on every onCreate whatever was saved.
	 */
	private class SelectActivityActivityState {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The empty state object is wrapped in a Sharable so it can be stored as a Parcelable
		// under the key below; onCreate never reads this key back from savedInstanceState.
		SelectActivityActivityState s = new SelectActivityActivityState();
		outState.putParcelable("SELECT_ACTIVITY_ACTIVITY_STATE",
				new Sharable<SelectActivityActivityState>(s));
		// The superclass call follows the put, so the framework's own view state is saved into the
		// same bundle as well.
		super.onSaveInstanceState(outState);
	}

	/**
	 * Titles are matched to childList by position alone: groups[2] "Ballsportarten" labels the
	 * third list added in fill_data, ballsports. The 18 titles here must keep the same order as
	 * the 18 childList.add calls, or every category shows the wrong activities.
	 */
	String[] groups = { "Aerobic", "Alltägliches", "Ballsportarten", "Fitnessstudio", "Gartenarbeit", "Gruppenfitness",
						"Hausarbeit", "Inline-Skating", "Kampfsport", "Laufsport", "Musizieren", "Pferdesport",
						"Radsport", "Tanzsport", "Tennis", "Wassersport", "Wintersport", "Sonstiges"};
     /**
      * Stays null until fill_data runs; onCreate builds the adapter from it and onChildClick
      * indexes into it.
      */
     ArrayList<ArrayList<FDDBActivity>> childList;
     /**
      * Builds the whole catalogue in memory with no I/O. Each FDDBActivity is built from an id, a
      * display label and a decimal value. Lists are added in the same order as the titles in
      * groups, and entries appear in the order they are added, not sorted by id or name. A new
      * category needs both a new list here and a title at the matching index in groups.
      */
     private void fill_data() {

             // A new outer list is made on every call, so running fill_data again replaces the
             // catalogue rather than appending duplicate groups.
             childList= new ArrayList<ArrayList<FDDBActivity>>();
           
           
             ArrayList<FDDBActivity> aerobic=new ArrayList<FDDBActivity>();
             aerobic.add(new FDDBActivity(44, "Aerobic, Freizeitsport", 0.37));
             aerobic.add(new FDDBActivity(45, "Aerobic, Leistungssport", 0.53));
             childList.add(aerobic);    
             
             ArrayList<FDDBActivity> everyday=new ArrayList<FDDBActivity>();
             everyday.add(new FDDBActivity(62, "Spazieren gehen, Durchschnitt", 0.25));
             everyday.add(new FDDBActivity(70, "Treppen steigen", 0.53));
             everyday.add(new FDDBActivity(102, "Auto fahren, Durchschnitt", 0.14));
             everyday.add(new FDDBActivity(103, "Motorrad fahren, Durchschnitt", 0.19));
             everyday.add(new FDDBActivity(111, "Sex, Durchschnitt", 0.1));
             everyday.add(new FDDBActivity(112, "Lernen, Durchschnitt", 0.12));
             childList.add(everyday);    
             
             ArrayList<FDDBActivity> ballsports=new ArrayList<FDDBActivity>();
             ballsports.add(new FDDBActivity(6, "Basketball, Freizeitsport", 0.45));
             ballsports.add(new FDDBActivity(28, "Rugby, Durchschnitt", 0.77));
             ballsports.add(new FDDBActivity(32, "Fußball, Freizeitsport", 0.53));
             ballsports.add(new FDDBActivity(33, "Fußball, Leistungssport", 0.76));
             ballsports.add(new FDDBActivity(38, "Badminton, Freizeitsport", 0.33));
             ballsports.add(new FDDBActivity(39, "Badminton, Leistungssport", 0.52));
             ballsports.add(new FDDBActivity(42, "Volleyball, Leistungssport", 0.6));
             ballsports.add(new FDDBActivity(43, "Volleyball, Freizeitsport", 0.2));
             ballsports.add(new FDDBActivity(46, "Handball, Freizeitsport", 0.85));
             ballsports.add(new FDDBActivity(47, "Handball, Leistungssport", 0.93));
             ballsports.add(new FDDBActivity(48, "Basketball, Leistungssport", 0.61));
             ballsports.add(new FDDBActivity(87, "Beachvolleyball, Durchschnitt", 0.61));
             childList.add(ballsports);  
             
             ArrayList<FDDBActivity> fitnessstudio=new ArrayList<FDDBActivity>();
             fitnessstudio.add(new FDDBActivity(7, "Gewichtheben, leicht", 0.22));
             fitnessstudio.add(new FDDBActivity(16, "Krafttraining, Durchschnitt", 0.33));
             fitnessstudio.add(new FDDBActivity(53, "Crosstrainer, Durchschnitt", 0.68));
             fitnessstudio.add(new FDDBActivity(57, "Gymnastik, Durchschnitt", 0.3));
             fitnessstudio.add(new FDDBActivity(63, "Stepper, Durchschnitt", 0.67));
             fitnessstudio.add(new FDDBActivity(74, "Gewichtheben, schwer", 0.44));
             fitnessstudio.add(new FDDBActivity(131, "Ergometer, Durchschnitt", 0.61));
             fitnessstudio.add(new FDDBActivity(139, "EMS Training (Reizstrom)", 0.3));
             fitnessstudio.add(new FDDBActivity(145, "Zirkeltraining, Durchschnitt", 0.37));
             fitnessstudio.add(new FDDBActivity(146, "Powerplate, Durchschnitt", 0.65));
             fitnessstudio.add(new FDDBActivity(154, "Kettlebell Training", 1.05));
             childList.add(fitnessstudio);
             
             ArrayList<FDDBActivity> gartenarbeit=new ArrayList<FDDBActivity>();
             gartenarbeit.add(new FDDBActivity(67, "Gartenarbeit, Durchschnitt", 0.29));
             gartenarbeit.add(new FDDBActivity(89, "Umgraben, Arbeiten im Beet", 0.35));
             gartenarbeit.add(new FDDBActivity(90, "Rasen mähen, Durchschnitt", 0.4));
             gartenarbeit.add(new FDDBActivity(91, "Harken, Durchschnitt", 0.31));
             gartenarbeit.add(new FDDBActivity(92, "Schnee schippen, Durchschnitt", 0.45));
             gartenarbeit.add(new FDDBActivity(93, "Holz hacken, Durchschnitt", 0.36));
             gartenarbeit.add(new FDDBActivity(117, "Hecke schneiden", 0.3));
             gartenarbeit.add(new FDDBActivity(147, "Schnee fräsen", 0.25));
             childList.add(gartenarbeit);
             
             ArrayList<FDDBActivity> gruppenfitness=new ArrayList<FDDBActivity>();
             gruppenfitness.add(new FDDBActivity(56, "Yoga, Durchschnitt", 0.18));
             gruppenfitness.add(new FDDBActivity(69, "Pilates, Durchschnitt", 0.18));
             gruppenfitness.add(new FDDBActivity(122, "Spinning", 0.44));
             gruppenfitness.add(new FDDBActivity(151, "Les Mills CXWORX, Durchschnitt", 0.37));
             gruppenfitness.add(new FDDBActivity(152, "Les Mills BODYPUMP, Durchschnitt", 0.98));
             childList.add(gruppenfitness);
             
             ArrayList<FDDBActivity> hausarbeit=new ArrayList<FDDBActivity>();
             hausarbeit.add(new FDDBActivity(66, "Hausarbeit, leicht", 0.17));
             hausarbeit.add(new FDDBActivity(76, "Hausarbeit, Durchschnitt", 0.25));
             hausarbeit.add(new FDDBActivity(77, "Hausarbeit, schwer", 0.3));
             hausarbeit.add(new FDDBActivity(96, "Auto waschen, Durchschnitt", 0.21));
             hausarbeit.add(new FDDBActivity(97, "Fenster putzen, Durchschnitt", 0.22));
             hausarbeit.add(new FDDBActivity(98, "Staub wischen, Durchschnitt", 0.18));
             hausarbeit.add(new FDDBActivity(99, "Staub saugen, Durchschnitt", 0.25));
             hausarbeit.add(new FDDBActivity(100, "Bügeln, Durchschnitt", 0.16));
             hausarbeit.add(new FDDBActivity(101, "Aufräumen, Durchschnitt", 0.22));
             hausarbeit.add(new FDDBActivity(108, "Malerarbeiten, Durchschnitt", 0.31));
             childList.add(hausarbeit);
             
             // A category with one entry still needs its own list, because skipping it would shift
             // every later list one index away from its title.
             ArrayList<FDDBActivity> inlineskating=new ArrayList<FDDBActivity>();
             inlineskating.add(new FDDBActivity(34, "Inline-Skating, Durchschnitt", 0.48));
             childList.add(inlineskating);
             
             ArrayList<FDDBActivity> kampfsport=new ArrayList<FDDBActivity>();
             kampfsport.add(new FDDBActivity(59, "Boxen, Durchschnitt", 0.69));
             kampfsport.add(new FDDBActivity(72, "Karate, Durchschnitt", 0.75));
             kampfsport.add(new FDDBActivity(73, "Judo, Durchschnitt", 0.77));
             kampfsport.add(new FDDBActivity(80, "Jiu Jitsu, Durchschnitt", 0.76));
             kampfsport.add(new FDDBActivity(81, "Kickboxen, Durchschnitt", 0.76));
             kampfsport.add(new FDDBActivity(82, "Taekwondo, Durchschnitt", 0.77));
             kampfsport.add(new FDDBActivity(83, "Taijiquan, Tai Chi", 0.31));
             kampfsport.add(new FDDBActivity(119, "Thai Bo", 0.62));
             kampfsport.add(new FDDBActivity(136, "Kendo", 0.32));
             childList.add(kampfsport);
             
             // The jogging entries are listed in insertion order, not by pace, so "7 Minuten"
             // comes before "3,5 Minuten" on screen.
             ArrayList<FDDBActivity> laufsport=new ArrayList<FDDBActivity>();
             laufsport.add(new FDDBActivity(2, "Jogging, 1 km in 7 Minuten", 0.55));
             laufsport.add(new FDDBActivity(21, "Jogging, 1 km in 3,5 Minuten", 1.2));
             laufsport.add(new FDDBActivity(22, "Jogging, 1 km in 5 Minuten", 0.89));
             laufsport.add(new FDDBActivity(35, "Jogging, 1 km in 10 Minuten", 0.4));
             laufsport.add(new FDDBActivity(51, "Nordic Walking, Durchschnitt", 0.49));
             laufsport.add(new FDDBActivity(75, "Jogging, Durchschnitt", 0.54));
             laufsport.add(new FDDBActivity(135, "Walken", 0.42));
             laufsport.add(new FDDBActivity(138, "Jogging, 1 km in 6 Minuten", 0.7));
             childList.add(laufsport);

             ArrayList<FDDBActivity> musizieren=new ArrayList<FDDBActivity>();
             musizieren.add(new FDDBActivity(120, "Schlagzeug, Durchschnitt", 0.28));
             musizieren.add(new FDDBActivity(130, "Klavier", 0.17));
             musizieren.add(new FDDBActivity(132, "Geige", 0.17));
             musizieren.add(new FDDBActivity(133, "Gitarre, sitzend", 0.15));
             musizieren.add(new FDDBActivity(134, "Gitarre, Bühne", 0.3));
             childList.add(musizieren);
             
             ArrayList<FDDBActivity> pferdesport=new ArrayList<FDDBActivity>();
             pferdesport.add(new FDDBActivity(60, "Reitsport, Durchschnitt", 0.3));
             pferdesport.add(new FDDBActivity(105, "Trabrennen, Durchschnitt", 0.45));
             pferdesport.add(new FDDBActivity(106, "Galopprennen, Durchschnitt", 0.6));
             childList.add(pferdesport);

             ArrayList<FDDBActivity> radsport=new ArrayList<FDDBActivity>();
             radsport.add(new FDDBActivity(18, "Mountainbiking, Durchschnitt", 0.65));
             radsport.add(new FDDBActivity(19, "Rad fahren, 15 km pro Stunde", 0.31));
             radsport.add(new FDDBActivity(24, "Rad fahren, 25 km pro Stunde", 0.77));
             radsport.add(new FDDBActivity(36, "Rad fahren, 35 km pro Stunde", 1.23));
             radsport.add(new FDDBActivity(107, "Rad fahren, Durchschnitt", 0.61));
             childList.add(radsport);

             ArrayList<FDDBActivity> tanzsport=new ArrayList<FDDBActivity>();
             tanzsport.add(new FDDBActivity(54, "Tanzen, Durchschnitt", 0.33));
             tanzsport.add(new FDDBActivity(58, "Ballett, Durchschnitt", 0.35));
             tanzsport.add(new FDDBActivity(85, "Standardtanzen, Durchschnitt", 0.3));
             tanzsport.add(new FDDBActivity(86, "Tanzen, Disco", 0.33));
             tanzsport.add(new FDDBActivity(123, "Zumba, Durchschnitt ", 0.53));
             tanzsport.add(new FDDBActivity(124, "Zumba intensiv", 0.6));
             tanzsport.add(new FDDBActivity(125, "Zumba leicht", 0.45));
             tanzsport.add(new FDDBActivity(143, "Sh Bam, Durchschnitt", 0.45));
             childList.add(tanzsport);

             ArrayList<FDDBActivity> tennis=new ArrayList<FDDBActivity>();
             tennis.add(new FDDBActivity(40, "Tennis, Freizeitsport", 0.53));
             tennis.add(new FDDBActivity(41, "Tennis, Leistungssport", 0.61));
             tennis.add(new FDDBActivity(64, "Squash, Durchschnitt", 0.91));
             tennis.add(new FDDBActivity(126, "Tischtennis", 0.19));
             childList.add(tennis);

             ArrayList<FDDBActivity> wassersport=new ArrayList<FDDBActivity>();
             wassersport.add(new FDDBActivity(8, "Schwimmen, Freizeitsport", 0.53));
             wassersport.add(new FDDBActivity(14, "Rudern, Freizeitsport", 0.25));
             wassersport.add(new FDDBActivity(15, "Segeln, Durchschnitt", 0.22));
             wassersport.add(new FDDBActivity(20, "Schwimmen, Leistungssport", 0.82));
             wassersport.add(new FDDBActivity(61, "Aqua-Fitness, Durchschnitt", 0.29));
             wassersport.add(new FDDBActivity(68, "Tauchen", 0.53));
             wassersport.add(new FDDBActivity(78, "Rudern, Leistungssport", 0.9));
             wassersport.add(new FDDBActivity(121, "Surfen", 0.29));
             childList.add(wassersport);

             ArrayList<FDDBActivity> wintersport=new ArrayList<FDDBActivity>();
             wintersport.add(new FDDBActivity(17, "Snowboarding, Durchschnitt", 0.55));
             wintersport.add(new FDDBActivity(49, "Skifahren, Durchschnitt", 0.54));
             wintersport.add(new FDDBActivity(50, "Skilanglauf, Durchschnitt", 0.61));
             wintersport.add(new FDDBActivity(109, "Schlittschuhlaufen, Durchschnitt", 0.52));
             childList.add(wintersport);

             ArrayList<FDDBActivity> sonstiges=new ArrayList<FDDBActivity>();
             sonstiges.add(new FDDBActivity(52, "Golf, Durchschnitt", 0.33));
             sonstiges.add(new FDDBActivity(55, "Wandern, Durchschnitt", 0.4));
             sonstiges.add(new FDDBActivity(65, "Seilspringen, Durchschnitt", 0.75));
             sonstiges.add(new FDDBActivity(71, "Bogenschießen, Durchschnitt", 0.26));
             sonstiges.add(new FDDBActivity(94, "Forstarbeit, Durchschnitt", 0.6));
             sonstiges.add(new FDDBActivity(113, "Billiard, Durchschnitt", 0.17));
             sonstiges.add(new FDDBActivity(114, "Bowling, Durchschnitt", 0.24));
             sonstiges.add(new FDDBActivity(115, "Fechten, Durchschnitt", 0.45));
             sonstiges.add(new FDDBActivity(118, "Trekking", 0.76));
             sonstiges.add(new FDDBActivity(127, "Klettern, Durchschnitt", 0.56));
             sonstiges.add(new FDDBActivity(128, "Trampolinspringen, Durchschnitt", 0.24));
             sonstiges.add(new FDDBActivity(140, "Hula Hoop (leicht)", 0.35));
             sonstiges.add(new FDDBActivity(141, "Hula Hoop (intensiv)", 0.74));
             sonstiges.add(new FDDBActivity(142, "Hula Hoop (Durchschnitt)", 0.53));
             sonstiges.add(new FDDBActivity(144, "Dart, Durchschnitt", 0.18));
             sonstiges.add(new FDDBActivity(153, "Handbike fahren, Durchschnitt", 0.55));

             // With this last add childList holds 18 lists, one for each of the 18 titles in
             // groups; "Sonstiges" at index 17 maps to this list.
             childList.add(sonstiges);
     }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate and setContentView, because views take their
		// styling from the theme in force when they are inflated.
		if (useLightTheme()) {
			setTheme(R.style.Theme_Sherlock_Light);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_activity);

		// enable the home button in the action bar
		getSupportActionBar().setHomeButtonEnabled(true);
		// Must run before the adapter is constructed, since the adapter receives childList and the
		// field is still null before this call.
		fill_data();
		ExpandableListView expandable_lv = (ExpandableListView)findViewById(R.id.expLV);
		FDDBActivityListAdapter adapter = new FDDBActivityListAdapter(this, groups, childList);
		expandable_lv.setAdapter(adapter);
		
		// The activity itself is the listener, so child taps arrive in onChildClick below.
		expandable_lv.setOnChildClickListener(this);
    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar's home item is handled here; any other item is passed to the
		// superclass and its result returned unchanged.
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// KGJTools.goHome receives this activity as its context for the navigation.
				KGJTools.goHome(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
								int childPosition, long id) {

		// Both positions index straight into childList, so the tapped row and the looked-up
		// activity match only while the adapter shows childList in the same order. Example: the
		// second row under "Laufsport" is group 9, child 1, giving id 21, "Jogging, 1 km in 3,5
		// Minuten" and 1.2.
		FDDBActivity selected = childList.get(groupPosition).get(childPosition);
		Intent intent = new Intent(this, AddActivityActivity.class);
		//Extra-Pakete bilden
		intent.putExtra("name", selected.name);
		intent.putExtra("id", selected.id);
		intent.putExtra("kjperkgpermin", selected.kjperkgpermin);
		//Aufrufen
		startActivity(intent);
		// Called right after startActivity, so the forward transition applies to this switch of
		// screens.
		KGJTools.standardForwardAnimation(SelectActivityActivity.this);
		// Returning false tells the ExpandableListView that the click was not consumed, even
		// though the new screen has already been started.
		return false;
	}

	/**
	 * Reads the "theme" preference with "DARK" as the default. Only the exact, case-sensitive
	 * value "LIGHT" selects the light theme; a missing key or any other string keeps the default
	 * theme.
	 */
	private boolean useLightTheme() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = sharedPreferences.getString("theme", "DARK");
		return theme.equals("LIGHT");
	}
	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity first, and then KGJTools applies the back
		// transition to it.
		super.onBackPressed();
	    KGJTools.backPressedAnimation(SelectActivityActivity.this);
	}
}
