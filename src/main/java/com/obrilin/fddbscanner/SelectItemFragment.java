/*
 * Shows, in a single ListView, either a list of ShortItem search results or the entries of a
 * FilledList, and reports taps back to the host activity through OnItemSelectedListener. onAttach
 * requires the host to implement that interface, and onCreateView inflates the layout and sets up
 * ads. The view must exist before setContentHeader or either fillContent is called. Each
 * fillContent stores its source list and builds a MatrixCursor whose _id is the running row index,
 * so a clicked position indexes straight back into the stored list.
 */
package com.obrilin.fddbscanner;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrilin.fddbscanner.fddb.xml.item.Data;
import com.obrilin.fddbscanner.fddb.xml.item.Description;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.list.FilledList;
import com.obrilin.fddbscanner.fddb.xml.list.ListItem;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.text.DecimalFormat;
import java.util.List;

public class SelectItemFragment extends SherlockFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Each callback is overloaded once for search results (ShortItem) and once for list entries
	 * (ListItem), matching the two fillContent variants.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(ShortItem selected_item);
		public void onItemSelected(ListItem selected_item);
		public void onItemLongClick(ShortItem selected_item);
		public void onItemLongClick(ListItem selected_item);
	}

	OnItemSelectedListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// ClassCastException naming the activity, rather than failing later on the first
			// click.
			mListener = (OnItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	/**
	 * Whichever fillContent runs sets one of these two fields; onItemClick checks ITEMS first, so
	 * once ITEMS is set it wins.
	 */
	private List<ShortItem> ITEMS;
	private FilledList FILLED_LIST;

	/** Der übergeordnete View, um auf andere Widgets zugreifen zu können */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.search_result_fragment, container, false);

		KGJTools.setupAds(getActivity(), view, R.id.linearLayout, R.id.adView);

		return view;
	}

	/**
	 * Sets the content header text
	 *
	 * @param header
	 *            The header text.
	 */
	public void setContentHeader(String header) {
		// Relies on view set in onCreateView; calling this before then throws a
		// NullPointerException.
		TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		tvHeader.setText(header);
	}

	/**
	 * Füllt den Fragementinhalt mit der Listen
	 *
	 * @param items
	 */
	public void fillContent(List<ShortItem> items) {
		ITEMS = items;

		// Ueberschrift anpassen
		TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		// With three results, for example, the header reads "3 Ergebnis(se)".
		tvHeader.setText(ITEMS.size() + " Ergebnis(se)");

		// ListView anpassen
		ListView lvResults = (ListView) view.findViewById(R.id.lvResults);
		lvResults.setOnItemClickListener(this);
		lvResults.setOnItemLongClickListener(this);

		// CoursorAdapter benutzen, um das Aussehen besser steuern zu köneen
		String[] from = { "text", "subtext" };
		int[] to = { R.id.text, R.id.subtext };

		String[] columns = { "_id", "text", "subtext" };
		MatrixCursor cursor = new MatrixCursor(columns);

		String name;
		int kcal, amount;
		double kh, protein, fat;
		String unit;
		String text;
		// The pattern "0" prints whole numbers using DecimalFormat's default half-even rounding:
		// 12.6 becomes "13" and 12.5 becomes "12".
		DecimalFormat df = new DecimalFormat("0");
		int i = 0;
		String subtext;
		for (ShortItem element : ITEMS) {
			// get the data
			Data data = element.getData();
			Description desc = element.getDescription();
			name = desc.getFullProductName();

			amount = data.getAmount();
			kcal = data.getKcal();
			unit = data.getUnit();
			kh = data.getKh();
			protein = data.getProtein();
			fat = data.getFat();
			String s_kt = df.format(kh);
			String s_pr = df.format(protein);
			String s_fat = df.format(fat);

			text = "%s kcal pro %s %s (%s g Eiweiß, %s g Kh., %s g Fett)";
			// Arguments follow the order of the placeholders: protein, then carbohydrates, then
			// fat. For example, kcal 250, amount 100, unit "g", protein 8.4, kh 30.2 and fat 10.6
			// give "250 kcal pro 100 g (8 g Eiweiß, 30 g Kh., 11 g Fett)".
			subtext = String.format(text, kcal, amount, unit, s_pr, s_kt, s_fat);

			// The cursor adapter needs an "_id" column, and using the running index also keeps row
			// position equal to the index in ITEMS.
			cursor.addRow(new Object[] { i++, name, subtext });
		}

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(), R.layout.child_row, cursor, from, to);
		lvResults.setAdapter(adapter);
	}

	/**
	 * Füllt den Fragementinhalt mit der gefüllten Liste
	 *
	 * @param filledList
	 */
	public void fillContent(FilledList filledList) {
		FILLED_LIST = filledList;

		String textHeader;
		// A numberofservings of 0 leaves the portion count out of the header.
		if (FILLED_LIST.numberofservings != 0) {
			textHeader = "Liste " + FILLED_LIST.getName() + " (" + FILLED_LIST.numberofservings + " Portionen)";
		} else {
			textHeader = "Liste " + FILLED_LIST.getName();
		}

		// set the header view
		TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		tvHeader.setText(textHeader);

		// ListView anpassen
		ListView lvResults = (ListView) view.findViewById(R.id.lvResults);
		lvResults.setOnItemClickListener(this);

		// CoursorAdapter benutzen, um das Aussehen besser steuern zu köneen
		String[] columns = { "_id", "text", "subtext" };
		String[] from = { "text", "subtext" };
		int[] to = { R.id.text, R.id.subtext };

		MatrixCursor cursor = new MatrixCursor(columns);

		String subtext;
		int i = 0;
		for (ListItem element : FILLED_LIST.listelements) {
			// The serving amount is shown without decimals after conversion through
			// KGJTools.double2int.
			subtext = "Menge: " + KGJTools.double2int(element.serving) + " g bzw. ml";
			cursor.addRow(new Object[] { i++, element.getName(), subtext });
		}

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(), R.layout.child_row,
				cursor, from, to);
		lvResults.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ITEMS takes precedence, and FILLED_LIST is consulted only while ITEMS is null. The row
		// position equals the index in the backing list.
		if (ITEMS != null) {
			ShortItem selected_item = ITEMS.get(position);
			mListener.onItemSelected(selected_item);
		} else if (FILLED_LIST.listelements != null) {
			ListItem selected_item = FILLED_LIST.listelements.get(position);
			mListener.onItemSelected(selected_item);
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// list items have no long-click action
		if (ITEMS != null) {
			ShortItem selected_item = ITEMS.get(position);
			mListener.onItemLongClick(selected_item);
		}
		// Returning true consumes the long press whether or not a callback ran, so no regular
		// click is delivered after it.
		return true;
	}

}
