package com.obrilin.fddbscanner.tools.async;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask that keeps the activity which started it, so that onPostExecute can hand the result
 * back to it through getActivity().
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final Activity activity;

	public ManagedAsyncTask(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
