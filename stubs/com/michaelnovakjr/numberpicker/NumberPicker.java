package com.michaelnovakjr.numberpicker;

import android.content.Context;

/**
 * Stand-in for the number picker widget library that the app was built with, which no package
 * registry serves. It hands on to the platform's android.widget.NumberPicker, with only the members
 * that the app calls.
 */
public class NumberPicker extends android.widget.NumberPicker {
	public NumberPicker(Context context) {
		super(context);
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}

	public int getCurrent() {
		return getValue();
	}
}
