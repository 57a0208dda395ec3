package com.obrilin.fddbscanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrilin.fddbscanner.fddb.xml.diary.DiaryShortItem;
import com.obrilin.fddbscanner.fddb.xml.diary.diaryelement;
import com.obrilin.fddbscanner.fddb.xml.item.Data;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows one day's diary as an expandable list with one group per day separator, plus totals, macro
 * ratios and progress toward the daily requirement. It also builds strShare, the text for sharing
 * the day.
 */
public class DiaryListFragment extends SherlockFragment implements ExpandableListView.OnChildClickListener {
	private View view;
	private ArrayList filledGroups;
	public String		strShare = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because fillContent looks up its widgets here, so fillContent must run
		// after onCreateView.
		view = inflater.inflate( R.layout.diary_list_fragment, container, false );
		return view;
	}
	
	/**
	 * tag is a day offset from today in Europe/Berlin time. It is used only for the headline when
	 * diaryElements is null or empty. strShare is rebuilt on every call.
	 */
	public void fillContent( List<diaryelement> diaryElements , int tag) {
		
	      TextView headline = (TextView) view.findViewById(R.id.headlineTV);
	      TextView caloricValue;
	      TextView proteinValue;
	      TextView carbValue;
	      TextView fatValue;
	      ProgressBar progressBar;
	      TextView percentOfDR;
	      LinearLayout layout;  

	      caloricValue = (TextView) view.findViewById(R.id.caloricValue);
	      proteinValue = (TextView) view.findViewById(R.id.proteinValue);
	      carbValue = (TextView) view.findViewById(R.id.carbValue);
	      fatValue = (TextView) view.findViewById(R.id.fatValue);
	      progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
	      percentOfDR = (TextView) view.findViewById(R.id.percentOfDrTV);
	      layout = (LinearLayout) view.findViewById(R.id.SVLinearLayout);
		
		DecimalFormat df1 = new DecimalFormat("0.0");
   	    DecimalFormat df0 = new DecimalFormat("0");

        double totalKj = 0.0;
        double totalProtein = 0.0;
        double totalCarbs = 0.0;
        double totalFat = 0.0;
        double totalActivityKj = 0.0;
        

   	    int dd, mm, yyyy;
        try {
        	int[] retDate = KGJTools.timestamp2date(diaryElements.get( 0 ).getDiaryDate());
     	    dd = retDate[0]; mm = retDate[1]; yyyy = retDate[2];
        } catch (NullPointerException | IndexOutOfBoundsException npe) {
        	Calendar tCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        	tCal.add( Calendar.DATE, tag );
            dd = tCal.get( Calendar.DAY_OF_MONTH ); mm = tCal.get( Calendar.MONTH ) + 1; yyyy = tCal.get( Calendar.YEAR );
        }
   	    headline.setText("Tagebuch " + dd + "." + mm + "." + yyyy );

    	    // fetch day separators and daily requirement from database
    	    DBHelper mDbHelper = new DBHelper( getSherlockActivity() );
    		mDbHelper.open();
    	    List<dayseparator> seps = mDbHelper.getAllSeparators();
    	    int dvkj = Integer.valueOf( mDbHelper.getProfileValue( DBHelper.PROFILE_KEY.dvkj ) );
    	    mDbHelper.close();

    	    // group and childs for caloric chart
    	  	ArrayList groups = new ArrayList();
    	    ArrayList childData = new ArrayList();
    	    filledGroups = new ArrayList(); 

    	    
    	    // groups (adapter data) and filledGroups (clickable elements) are built in step at the
    	    // same index, and must stay aligned.
    	    for (dayseparator d : seps) { // one HashMap for every entry in 'groups'
    	        // fill "groups" with names & times
    	    	HashMap curGroupMap = new HashMap();
    	    	
    	    	// for groups (day parts)
    	    	curGroupMap.put("name",d.getName());
    	    	curGroupMap.put("start",d.getStartHod()); // we need the hour-of-day to sort the items to the corresponding groups
    	    	curGroupMap.put("end",d.getEndHod());
    	    	
    	    	groups.add(curGroupMap);
    	    	
    	    	// Layout of each filledGroups entry: [name, start hour, end hour, list of
    	    	// diaryelement]. Index 3 is read here and in onChildClick.
    	    	ArrayList curArray = new ArrayList();
    	    	curArray.add(d.getName());
    	    	curArray.add(d.getStartHod());
    	    	curArray.add(d.getEndHod());
    	    	curArray.add( new ArrayList() );

    	    	filledGroups.add( curArray );
    	    }

    	    if ( diaryElements != null ) {
    	    	
    	    	// first, reverse the list so that the groups are filled in the right order
    	    	List<diaryelement> myDiaryElements = new ArrayList<diaryelement>();
    	    	// The grouping loop below only moves the separator index forward. Entries must
    	    	// therefore run in ascending time after this reversal, and separators in ascending
    	    	// hour order.
    	    	for (int i = diaryElements.size() - 1 ; i >= 0 ; i--)  {
    	    		myDiaryElements.add( diaryElements.get( i ) );
    	    	}

    	    	// second, insert all servings into the groups, depending on the hour of consumption
    	    	int SEPARATOR_INDEX = 0;
    	    	for (diaryelement dbe : myDiaryElements) { // add all single entries of this diary entry to this diary and groups
    	    		int eTime = dbe.getDiaryDate();

    	    		// The long literal keeps seconds * 1000 from overflowing int.
    	    		Date date = new Date(eTime * 1000L); // *1000 is to convert seconds to milliseconds
    	    		SimpleDateFormat sdf = new SimpleDateFormat("H"); // the format of your date
    	    		// Hours are taken in the same zone as the fallback headline date. "H" yields 0
    	    		// to 23.
    	    		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin")); // give a timezone reference for formatting
    	    		int eHour = Integer.valueOf( sdf.format(date) );

    	    		dayseparator sep = seps.get( SEPARATOR_INDEX );

    	    		// Example: with separators ending at 11, 17 and 24, an entry at 12 skips the
    	    		// first and lands in the second.
    	    		while ( eHour >= sep.getEndHod() ) { // advance to the separator whose end hour lies after this entry
    	    			SEPARATOR_INDEX++;
    	    			sep = seps.get( SEPARATOR_INDEX );
    	    		}
    	    		
    	    	    ArrayList myGroup = (ArrayList)filledGroups.get( SEPARATOR_INDEX );
    	    		ArrayList groupContent = (ArrayList)myGroup.get( 3 ); // items are stored as a fourth item in the ArrayList
    	    		groupContent.add( dbe );
    	    	}  

    	    	List<Integer> toBePurged = new ArrayList<Integer>();

    	    	// add all diary entries to the corresponding group
   	    	  	for ( int i = 0; i < filledGroups.size(); i++ ) {  // one group per day separator
    	    		List children = new ArrayList(); // the servings in this group

   	    			ArrayList myGroup = (ArrayList)filledGroups.get( i );
    	    	  	ArrayList<diaryelement> groupContent =(ArrayList<diaryelement>)myGroup.get( 3 );

    	  	  		int curKj = 0;
    	  	  		int curActivityKj = 0;

    	  	  		// if no servings are in the current group, add the group index to toBePurged (and erase it after that)

    	  	  		if ( groupContent.size() != 0 ) { // fill servings for all groups
    		    		for (diaryelement dbe : groupContent) { // add all single entries of this diary entry to this diary and groups

    		    			HashMap childHashMapList = new HashMap();
    		    			int eType = dbe.getDiaryType();
    		    			
    		    			// Type 10 is an activity. Types 0 and 1 are servings. Any other type
    		    			// still adds a child row, but it has no text.
    		    			if (eType == 10) {
        					    // sports activity
        						com.obrilin.fddbscanner.fddb.xml.diary.DiaryActivity dac = dbe.getDiaryActivity();
        		    			String sportN = dac.getActivityName();
        		    			int sportDM = dac.getActivityDuration();
        		    			double sportKJ = dac.getActivityKj();
        		    			totalActivityKj += sportKJ;
        		    			curActivityKj += sportKJ;

        		    			int kcal = KGJTools.kj2kcal( sportKJ );
        		    			String strSC = "%s (%s min)";
        		    			childHashMapList.put( "text", String.format( strSC, sportN, sportDM ) );
        		    			childHashMapList.put( "subtext", kcal + " kcal verbraucht");
    		    			
    		    			} else if ( eType == 0 || eType == 1) { 
    		    				DiaryShortItem dsi = dbe.getDiaryShortItem();
    			    			Data data = dsi.getData();
		
    		    			double servingAmount = data.getServingAmount();
    		    			double amount = data.getAmount(); // how many units? E.g. 100 (gramm)
    		    			// TODO: watch servingUnit and adapt calculation if necessary
    		    			double factor = servingAmount / amount; //  e.g. 150g / 100g => 1.5
    		    			double curKjow = dsi.getData().getKj();
    		    			// Example: 400 kJ per 100 g with a 150 g serving gives factor 1.5 and
    		    			// 600 kJ.
    		    			double kj = curKjow * factor;
    		    			curKj += kj;
    		    			totalKj += kj;
		
    		    			double kh = data.getKh() * factor;
    		    			totalCarbs += kh;
    		    			
    		    			double protein = data.getProtein() * factor;
    		    			totalProtein += protein;
    		    		
    		    			double fat = data.getFat() * factor;
    		    			totalFat += fat;
		
    		    			// calculate kj values in kcal
    		    			int kcal = KGJTools.kj2kcal( kj );  
		
	    		    		String strServingName = "%s (%s\u00a0%s)";
		
    		    			childHashMapList.put( "text", String.format( strServingName, dsi.getDescription().getName(), df0.format( servingAmount ), data.getUnit() ) );
		
	    		    		String strServingInfo = "%s kcal (%s g Eiweiß, %s g Kh., %s g Fett)";
    		    			childHashMapList.put( "subtext", String.format( strServingInfo, df0.format( kcal ), df1.format( protein ), df1.format( kh ), df1.format( fat ) ) );
		
    		    			}
    	    	    		
    		    			children.add( childHashMapList );
    	           	  	}
		    		    		
    	           	  	// childData gets entries only for non-empty groups, so it lines up with
    	           	  	// groups once the empty groups are purged.
    	           	  	childData.add( children );            			    			           
    		    		
    	           		// add how much calories have been entered and distracted in the top line of the group (e.g. 'breakfast (283 kcal)' 
        		    	if ( curKj > 0 || curActivityKj > 0 ) {
		    	    		HashMap<String, String> myNewMap = (HashMap)groups.get( i );
		    	    		String oldname = (String)myNewMap.get( "name" );
		    	    		// The label shows net energy. Example: 1200 kJ eaten minus 400 kJ
		    	    		// burned gives kj2kcal(800).
		    	    		curKj -= curActivityKj;
		    	    		String append = " (" + KGJTools.kj2kcal( curKj ) + "\u00a0kcal)";
		    	    		myNewMap.put( "name", oldname + append );
        		    	}
        		    } else {
        		    	toBePurged.add(i);
        		    }
    	    	} // end adding groupContent to groups

    	    	// Removing from the highest index down keeps the remaining indices valid. groups
    	    	// and filledGroups lose the same positions.
    	    	Collections.sort(toBePurged, Collections.reverseOrder());
    	    	for (Integer i : toBePurged) {
    	    		groups.remove( i.intValue() );
    	    		filledGroups.remove( i.intValue() ); 
    	    	}
    	    	
    	   } // end adding diaryElements to groups
    	   

    	   // calculate the ratio for protein, carbs, fat in percent, and set the textviews
   	    	double fractionCalories = totalKj;
   	    	int calories = 100;
	   	    // Energy share uses 17 kJ/g for protein and carbs and 37 kJ/g for fat. Example: 20 g
	   	    // protein at 2000 kJ total gives 340 kJ, or 17%. Because of rounding, the three shares
	   	    // need not sum to 100.
	   	    int protein = (int) Math.round( 100.0 * (17.0 * totalProtein) / totalKj );
	   	    int carbs = (int) Math.round( 100.0 * (17.0 * totalCarbs) / totalKj );
	   	    int fat = (int) Math.round( 100.0 * (37.0 * totalFat) / totalKj );	    	    

	   	    caloricValue.setText(df0.format( KGJTools.kj2kcal( fractionCalories )) + " kcal (" + calories + "%)");
	   	    proteinValue.setText(df1.format( totalProtein ) + " g (" + protein + "%)");
	   	    carbValue.setText(df1.format( totalCarbs ) + " g (" + carbs + "%)");
	   	    fatValue.setText(df1.format( totalFat ) + " g (" + fat + "%)");	    	    

	   	    // The requirement grows by the activity burned. Example: dvkj 8000, activity 2000 and
	   	    // 5000 kJ eaten give 50%.
	   	    int percent = (int) Math.round( totalKj / ((dvkj + totalActivityKj) / 100.0) );
	   	    progressBar.setProgress( percent );
	   	    if ( totalActivityKj > 0 ) { // DR and eaten calories with activities
	   	    	String stat = String.format("%s kcal von %s (+%s) kcal (%s%%)", KGJTools.kj2kcal( totalKj ), KGJTools.kj2kcal(dvkj), KGJTools.kj2kcal(totalActivityKj), percent );
	   	    	strShare = "Ich habe heute " + stat + " aufgenommen";
		   	    percentOfDR.setText( stat );	    	    	
	   	    } else {
	   	    	String stat = String.format("%s kcal von %s kcal (%s%%)", KGJTools.kj2kcal( totalKj ), KGJTools.kj2kcal(dvkj), percent );
	   	    	strShare = "Ich habe heute " + stat + " aufgenommen";
		   	    percentOfDR.setText( stat );	    	    	
	   	    }
	   	    
	   	    // add a share string, ready for a share intent
	   	    strShare += "; davon waren " + protein + "% Eiweiß, " + carbs + "% Kohlenhydrate und " + fat + 
	   	    	"% Fett. -- via FDDB Scanner für Android: https://play.google.com/store/apps/details?id=com.obrilin.fddbscanner";
	  
	   	    // The adapter is attached only when at least one group kept servings. A null or
	   	    // all-empty day clears the list.
	   	    if ( childData.size() > 0 ) { // if there are items logged this day
   		    	SimpleExpandableListAdapter expListAdapter =
		    	    new SimpleExpandableListAdapter(
		    	    		getSherlockActivity(),
		    	            groups,
		    	            R.layout.group_row,
		    	            new String[] { "name" }, // the name of each group containing the data to be populated
		    	            new int[] { R.id.row_name }, // the view defined in the XML file
		    	            childData,
		    	            R.layout.child_row,
		    	            new String[] { "text", "subtext" },
		    	            new int[] { R.id.text, R.id.subtext }
		    	    );
		    	    ExpandableListView expListView = (ExpandableListView) view.findViewById(R.id.expListV);
		
	   		    	expListView.setAdapter(expListAdapter);
		    	    expListView.setOnChildClickListener(this);

	   	    } else {
	   	    	((ExpandableListView) view.findViewById(R.id.expListV)).setAdapter((ExpandableListAdapter) null);
	   	    }

	      advisePro();

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,   
		                                    int childPosition, long id) {
		//read the element "diaryelement" from filledGroups first
     	    ArrayList<diaryelement> myGroupContent =(ArrayList<diaryelement>)((ArrayList)filledGroups.get(groupPosition)).get(3);
		diaryelement myElement = myGroupContent.get( childPosition );
     	    DiaryItemActionFragment newFragment = new DiaryItemActionFragment();
     	    newFragment.setElement( myElement );
     	    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "actionPicker");	
      return true;
	  }
	
	/**
	 * Counts diary openings in the default preferences, and stores the time of the first opening.
	 * commit writes synchronously.
	 */
	private void advisePro() {
	    SharedPreferences mySP = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    SharedPreferences.Editor mySE = mySP.edit();
	    
	    int counter = mySP.getInt("counter_diary_opened", 0);
	    
	    if (counter == 0) {
	    	mySE.putInt("counter_diary_start_timestamp", KGJTools.getTimestamp());
	    }
	    
	    mySE.putInt("counter_diary_opened", ++counter);
	    mySE.commit();
	  }
}
