package com.obrilin.fddbscanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Placeholder shown while a screen downloads. update() replaces the waiting look with a message.
 * A message given before the view exists is shown once it has been created.
 */
public class InfoFragment extends SherlockFragment {
	private View view;
	private String message;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.info_fragment, container, false);
		if (message != null) {
			showMessage();
		}
		return view;
	}

	public void update(String string) {
		message = string;
		if (view != null) {
			showMessage();
		}
	}

	private void showMessage() {
		view.findViewById(R.id.infoProgress).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.infoText)).setText(message);
	}
}
