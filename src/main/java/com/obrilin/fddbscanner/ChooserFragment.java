/*
 * Shows a dialog of options and reports the tapped index, together with an opaque data object, to
 * the host activity. setData fills the shared state holder before the dialog is built.
 * onCreateDialog reads the title and options from that holder, and onClick passes the index and
 * dataObject to the listener that onAttach cast from the activity. Across recreation in the same
 * process the holder travels through the saved Bundle inside a Sharable, so setData does not have
 * to be called again.
 */
package com.obrilin.fddbscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obrilin.fddbscanner.tools.Sharable;

/**
 * Dialog listing options. The tapped index and the data object given in setData go to the host
 * activity, which must implement ChooserFragmentInterface.
 */
public class ChooserFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	public interface ChooserFragmentInterface {
		public void onChooserFragmentResult(int which, Object dataObject);
	}

	ChooserFragmentInterface mListener;
	/**
	 * Created with the fragment so setData can run before onCreate; onCreate swaps in the restored
	 * holder when one was saved.
	 */
	private ChooserFragmentState data = new ChooserFragmentState();

	//STATE MANAGEMENT
	class ChooserFragmentState {
		String title;
		CharSequence[] options;
		Object dataObject;
	}

	@Override
	public void onCreate(Bundle state) {
		if (state != null) {
			Sharable s = (Sharable) state.getParcelable("CHOOSER_FRAGMENT_STATE");
			// After the process has ended, the Sharable key finds nothing and obj() is null, so
			// the new empty holder is kept.
			if (s.obj() != null) {
				data = (ChooserFragmentState) s.obj();
			}
		}
		super.onCreate(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("CHOOSER_FRAGMENT_STATE", new Sharable(data));
		super.onSaveInstanceState(outState);
	}

	public void setData(String title, CharSequence[] options, Object dataObject) {
		data.title = title;
		data.options = options;
		data.dataObject = dataObject;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ChooserFragmentInterface) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host without the interface fails
			// at attach time rather than on the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement ChooserFragmentInterface");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(data.title);
		// setItems sends each tap to onClick, with the option's index as which.
		builder.setItems(data.options, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mListener.onChooserFragmentResult(which, data.dataObject);
	}
}
