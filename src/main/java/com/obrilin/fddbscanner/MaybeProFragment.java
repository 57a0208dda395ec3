/*
 * Shows a three-button alert dialog and forwards each button press or a cancel to a callback
 * object. setData fills the state holder and sets the listener. onCreateDialog builds the icon,
 * title, message and button labels from that holder, and onClick maps the pressed button to one of
 * three handlers, while onCancel calls the fourth. The holder survives recreation through a
 * Sharable in the saved Bundle, but the listener is not saved, so onAttach falls back to the host
 * activity when it implements the interface.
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
 * Dialog with icon, title, message and three buttons. Each button calls its handler on the
 * listener given in setData; cancelling the dialog calls _handleCancel().
 */
public class MaybeProFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	public interface RMMFragInterface {
		public void _handlePositiveChoice();
		public void _handleNeutralChoice();
		public void _handleNegativeChoice();
		public void _handleCancel();
	}

	private RMMFragInterface listener;
	private MaybeProFragmentState data = new MaybeProFragmentState();

	//STATE MANAGEMENT
	class MaybeProFragmentState {
		int iconId;
		String title, message, positive, neutral, negative;
	}

	@Override
	public void onCreate(Bundle state) {
		if (state != null) {
			Sharable s = (Sharable) state.getParcelable("MAYBE_PRO_FRAGMENT_STATE");
			// A null obj() means the key was not found, as after the process has ended; the empty
			// holder then stays.
			if (s.obj() != null) {
				data = (MaybeProFragmentState) s.obj();
			}
		}
		super.onCreate(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("MAYBE_PRO_FRAGMENT_STATE", new Sharable(data));
		super.onSaveInstanceState(outState);
	}

	public void setData(int iconId, String title, String message, String positive, String neutral,
			String negative, RMMFragInterface listener) {
		data.iconId = iconId;
		data.title = title;
		data.message = message;
		data.positive = positive;
		data.neutral = neutral;
		data.negative = negative;
		// The listener is kept only in this field and is not part of the saved state.
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// After a recreation the host activity is the listener again.
		if (listener == null && activity instanceof RMMFragInterface) {
			listener = (RMMFragInterface) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(data.iconId);
		builder.setTitle(data.title);
		builder.setMessage(data.message);
		// All three buttons share one click listener; onClick tells them apart by the which
		// constant.
		builder.setPositiveButton(data.positive, this);
		builder.setNeutralButton(data.neutral, this);
		builder.setNegativeButton(data.negative, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any which value other than the three button constants is ignored.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			listener._handlePositiveChoice();
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			listener._handleNeutralChoice();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			listener._handleNegativeChoice();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the dialog is cancelled by back press or an outside tap; a button press
		// dismisses the dialog without calling this.
		super.onCancel(dialog);
		listener._handleCancel();
	}
}
