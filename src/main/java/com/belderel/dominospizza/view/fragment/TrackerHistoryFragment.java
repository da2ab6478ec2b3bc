/*
 * Lists the user's past orders and opens a details screen for the one tapped. onCreateView shows
 * the request dialog and asks OrderRepository for the history with arguments 0 and 10.
 * getOrderHistoryFinished dismisses the dialog, keeps the array in mOrders and binds it to the
 * list. onItemClick hands the tapped order to TrackerHistoryDetailsFragment under the "order" key.
 * onPause looks up the fragment tagged "trackerFragment" and restarts its status polling, which
 * TrackerFragment stopped before opening this screen.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.OrderRepository;
import com.belderel.dominospizza.interfaces.OnGetOrderHistoryFinishedListener;
import com.belderel.dominospizza.ui.TrackerHistoryAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class TrackerHistoryFragment extends Fragment implements
		OnGetOrderHistoryFinishedListener,AdapterView.OnItemClickListener {

	private ListView mTrackerHistoryListView;
	private TrackerHistoryAdapter mTrackerHistoryAdapter;
	private OrderRepository mOrderRepository;
	/**
	 * This is the same array given to the adapter, so a row index picks the matching order. It is
	 * null until the history callback runs.
	 */
	private Order[] mOrders;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tracker_history, container,
				false);
		
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).showRequestDialog();
		else
			((MainListActivity) getActivity()).showRequestDialog();
		
		mTrackerHistoryListView = (ListView) rootView.findViewById(R.id.trackerHistoryListView);

		mOrderRepository = new OrderRepository(this);
		mOrderRepository.getOrderHistory(User.getUserinstance(), 0, 10);

		return rootView;
	}


	@Override
	public void getOrderHistoryFinished(Order[] orders) {

		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		else
			((MainListActivity) getActivity()).mRequestDialog.dismiss();


		// A new adapter is built on every callback, replacing any earlier one.
		mTrackerHistoryAdapter = new TrackerHistoryAdapter(getActivity());
		mTrackerHistoryAdapter.setOrderArray(orders);

		mOrders = orders;
		
		mTrackerHistoryListView.setAdapter(mTrackerHistoryAdapter);
		mTrackerHistoryListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,long id)
	{
		Fragment trackerHistoryDetailsFragment = new TrackerHistoryDetailsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		Bundle args = new Bundle();
		// The list position is used directly as the array index. No header views are added to this
		// list, so the two line up.
		args.putSerializable("order",mOrders[index]);
		trackerHistoryDetailsFragment.setArguments(args);

		fragmentManager
				.beginTransaction()
				.add(R.id.main_detail_container,
						trackerHistoryDetailsFragment, "trackerHistoryDetailsFragment")
				.addToBackStack("trackerHistoryDetailsFragment")
				.commit();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// findFragmentByTag returns null when no fragment has the tag, and the instanceof test
		// then skips the call. onPause also runs when the activity pauses, so polling restarts
		// then as well.
		Fragment trackerFragment = getFragmentManager().findFragmentByTag("trackerFragment");
		if(trackerFragment instanceof TrackerFragment)
			((TrackerFragment)trackerFragment).checkTrackerStatus();
	}
}
