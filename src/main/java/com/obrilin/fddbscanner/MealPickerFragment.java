/*
 * Lists the stored meal groups (day separators) as dialog items and hands each tap to the host
 * activity's click listener. onAttach requires the activity to implement
 * DialogInterface.OnClickListener. onCreateDialog reads all separators from the database and
 * closes it before building the list, so the index the activity receives is a position in
 * getAllSeparators order.
 */
package com.obrilin.fddbscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;
import com.obrilin.fddbscanner.tools.DBHelper;

import java.util.List;

public class MealPickerFragment extends SherlockDialogFragment {

    DialogInterface.OnClickListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DialogInterface.OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogInterface.OnClickListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DBHelper db = new DBHelper(getActivity());
        db.open();
        List<dayseparator> seps = db.getAllSeparators();
        db.close();

        CharSequence[] items = new CharSequence[seps.size()];
        for (dayseparator sep : seps) {
            String name = sep.getName();
            // Each name goes to its separator's position in the list, so the item order matches
            // the query order.
            items[seps.indexOf(sep)] = name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Mahlzeitengruppe auswählen");

        builder.setItems(items, mListener);

        AlertDialog alert = builder.create();
        return alert;
    }
}
