package com.belderel.dominospizza.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.ui.MainListAdapter;

/**
 * The master list of the tablet screen. It shows the same sections as the phone drawer and hands
 * the tapped row's text to the activity, which compares it with the menu strings.
 */
public class MainListFragment extends ListFragment {

	/**
	 * The activity holding this fragment must implement it.
	 */
	public interface Callbacks {
		void onItemSelected(String id);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement MainListFragment.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Chosen as the phone drawer chooses: a token gives the full menu, a store id alone the
		// offline one, and neither an empty list.
		String[] navigationArray = null;
		User user = User.getUserinstance();
		if (!TextUtils.isEmpty(user.getToken())) {
			navigationArray = getResources().getStringArray(R.array.navigation_array);
		} else if (!TextUtils.isEmpty(user.getStoreId())) {
			navigationArray = getResources().getStringArray(R.array.navigation_array_offline);
		}

		MainListAdapter mainListAdapter = new MainListAdapter(getActivity());
		mainListAdapter.setItemsArray(navigationArray);
		setListAdapter(mainListAdapter);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		((Callbacks) getActivity()).onItemSelected((String) getListAdapter().getItem(position));
	}

	/**
	 * With true, a tapped row stays activated, as the two-pane layout wants.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
