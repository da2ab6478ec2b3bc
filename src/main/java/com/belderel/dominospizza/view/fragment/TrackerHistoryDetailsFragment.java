/*
 * Shows the basket contents of one past order, which is passed in the "order" argument.
 * onCreateView reads that Order, shows the request dialog and asks OrderRepository for the order's
 * details for the current user. getOrderHistoryDetailsFinished dismisses the dialog and binds the
 * returned array to the list. A caller must set a Bundle holding a Serializable Order under
 * "order" before adding this fragment, as TrackerHistoryFragment does.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.OrderRepository;
import com.belderel.dominospizza.interfaces.OnGetOrderHistoryDetailsFinishedListener;
import com.belderel.dominospizza.ui.TrackerHistoryDetailsAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class TrackerHistoryDetailsFragment extends Fragment implements
		OnGetOrderHistoryDetailsFinishedListener {
	private TrackerHistoryDetailsAdapter mTrackerHistoryDetailsAdapter;
	private ListView mBasketListView;
	private OrderRepository mOrderRepository;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tracker_history_details, container,
				false);
		
		// Without arguments, getArguments() returns null and this line throws. The key must match
		// the one the caller used.
		Order order = (Order) getArguments().getSerializable("order");
		
		mBasketListView = (ListView) rootView
				.findViewById(R.id.basketListView);
		mTrackerHistoryDetailsAdapter = new TrackerHistoryDetailsAdapter(
				getActivity());
		
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).showRequestDialog();
		else
			((MainListActivity) getActivity()).showRequestDialog();

		mOrderRepository = new OrderRepository(this);
		mOrderRepository.getOrderHistoryDetails(order, User.getUserinstance());

		return rootView;
	}

	@Override
	public void getOrderHistoryDetailsFinished(Object[] basketArray) {
		
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		else
			((MainListActivity) getActivity()).mRequestDialog.dismiss();

		// The adapter is attached only when the details arrive, so the list stays empty while the
		// dialog is showing.
		mTrackerHistoryDetailsAdapter.setBasketArray(basketArray);
		mBasketListView.setAdapter(mTrackerHistoryDetailsAdapter);
	}
}
