/*
 * Shows one food item, lets the user pick an amount, day and meal, and hands the entry to the
 * hosting AddItemActivity. The view comes from onCreateView, so fillContent must run after it.
 * fillContent fills the nutrient texts and any serving choices, and preselects today and the meal
 * for the current Berlin hour. The fields it sets (item, day offset, meal index) stay shared with
 * the button and dialog callbacks, which change them. addItem, started from the "Speichern" menu
 * entry, reads that state back to build a timestamp and the serving call.
 */
package com.obrilin.fddbscanner;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.fddb.xml.item.Data;
import com.obrilin.fddbscanner.fddb.xml.item.Description;
import com.obrilin.fddbscanner.fddb.xml.item.Item;
import com.obrilin.fddbscanner.fddb.xml.item.Serving;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AddItemFragment extends SherlockFragment implements View.OnClickListener {
	private View view;
	
	/**
	 * Item being shown. When it is an Item rather than a plain ShortItem, its servings list also
	 * drives the serving radio buttons and the lookup in addItem.
	 */
	private ShortItem ITEM;
	/**
	 * Serving weight to preselect. A serving whose weight equals it exactly is clicked
	 * automatically; otherwise a nonzero value is prefilled as an own amount.
	 */
	private double AUTOSELECT_SERVING_SIZE;
	/**
	 * Day offset from today in Berlin time, kept between -2 and 2 by onDaySelected and added to
	 * the calendar in addItem.
	 */
	private int DATE_DIFFERENCE;
	/**
	 * Separator id in the database, counted from one, unlike the zero-based dialog and list
	 * indices.
	 */
	private int mealIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.add_item_fragment, container, false);
		return view;
	}
	
	/**
	 * Reads from view, so it fails with a null view if called before onCreateView has run.
	 */
	public void fillContent(ShortItem _ITEM, double _AUTOSELECT_SERVING_SIZE) {
		ITEM = _ITEM;
		AUTOSELECT_SERVING_SIZE = _AUTOSELECT_SERVING_SIZE;
		Data data = ITEM.getData();
		Description desc = ITEM.getDescription();
		
		String unit = data.getUnit();
		
		// fill TextView with description
		TextView tvName = (TextView)view.findViewById(R.id.tvName);
		tvName.setText(desc.getFullProductName());
		
		// set unit for input text
		TextView tvServing = (TextView)view.findViewById(R.id.tvServing);
		tvServing.setText(unit);
		
		TextView tvCaloricValue = (TextView)view.findViewById(R.id.tvCaloricValue);
		TextView tvProteinValue = (TextView)view.findViewById(R.id.tvProteinValue);
		TextView tvCarbValue = (TextView)view.findViewById(R.id.tvCarbValue);
		TextView tvFatValue = (TextView)view.findViewById(R.id.tvFatValue);
		TextView tvPerServing = (TextView)view.findViewById(R.id.tvPerUnit);
		
		int kcal = data.getKcal();
		int amount = data.getAmount();
		
		double protein = data.getProtein();
		double carbs = data.getKh();
		double fat = data.getFat();
		
		DecimalFormat df = new DecimalFormat("0.0");
		
		tvCaloricValue.setText(kcal+" kcal");
		tvProteinValue.setText(df.format(protein)+" g");
		tvCarbValue.setText(df.format(carbs)+" g");
		tvFatValue.setText(df.format(fat)+" g");
		
		// Nutrient values are given per this reference amount, and the serving values below are
		// scaled against it.
		tvPerServing.setText("Angaben pro "+amount+" "+unit);
		
		RadioButton radioOwnServing = (RadioButton)view.findViewById(R.id.radioOwnServing);
		radioOwnServing.setOnClickListener(this);
		
		final RadioButton radioUseServing = (RadioButton)view.findViewById(R.id.radioUseServing);
		radioUseServing.setOnClickListener(this);
		
		RadioGroup radioGroupServings = (RadioGroup)view.findViewById(R.id.radioGroupServings);
		
		if(ITEM instanceof Item) {
			Item fullItem = (Item)ITEM;
			
			List<Serving> servings = fullItem.getServings();
			
			if(servings != null) {
				for(int i = 0; i < servings.size(); i++) {
					Serving serving = servings.get(i);
					
					String name = serving.getName();
					double weight = serving.getWeight();
				
					// Berechnet mit unrundem Gewicht
					double sKcal = kcal*weight/amount;
					double sProtein = protein*weight/amount;
					double sCarbs = carbs*weight/amount;
					double sFat = fat*weight/amount;
					
					DecimalFormat df0 = new DecimalFormat("0");
					DecimalFormat df1 = new DecimalFormat("0.0");
					
		 			RadioButton radioBtnServing = new RadioButton(getSherlockActivity());
		 			String sText = "<b>%s (%s %s):</b> %s kcal (%s g Eiweiß, %s g Kh., %s g Fett)";
		 			radioBtnServing.setText(Html.fromHtml(String.format(sText, name, df0.format(weight), unit, df0.format(sKcal), df1.format(sProtein), df1.format(sCarbs), df1.format(sFat))));
		 			
		 			// Das Click Event des RadioButtons muss "Portion verwenden" stattdessen auswählen
		 			radioBtnServing.setOnClickListener(
		 				new View.OnClickListener() {
		 			        @Override
		 			        public void onClick(View v) {
		 			        	RadioButton radioUseServing = (RadioButton)view.findViewById(R.id.radioUseServing);
		 			        	radioUseServing.performClick();
		 			        }
		 				}
		 			);
		 			// Buttons are added in servings list order, so addItem can map a checked
		 			// child's position back to the same Serving.
		 			radioGroupServings.addView(radioBtnServing);
		 			
		 			// Exact double comparison, so only a serving whose weight matches the stored
		 			// value precisely is preselected.
		 			if(weight == AUTOSELECT_SERVING_SIZE) {
		 				// select RadioButton
		 				radioBtnServing.performClick();
		 			}
				}
			}
		} else {
			// No servings available
			// Hide option
			radioUseServing.setVisibility(View.GONE);
			radioGroupServings.setVisibility(View.GONE);
			TextView tvServings = (TextView)view.findViewById(R.id.tvServings);
			tvServings.setVisibility(View.GONE);
			View divider4 = view.findViewById(R.id.divider4);
			divider4.setVisibility(View.GONE);
		}
		
		final Button btnDate = (Button)view.findViewById(R.id.btnDate);
		btnDate.setOnClickListener(this);
		// Automatisch vorwählen: Heute
		// Auf Zeitzone achten!
		
		final Button btnMeals = (Button)view.findViewById(R.id.btnMeals);
		btnMeals.setOnClickListener(this);
		
		DecimalFormat dfn = new DecimalFormat("00");

		// Matches DATE_DIFFERENCE 0, the same state onDaySelected gives for index 2.
		btnDate.setText("Heute");
		DATE_DIFFERENCE = 0;
		
		// Automatisch vorwählen: Aktuelle Mahlzeit 
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		// Nach Zeitmahlzeit wählen
		int SEPARATOR_INDEX = 0;
		dayseparator sep;
		DBHelper db = new DBHelper(getActivity());
		db.open();
		List<dayseparator> seps = db.getAllSeparators();
		db.close();
		sep = seps.get(SEPARATOR_INDEX);
		// Separators are walked in the order the database returns them. The first one whose end
		// hour lies after the current hour is taken. For example, at hour 14 with end hours 10, 15
		// and 24, index 1 is picked.
		while (hour >= sep.endhod) {
			SEPARATOR_INDEX++;
			sep = seps.get(SEPARATOR_INDEX);
		}
		// Turns the zero-based list position into the one-based separator id used by getSeparator.
		mealIndex = SEPARATOR_INDEX + 1;
		
		btnMeals.setText(sep.getName());
		
		// Nur wenn "Eigene Portion" ausgewählt ist, die zuletzt gescannte Portion vorschlagen
		if(!radioUseServing.isChecked() && AUTOSELECT_SERVING_SIZE != 0.0) {
			EditText etServing = (EditText)view.findViewById(R.id.etServing);
			String str = String.valueOf(KGJTools.double2int(AUTOSELECT_SERVING_SIZE));
			etServing.setText(str);
			// Cursor automatisch ans Ende setzen
			etServing.setSelection(str.length());
		}
	}

	@Override
	public void onClick(View v) {
		// Picker buttons only open dialogs. Their results come back later through onDaySelected
		// and the DialogInterface onClick below.
		if(v.getId() == R.id.btnDate) {
			DayPickerFragment newFragment = new DayPickerFragment();
		    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "dayPicker");
		} else {
			if(v.getId() == R.id.btnMeals) {
				MealPickerFragment newFragment = new MealPickerFragment();
			    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "mealPicker");			
			} 
			
			EditText etServing = (EditText)view.findViewById(R.id.etServing);
			TextView tvServing = (TextView)view.findViewById(R.id.tvServing);
			String unit = ITEM.getData().getUnit();

			// Button, date and meal clicks also reach this switch but match no case.
			switch(v.getId()) {
				case R.id.radioOwnServing:
					// Setze den Unit Text wenn es sich um das eigene Serving handelt
					tvServing.setText(unit);
					break;
				
				case R.id.radioUseServing:
					// Setze "Portionen" wenn es sich um eine vordefinierte Portion handelt
					tvServing.setText("Portionen");
					// A predefined serving defaults to one portion, which addItem sends as the
					// serving id itself.
					etServing.setText("1");
					// Cursor automatisch ans Ende setzen
					etServing.setSelection(1);
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Indices follow the item order in DayPickerFragment, so the offset is index minus 2. Any
	 * other index leaves the current day unchanged.
	 */
	public void onDaySelected(int index) {
		Button btnDate = (Button)view.findViewById(R.id.btnDate);
		if(index==0) { DATE_DIFFERENCE = -2; btnDate.setText("Vorgestern"); }
		else if(index==1) { DATE_DIFFERENCE = -1; btnDate.setText("Gestern"); }
		else if(index==2) { DATE_DIFFERENCE = 0; btnDate.setText("Heute"); }
		else if(index==3) { DATE_DIFFERENCE = 1; btnDate.setText("Morgen"); }
		else if(index==4) { DATE_DIFFERENCE = 2; btnDate.setText("Übermorgen"); }
	}

	/**
	 * Receives the meal dialog selection. It reloads the separator so the button shows the name of
	 * the chosen meal.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// which: array index, startet bei Null
		// mealIndex: DBDataBase Index, startet bei Eins
		mealIndex = which+1;
		
		Button btnMeals = (Button)view.findViewById(R.id.btnMeals);
		
		DBHelper db = new DBHelper(getActivity());
		db.open();
		dayseparator sep = db.getSeparator(mealIndex);	
		db.close();
		
		btnMeals.setText(sep.getName());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		// Both branches add the same three titles and only swap icons for the theme.
		if(useLightTheme()) {
			menu.add("Merken").setIcon(R.drawable.light_3_rating_important).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Speichern").setIcon(R.drawable.light_1_navigation_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("EAN hinzufügen").setIcon(R.drawable.light_10_device_access_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.add("Merken").setIcon(R.drawable.ic_rating_important).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Speichern").setIcon(R.drawable.ic_action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("EAN hinzufügen").setIcon(R.drawable.ic_device_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = true;
		
        // Handle item selection
		String title = item.getTitle().toString();
	    if(title.equals("Merken")) {	
	    	AddItemActivity activity = (AddItemActivity)getActivity();
	    	activity.markAsFavorite();
	    } 
	    else if(title.equals("Speichern")) {
	    	addItem();
	    } 
	    else if(title.equals("EAN hinzufügen")) {
	    	AddItemActivity activity = (AddItemActivity)getActivity();
	    	activity.scanEAN();
	    } else {
	    	bReturn = super.onOptionsItemSelected(item);   
	    }
	    
	    return bReturn;
	}

	private void addItem() {
		EditText etServing = (EditText)view.findViewById(R.id.etServing);
		TextView tvServing = (TextView)view.findViewById(R.id.tvServing);
		String unit = ITEM.getData().getUnit();
		
		int itemId = ITEM.getId();
		int userAmount = 0;

		// parse input string of user
		try {
			// Only whole numbers are accepted. Text such as "1.5" or an empty field shows the
			// invalid-number toast and nothing is saved.
			userAmount = Integer.valueOf(etServing.getText().toString());
		} catch(NumberFormatException e) {
			KGJTools.lToast(getSherlockActivity(), getResources().getString(R.string.error_number_invalid));
			return;
		}
			
		// Zero is rejected here. A negative amount passes this check, but with a predefined
		// serving it matches neither branch below, so no serving is added.
		if(userAmount == 0) {
			KGJTools.lToast(getSherlockActivity(), getResources().getString(R.string.error_number_greater_zero));
			return;
		} 
		
		// Erst wenn alles ok ist in die DB speichern
		DBHelper db = new DBHelper(getActivity());
		db.open();
		dayseparator sep = db.getSeparator(mealIndex);
		db.close();

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		// Setze Tage
		calendar.add(Calendar.DAY_OF_MONTH, DATE_DIFFERENCE);
		
		// Setze Kalorienmesszeit
		calendar.set(Calendar.HOUR_OF_DAY, sep.centerhod);
		calendar.set(Calendar.MINUTE, 0);

		long millis = calendar.getTimeInMillis();
		// Unix seconds. For example, 1,700,000,000,000 ms becomes 1,700,000,000 s, which still
		// fits the 32-bit int range below 2,147,483,647.
		long _timestamp = (millis/1000);
		// Auf int kastsen, 32bit
		final int timestamp = (int)_timestamp;
		
		RadioGroup radioGroupServingType = (RadioGroup)view.findViewById(R.id.radioGroupServingType);

		
		// With the true flag, the amount is passed in the item's own unit.
		if(radioGroupServingType.getCheckedRadioButtonId() == R.id.radioOwnServing) {
			AddItemActivity addItemActivity = (AddItemActivity)getSherlockActivity();
			addItemActivity.addServing(true, itemId, userAmount, timestamp);
			
		} else if(radioGroupServingType.getCheckedRadioButtonId() == R.id.radioUseServing) {
			RadioGroup radioGroupServings = (RadioGroup)view.findViewById(R.id.radioGroupServings);
			int checkedId = radioGroupServings.getCheckedRadioButtonId();
			if(checkedId == -1) {
				KGJTools.lToast(getSherlockActivity(), "Bitte eine Portion auswählen");
				return;
			}
			// Position within the group, equal to the servings list index because of the order in
			// fillContent.
			int index = radioGroupServings.indexOfChild(view.findViewById(checkedId));
			
			Item fullItem = (Item)ITEM;
			Serving serving = fullItem.getServings().get(index);
			
			double sWeight = serving.getWeight();
			
			// Serving ID (fddb tag) ermitteln
			int sId = serving.getServing_id();
			
			// Several portions are sent as one own amount. For example, 3 portions of 33.3 g give
			// round(99.9) = 100.
			if(userAmount > 1) {
				// Ungerundetes Gewicht mit der Anzahl der Portionen multiplizieren
				int newServingWeight = (int)Math.round(userAmount*sWeight);
				AddItemActivity addItemActivity = (AddItemActivity)getSherlockActivity();
				addItemActivity.addServing(true, itemId, newServingWeight, timestamp);
			} else if(userAmount == 1) {
				AddItemActivity addItemActivity = (AddItemActivity)getSherlockActivity();
				// A single portion is sent with the false flag and the serving id instead of a
				// weight.
				addItemActivity.addServing(false, itemId, sId, timestamp);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, the fragment's onCreateOptionsMenu entries would not be requested.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	private boolean useLightTheme() {
		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// Only the exact value "LIGHT" selects light icons. A missing preference falls back to
		// "DARK".
		String theme = sharedPrefs.getString("theme", "DARK");
		
		return(theme.equals("LIGHT"));
	}

}
