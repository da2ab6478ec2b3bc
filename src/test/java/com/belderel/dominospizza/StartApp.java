package com.belderel.dominospizza;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belderel.dominospizza.view.activity.RegisterWithoutAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command, not a test (Surefire runs it only when named): starts the stub shop
 * server, launches the launcher activity under Robolectric against it, plays the device's part and
 * prints what the first screen shows.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("Stub shop server: " + server.getUrl());
		RegisterWithoutAccountActivity activity = Robolectric.buildActivity(RegisterWithoutAccountActivity.class).setup().get();
		waitFor(() -> activity.getDownloadManager() != null);
		completeDownloads(activity);

		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		ListAdapter cities = ((AutoCompleteTextView) activity.findViewById(R.id.cityAutoCompleteTextView)).getAdapter();
		for (int i = 0; cities != null && i < cities.getCount(); i++) {
			System.out.println("  city suggestion: " + cities.getItem(i));
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(hint) " + text.getHint();
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
