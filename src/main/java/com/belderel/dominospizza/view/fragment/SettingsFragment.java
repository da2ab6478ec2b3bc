/*
 * Shows a settings list whose rows depend on whether the current user has a non-empty token, and
 * opens a detail screen when a row is tapped. onCreateView picks one of two string arrays and
 * records the choice in mIsUserRegistered. onItemClick later reads that flag to decide what rows 0
 * and 1 open. Each opened screen is added into main_detail_container and pushed on the back stack,
 * so Back removes it and shows this list again.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.ui.SettingsListAdapter;

public class SettingsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Written only in onCreateView. onItemClick relies on it so that a tapped position means the
	 * same entry as the array that was displayed.
	 */
	private Boolean mIsUserRegistered = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);

		String settingsArray[];

		ListView settingsListView = (ListView) rootView
				.findViewById(R.id.settingsListView);

		User user = User.getUserinstance();

		mIsUserRegistered = false;
		// A null or empty token counts as not registered. For example, a token of length 0 selects
		// settings_array_every_user.
		if (user.getToken() != null && user.getToken().length() != 0) {
			mIsUserRegistered = true;
			settingsArray = getActivity().getResources().getStringArray(
					R.array.settings_array_logged_user);
		} else
			settingsArray = getActivity().getResources().getStringArray(
					R.array.settings_array_every_user);

		SettingsListAdapter settingsListAdapter = new SettingsListAdapter(
				getActivity());
		settingsListAdapter.setSettingsArray(settingsArray);
		settingsListView.setAdapter(settingsListAdapter);
		settingsListView.setOnItemClickListener(this);
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touches so they don't reach views underneath
				return true;
			}
		});

		

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is the index into the displayed array. Position 2, and any position not
		// listed, reaches default and opens nothing. Position 3 opens AboutFragment for both kinds
		// of user.
		switch (position) {
		case 0:
			Fragment firstItemFragment;
			if (mIsUserRegistered)
				firstItemFragment = new PersonalDataFragment();
			else
				firstItemFragment = new AboutFragment();

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager
					.beginTransaction()
					.add(R.id.main_detail_container,
							firstItemFragment)
					.addToBackStack("firstItemFragment")
					.commit();
			break;
		case 1:
			Fragment secondItemFragment;
			if (mIsUserRegistered)
				secondItemFragment = new AddressesFragment();
			else
				secondItemFragment = new PrivacyPolicyFragment();
			// Because addToBackStack was called, commit() returns this transaction's back stack
			// entry identifier, and that identifier is what gets stored.
			Settings.backstackCount = getFragmentManager()
					.beginTransaction()
					.add(R.id.main_detail_container,
							secondItemFragment, "secondItemFragment")
					.addToBackStack("secondItemFragment")
					.commit();
			break;

		case 3:
			Fragment thirdItemFragment = new AboutFragment();
			getFragmentManager()
					.beginTransaction()
					.add(R.id.main_detail_container,
							thirdItemFragment)
					.addToBackStack("thirdItemFragment")
					.commit();
			break;

		default:
			break;
		}
	}
}
