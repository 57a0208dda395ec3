/*
 * Displays the BasicList objects handed to fillContent in a ListView and reports clicks and long
 * clicks back to the hosting activity through OnBasicListSelectedListener. The lists are copied
 * into a MatrixCursor so that a SimpleCursorAdapter can bind the name and a "Bearbeitet am"
 * subtext into child_row.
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
import com.obrilin.fddbscanner.fddb.xml.list.BasicList;
import com.obrilin.fddbscanner.tools.KGJTools;

import java.util.List;

public class SelectListFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Rows are added in list order, so ListView position i always maps back to LIST_LIST.get(i).
	 */
	private List<BasicList> LIST_LIST;
	private View view;

	OnBasicListSelectedListener mListener;

	/**
	 * Callback contract that the host activity must implement; onAttach enforces it.
	 */
	public interface OnBasicListSelectedListener {
		public void onBasicListSelected(BasicList basicList);

		public void onBasicListLongClick(BasicList basicList);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that does not implement the interface makes attaching fail with a
		// ClassCastException naming the activity.
		try {
			mListener = (OnBasicListSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept because fillContent looks up its widgets later, so fillContent
		// can only work after onCreateView.
		view = inflater.inflate(R.layout.search_result_fragment, container,
				false);
		KGJTools.setupAds(getActivity(), view, R.id.linearLayout, R.id.adView);
		return view;
	}

	/**
	 * Populates Activity with information
	 * 
	 * @param listList
	 *            Info to show
	 */
	public void fillContent(List<BasicList> listList) {
		LIST_LIST = listList;

		TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		tvHeader.setText(LIST_LIST.size() + " Liste(n) gefunden");

		ListView lvResults = (ListView) view.findViewById(R.id.lvResults);
		lvResults.setOnItemClickListener(this);
		lvResults.setOnItemLongClickListener(this);

		// SimpleCursorAdapter requires an "_id" column; the key counter fills it with 0, 1, 2 and
		// so on.
		String[] columns = { "_id", "text", "subtext" };
		String[] from = new String[] { "text", "subtext" };
		int[] to = new int[] { R.id.text, R.id.subtext };

		MatrixCursor cursor = new MatrixCursor(columns);
		int key = 0;
		for (BasicList basicList : LIST_LIST) {
			// The three values returned by timestamp2date are joined with dots, so {1, 2, 3} gives
			// "Bearbeitet am 1.2.3".
			int[] date = KGJTools.timestamp2date(basicList.lastmodified);
			cursor.addRow(new Object[] { key++, basicList.getName(),
					"Bearbeitet am " + date[0] + "." + date[1] + "." + date[2] });
		}
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getSherlockActivity(), R.layout.child_row, cursor, from, to);
		lvResults.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mListener.onBasicListSelected(LIST_LIST.get(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long click, so no normal click follows it.
		mListener.onBasicListLongClick(LIST_LIST.get(position));
		return true;
	}
}
