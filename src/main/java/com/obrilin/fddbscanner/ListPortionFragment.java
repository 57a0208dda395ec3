/*
 * Shows a dialog with a number picker limited to 1 to 99 and reports the chosen number of portions
 * to the hosting activity. onAttach binds the activity as the listener, onCreateDialog builds the
 * dialog and its picker, and onClick reads the picker's current value and passes it on, so the
 * picker field has to exist before any click arrives.
 */
package com.obrilin.fddbscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obrilin.fddbscanner.tools.Sharable;
import com.michaelnovakjr.numberpicker.NumberPicker;

public class ListPortionFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {

    private NumberPicker numberPicker;
    public interface OnListPortionPickedListener {
        public void OnListPortionPicked(int portions);
    }
    OnListPortionPickedListener mListener;

    @Override
    public void onCreate(Bundle state) {
        if (state != null) {
            // The key has to match the one written in onSaveInstanceState, where the state object
            // is wrapped in a Sharable.
            Sharable share = (Sharable) state.getParcelable("LIST_PORTION_FRAGMENT_STATE");

            ListPortionFragmentState lpfs = (ListPortionFragmentState) share.obj();
        }

        super.onCreate(state);
    }

    class ListPortionFragmentState {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ListPortionFragmentState lpfs = new ListPortionFragmentState();

        outState.putParcelable("LIST_PORTION_FRAGMENT_STATE", new Sharable(lpfs));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail as soon as it attaches, with a
            // clear message, instead of failing later on a click.
            mListener = (OnListPortionPickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListPortionPickedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Wie viele Portionen hinzufügen?");
        builder.setPositiveButton("OK", this);
        // Cancel has a null listener, so only OK reaches onClick and only OK notifies the
        // activity.
        builder.setNegativeButton("Abbrechen", null);
        numberPicker = new NumberPicker(getSherlockActivity());
        numberPicker.setRange(1, 99);
        builder.setView(numberPicker);

        AlertDialog alert = builder.create();
        return alert;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mListener.OnListPortionPicked(numberPicker.getCurrent());
    }

}
