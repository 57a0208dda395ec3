/*
 * Shows a weight with one decimal place and adds an always-visible "Speichern" action item. That
 * item parses the EditText value and sends it to the host's updateWeight, so this fragment must be
 * hosted by WeightActivity, and its view must be created before fillContent or updateWeight run.
 * The menu item is recognized by its title text.
 */
package com.obrilin.fddbscanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.text.DecimalFormat;

public class WeightFragment extends SherlockFragment {
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept because fillContent and updateWeight look up widgets in it later.
		view = inflater.inflate(R.layout.weight_fragment, container, false);
		KGJTools.setupAds(getActivity(), view, R.id.baseLayout, R.id.adView);
		return view;
	}

	/**
	 * Populates Activity with information
	 * 
	 * @param weight
	 *            Info to show
	 */
	public void fillContent(double weight) {
		TextView tvWeight = (TextView) view.findViewById(R.id.tvWeight);
		// The pattern "0.0" keeps exactly one decimal and at least one integer digit, so 72.46
		// becomes "72.5 kg". The decimal separator follows the default locale.
		DecimalFormat df1 = new DecimalFormat("0.0");
		tvWeight.setText(df1.format(weight) + " kg");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// The save item has no id, so it is matched by its title, which must equal the text used
		// in onCreateOptionsMenu.
		if (item.getTitle().toString().equals("Speichern")) {
			updateWeight();
		} else
			returnValue = super.onOptionsItemSelected(item);

		return returnValue;
	}

	private void updateWeight() {
		double newWeight;

		EditText etWeight = (EditText) view.findViewById(R.id.etWeight);

		try {
			// Commas become dots so that "72,5" parses to 72.5. Empty or non-numeric input throws
			// and only shows a toast.
			newWeight = Double.valueOf(etWeight.getText().toString()
					.replace(",", "."));
		} catch (NumberFormatException e) {
			KGJTools.lToast(getSherlockActivity(), getResources().getString(
					R.string.error_number_invalid));
			return;
		}

		// Zero and negative values are rejected with a toast and never sent.
		if (newWeight <= 0) {
			KGJTools.lToast(getSherlockActivity(), getResources().getString(
					R.string.error_number_greater_zero));
		} else {
			WeightActivity wa = (WeightActivity) getActivity();
			wa.updateWeight(newWeight);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (KGJTools.useLightTheme(getActivity()))
			menu.add("Speichern")
					.setIcon(R.drawable.light_1_navigation_accept)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		else
			menu.add("Speichern")
					.setIcon(R.drawable.ic_action_done)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call the fragment's onCreateOptionsMenu would not be invoked, and the save
		// item would not appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
}
