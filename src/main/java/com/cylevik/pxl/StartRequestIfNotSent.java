/*
 * Runnable for the UI thread that sends a start event only while no install is recorded as sent.
 */
package com.cylevik.pxl;

import android.content.Context;

@SuppressWarnings("WeakerAccess") final class StartRequestIfNotSent implements Runnable {
	private final Context context;

	public StartRequestIfNotSent(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		if (!Pref.wasInstallSent(context))
			CylevikTracker.sendStartRequest(context);
	}
}
