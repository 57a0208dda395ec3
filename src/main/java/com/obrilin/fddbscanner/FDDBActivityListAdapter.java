/*
 * Adapts a title array and a parallel list of activity lists to an expandable list: group i shows
 * groups[i], and its children are the entries of childList.get(i). Counts, items and row views all
 * index both structures by the same position, so the two must have the same length. Rows reuse
 * convertView when one is given and otherwise inflate group_row or child_row. A group row shows
 * only the title and a child row only the activity's name.
 */
package com.obrilin.fddbscanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Expandable list of activities: one group row per title, one child row per activity of the list
 * at the same position.
 */
public class FDDBActivityListAdapter extends BaseExpandableListAdapter {
	private final LayoutInflater inflater;
	private final String[] groups;
	private final ArrayList<ArrayList<FDDBActivity>> childList;

	public FDDBActivityListAdapter(Context context, String[] groups, ArrayList<ArrayList<FDDBActivity>> childList) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.childList = childList;
	}

	public int getGroupCount() {
		return groups.length;
	}

	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child IDs are positions within their group, so the same ID occurs in every group;
	 * hasStableIds returns false to match.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Recycles the passed row. Inflating against parent with attachToRoot false gives the row
		// its layout params without adding it to the list.
		View row = (convertView != null) ? convertView : inflater.inflate(R.layout.group_row, parent, false);
		((TextView) row.findViewById(R.id.row_name)).setText(groups[groupPosition]);
		return row;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(R.layout.child_row, parent, false);
		((TextView) row.findViewById(R.id.text)).setText(childList.get(groupPosition).get(childPosition).name);
		return row;
	}

	/**
	 * Every child is selectable, so child taps reach the list's click handling.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
