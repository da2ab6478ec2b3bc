/*
 * Base fragment that reports a screen view to Google Analytics on each resume and shows repository
 * failures in an alert dialog. The tracker is fetched in onCreate and the dialog is built in
 * onCreateView. repositoryFailed needs that dialog, so it must not run before the view exists. The
 * dialog's button returns to this fragment's onClick, which only cancels it.
 */
package com.belderel.dominospizza.view.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.interfaces.OnRepositoryFailedListener;

/**
 * This fragment is a base fragment class for all other fragments. It implements some common fragments logic.
 *
 */

public class BaseFragment extends Fragment implements OnRepositoryFailedListener, DialogInterface.OnClickListener {

	AlertDialog mExceptionDialog;
	/**
	 * Fetched in onCreate, which runs before onResume uses it.
	 */
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = EasyTracker.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the settings layout and builds the dialog; a subclass overriding onCreateView
		// without calling this gets no exception dialog.
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		setupControls();
		return rootView;
	}

	/**
	 * This method sets up controls for this fragment.
	 */
	private void setupControls() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.exceptionDialogTitle);
		builder.setPositiveButton(R.string.exceptionDialogPositiveButton, this);
		builder.setCancelable(true);
		mExceptionDialog = builder.create();
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the exception dialog uses this listener, and its positive button just cancels it.
		if (dialog == mExceptionDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					break;

				default:
					break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belderel.dominospizza.interfaces.OnRepositoryFailedListener#repositoryFailed(java.lang.String)
	 */
	@Override
	public void repositoryFailed(String exceptionMessage) {
		mExceptionDialog.setMessage(exceptionMessage);
		mExceptionDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getClass() returns the runtime subclass, so each derived fragment is reported under its
		// own simple class name.
		tracker.set(Fields.SCREEN_NAME, getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}
}
