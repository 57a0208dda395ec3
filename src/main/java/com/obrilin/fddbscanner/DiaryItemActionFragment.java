/*
 * Shows a dialog of actions for one diary entry and passes the chosen position, together with that
 * entry, to the hosting activity. The entry is given through setElement before the dialog is shown
 * and is carried across recreation inside a Sharable. The host has to implement
 * OnActionPickedListener, and it reads the position as 0 for delete and 1 for entering the entry
 * again.
 */
package com.obrilin.fddbscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obrilin.fddbscanner.fddb.xml.diary.diaryelement;
import com.obrilin.fddbscanner.tools.Sharable;

public class DiaryItemActionFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	public interface OnActionPickedListener {
		void onActionPicked(int which, diaryelement element);
	}
	OnActionPickedListener mListener;
	diaryelement element;

	//STATE MANAGEMENT
	class DiaryItemActionFragmentState {
		diaryelement element;
	}
	
	@Override
	public void onCreate(Bundle state) {
		// The entry is restored before super.onCreate, so it is set again by the time
		// onCreateDialog reads it.
		if(state != null) {
			// Rekonstruiere Objekte
			Sharable s = (Sharable) state.getParcelable("DIARY_ITEM_ACTION_FRAGMENT_STATE");
			DiaryItemActionFragmentState newState = (DiaryItemActionFragmentState) s.obj();
			if(newState != null) {
				element = newState.element;
			}
		}
		super.onCreate(state);
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		DiaryItemActionFragmentState state = new DiaryItemActionFragmentState();
		state.element = element;
		outState.putParcelable("DIARY_ITEM_ACTION_FRAGMENT_STATE", new Sharable(state));
		super.onSaveInstanceState(outState);
	}
	
	public void setElement(diaryelement e) {
		element = e;
	}
	
	//RUNTIME
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here, when the fragment attaches,
			// rather than later when the user clicks.
			mListener = (OnActionPickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionPickedListener");
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Aktion auswählen");
		AlertDialog alert;
        // Entries without a short item offer only deletion. In both cases delete stays at index 0,
        // which the listener relies on.
        if(element.diaryshortitem == null) {
        	final CharSequence[] items = {"Eintrag löschen"};
    		builder.setItems(items, this);
        } else {
        	final CharSequence[] items = {"Eintrag löschen","Erneut eintragen"};
    		builder.setItems(items, this);
        }
		alert = builder.create();
		return alert;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index of the tapped row is passed on unchanged.
		mListener.onActionPicked(which, element);
	}
}
