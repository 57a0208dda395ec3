package com.obrilin.fddbscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Dialog for picking the entry day. The item position is passed on unchanged, so the item order
 * defines the day offset the receiver uses.
 */
public class DayPickerFragment extends SherlockDialogFragment implements
		DialogInterface.OnClickListener {
	
	/*
	 * The activity that creates an instance of this dialog fragment must implement this interface to receive the selected event.
	 */
	public interface OnDayPickedListener {
		public void onDaySelected(int index);
	}
	
	OnDayPickedListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		// A host lacking OnDayPickedListener fails at attach instead of at the first click.
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the OnDayPickedListener so we can send events to the host
			mListener = (OnDayPickedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnDayPickedListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Positions 0..4 must run from two days back to two days ahead.
		CharSequence[] items = {"Vorgestern", "Gestern", "Heute", "Morgen", 
				"Übermorgen"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Bitte Tag auswählen");

		builder.setItems(items, this);
		AlertDialog alert = builder.create();

		return alert;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which: Index of the picked day
		mListener.onDaySelected(which);
	}
	
}
