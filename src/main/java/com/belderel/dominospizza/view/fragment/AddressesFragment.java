/*
 * Lists the current user's addresses in a ListView, fetched through UserRepository, and lets the
 * user open, add or delete them. A tap opens AddressDetailsFragment over the list with either the
 * tapped address or null for the extra row after the addresses. A long press enters a multi-select
 * contextual action bar whose delete item sends one remove request per selected address, while the
 * selection callbacks recolour visible rows. Each fetch or removal completion dismisses the host
 * activity's request dialog; removals and reloadList then fetch the list again.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnGetUserAddressFinishedListener;
import com.belderel.dominospizza.interfaces.OnRemoveUserAddressFinishedListener;
import com.belderel.dominospizza.ui.AddressListAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class AddressesFragment extends Fragment implements
		OnGetUserAddressFinishedListener, AdapterView.OnItemClickListener,
		OnRemoveUserAddressFinishedListener, AbsListView.MultiChoiceModeListener {

	private ListView mAddressesListView;
	private Address[] mAddressArray;
	private UserRepository mUserRepository;
	private AddressListAdapter mAddressListAdapter;
	/**
	 * Set in onCreateActionMode and returned by getActionMode.
	 */
	private ActionMode mActionMode;

	public ActionMode getActionMode(){
		return mActionMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_addresses,
				container, false);

		mAddressesListView = (ListView) rootView
				.findViewById(R.id.addressesListView);

		mUserRepository = new UserRepository(this);

		mAddressListAdapter = new AddressListAdapter(getActivity());

		User user = User.getUserinstance();

		// The result is delivered to getUserAddressFinished, which attaches the adapter; until
		// then the list has none.
		mUserRepository.getUserAddress(user, 0, 30);

		return rootView;
	}

	@Override
	public void getUserAddressFinished(Address[] adresses) {
		// Returns early when the fragment is no longer attached, since the host activity is needed
		// for the dialog and the adapter.
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		// Kept for index checks: positions below its length are addresses, and the position equal
		// to its length is the extra row.
		mAddressArray = adresses;
		mAddressListAdapter.setAddressArray(adresses);
		mAddressesListView.setAdapter(mAddressListAdapter);

		// In multiple-choice modal mode a long press starts the contextual action bar, driven by
		// the MultiChoiceModeListener callbacks below.
		mAddressesListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mAddressesListView.setMultiChoiceModeListener(this);

		mAddressesListView.setOnItemClickListener(this);

	}

	/**
	 * With 3 addresses, positions 0 to 2 open that address and position 3 passes null so the form
	 * creates a new one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long id) {
		AddressDetailsFragment addressDetailsFragment = new AddressDetailsFragment();
		FragmentManager fm = getFragmentManager();
		Bundle args = new Bundle();
		// the item past the last address opens an empty form for a new address
		args.putSerializable("address", (index == mAddressArray.length) ? null
				: mAddressArray[index]);

		addressDetailsFragment.setArguments(args);

		// Added on top of the list instead of replacing it, with a back-stack entry that
		// AddressDetailsFragment pops after a save.
		fm.beginTransaction()
				.add(R.id.main_detail_container, addressDetailsFragment,
                        "addressDetailsFragment")
				.addToBackStack("addressDetailsFragment").commit();

	}

	@Override
	public void removeUserAddressFinished() {
		if (getActivity() == null) {
			return;
		}
		// Each removal completion dismisses the request dialog and shows it again for the refetch
		// below.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
			((BaseActivity) getActivity()).showRequestDialog();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
			((MainListActivity) getActivity()).showRequestDialog();
		}
		User user = User.getUserinstance();
		mUserRepository.getUserAddress(user, 0, 30);
	}

	/**
	 * Called by AddressDetailsFragment after a save; the dialog shown here is dismissed in
	 * getUserAddressFinished when the new list arrives.
	 */
	public void reloadList() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showRequestDialog();
		} else {
			((MainListActivity) getActivity()).showRequestDialog();
		}
		User user = User.getUserinstance();
		mUserRepository.getUserAddress(user, 0, 30);
	}

	/**
	 * Only the delete item is handled; any other item returns false.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			SparseBooleanArray checkedPositions = mAddressesListView
					.getCheckedItemPositions();
			// Sends one remove request per checked address (the add row after them has none); each
			// completion triggers a refetch.
			for (int i = 0; i < checkedPositions.size(); i++) {
				if (checkedPositions.valueAt(i) && checkedPositions.keyAt(i) < mAddressArray.length) {

					User user = User.getUserinstance();
					mUserRepository.removeUserAddress(
							mAddressArray[checkedPositions.keyAt(i)], user);
				}
			}

			mode.finish(); // Action picked, so close the CAB
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.context, menu);
		mActionMode = mode;
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode){
		// The row after the addresses is skipped, so it keeps its own background. Children count
		// from the first visible row.
		for (int i = 0; i < mAddressesListView.getChildCount() && mAddressesListView.getFirstVisiblePosition() + i < mAddressArray.length; ++i) {
		    View childView = mAddressesListView.getChildAt(i);
		    childView.setBackgroundColor(getResources().getColor(R.color.grayListItemBackground));
		}
	}

	/**
	 * Resets the visible address rows to the normal background and returns false, reporting that
	 * the menu was not changed.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		for (int i = 0; i < mAddressesListView.getChildCount() && mAddressesListView.getFirstVisiblePosition() + i < mAddressArray.length; ++i) {
		    View childView = mAddressesListView.getChildAt(i);
		    childView.setBackgroundColor(getResources().getColor(R.color.grayListItemBackground));
		}
		return false;
	}

	/**
	 * For example, with first visible position 5, a change at position 7 recolours child index 2.
	 */
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// Children count from the first visible row, not from the top of the list.
		View childView = mAddressesListView.getChildAt(position - mAddressesListView.getFirstVisiblePosition());
		// The row after the addresses is never highlighted, matching the rows skipped when
		// resetting colours.
		if(position < mAddressArray.length){
			if(checked){
				childView.setBackgroundColor(getResources().getColor(R.color.grayListItemSelected));
			} else {
				childView.setBackgroundColor(getResources().getColor(R.color.grayListItemBackground));
			}
		}

	}

}
