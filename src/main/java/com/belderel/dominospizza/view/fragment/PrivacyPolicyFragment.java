package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belderel.dominospizza.R;

/**
 * Shows the privacy policy text. It is added over the current section, so its root is opaque and
 * consumes touches.
 */
public class PrivacyPolicyFragment extends Fragment {

	public PrivacyPolicyFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

		TextView privacyPolicyTextView = (TextView) rootView.findViewById(R.id.privacyPolicyTextView);
		privacyPolicyTextView.setText(R.string.privacyPolicyTextView);

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touches so they don't reach views underneath
				return true;
			}
		});

		return rootView;
	}
}
