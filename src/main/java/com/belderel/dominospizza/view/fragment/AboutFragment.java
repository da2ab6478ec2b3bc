package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belderel.dominospizza.R;

/**
 * Shows the about text in a web view, followed by the application's version. It is added over the
 * settings list, so its root is opaque and consumes touches.
 */
public class AboutFragment extends Fragment {

	public AboutFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);

		// The version line is left out when the package cannot be read.
		String version = "";
		try {
			version = "<p>" + getString(R.string.applicationVersion) + " "
					+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "</p>";
		} catch (PackageManager.NameNotFoundException e) {
		}
		WebView aboutWebView = (WebView) rootView.findViewById(R.id.aboutWebView);
		aboutWebView.loadDataWithBaseURL(null, getString(R.string.aboutText) + version, "text/html", "UTF-8", null);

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
