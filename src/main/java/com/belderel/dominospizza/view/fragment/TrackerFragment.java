/*
 * Shows the tracking view for the user's latest order and keeps polling its status while the
 * fragment lives. For a user with a token, onCreateView asks OrderRepository for the order
 * history. If the user has only a store id, it calls getOrderHistoryFinished(null) directly, so
 * the list is bound without an order. When an order arrives, the callback keeps the first one,
 * starts a TimerManager through checkTrackerStatus and binds the list. TimerManager reports back
 * through getTrackerStatusFinished, which changes the header image to one of five stages. Polling
 * stops before the history screen opens and on destroy, and TrackerHistoryFragment restarts it
 * when it pauses.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.TimerManager;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.OrderRepository;
import com.belderel.dominospizza.interfaces.OnGetOrderHistoryFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetTrackerStatusFinishedListener;
import com.belderel.dominospizza.ui.TrackerListAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class TrackerFragment extends Fragment implements
OnGetOrderHistoryFinishedListener,
OnGetTrackerStatusFinishedListener,AdapterView.OnItemClickListener
{
	/**
	 * Stays null until a non-empty order array arrives. The adapter and onItemClick then see null.
	 */
	private Order mOrder = null;
	private ListView mTrackerListView;
	private TimerManager mTimerManager;
	private TrackerListAdapter mTrackerListAdapter;
	private OrderRepository mOrderRepository;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tracker, container,
				false);
		
		mTrackerListView = (ListView) rootView.findViewById(R.id.trackerListView);
		mTrackerListAdapter = new TrackerListAdapter(getActivity());

		// If there is neither a token nor a store id, no request is made and the list never gets
		// an adapter.
		if (User.getUserinstance().getToken() != null && User.getUserinstance().getToken().length()>0)
		{
			// Any activity that is not a BaseActivity is cast to MainListActivity. The dialog
			// shown here is dismissed by getOrderHistoryFinished.
			if (getActivity() instanceof BaseActivity)
				((BaseActivity) getActivity()).showRequestDialog();
			else
				((MainListActivity) getActivity()).showRequestDialog();

			mOrderRepository = new OrderRepository(this);
			mOrderRepository.getOrderHistory(User.getUserinstance(), 0, 1);
		}
		else if (User.getUserinstance().getStoreId().length()>0)
		{
			// Calling the callback directly with null binds the list with mOrder still null and
			// starts no timer.
			getOrderHistoryFinished(null);
		}
		
		return rootView;
	}

	@Override
	public void getOrderHistoryFinished(Order[] orders) {
		
		// The reply can arrive after the fragment has left its activity. Returning here avoids the
		// casts on a null activity.
		if (getActivity() == null)
			return;
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		else
			((MainListActivity) getActivity()).mRequestDialog.dismiss();

		// A null or empty array leaves mOrder unchanged, so no polling starts and the list shows
		// no order.
		if(orders!=null)
		{
			if(orders.length>0)
			{
				mOrder = orders[0];
				
				checkTrackerStatus();
			}
		}


		mTrackerListAdapter.setOrder(mOrder);
		mTrackerListView.setAdapter(mTrackerListAdapter);
		mTrackerListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Row 4 is the only row that acts, and only once an order exists. The timer is stopped
		// here, and TrackerHistoryFragment's onPause starts a new one when that screen goes away.
		if(position == 4)
		{
			if(mOrder != null)
			{
				if(mTimerManager!=null)
					mTimerManager.stopTrackerTimer();
				Fragment trackerHistoryFragment = new TrackerHistoryFragment();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager
						.beginTransaction()
						.add(R.id.main_detail_container,
								trackerHistoryFragment, "trackerHistoryFragment")
						.addToBackStack("trackerHistoryFragment")
						.commit();
			}
		}
	}
	
	/**
	 * Each call stops the running timer and replaces mTimerManager with a new instance for mOrder.
	 */
	public void checkTrackerStatus()
	{
		// Stopping first means repeated calls never leave an earlier timer still running alongside
		// the new one.
		stopCheckingTrackerStatus();
		mTimerManager = new TimerManager(this);
		mTimerManager.startTrackerTimer(mOrder);
	}

	/**
	 * This can be called before any timer exists. It keeps the stopped instance, so
	 * getTimerManager still returns it.
	 */
	public void stopCheckingTrackerStatus()
	{
		if(mTimerManager!=null)
			mTimerManager.stopTrackerTimer();
	}

	/**
	 * A module opened from the history screen pops the history first, whose onPause restarts
	 * polling here just before this fragment is replaced, so polling also stops when it goes.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopCheckingTrackerStatus();
	}

	@Override
	public void getTrackerStatusFinished(int trackerStatus)
	{
		if (getActivity() == null)
			return;
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		else
		{
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}

		// Converts the adapter position of the header row into a child index among the visible
		// rows. With the first visible position 0 and no header views, the index is 0. If the list
		// is scrolled so position 2 is first, the index is -2 and getChildAt returns null.
		int headerPosition = 0;

		int firstListItemPosition = mTrackerListView.getFirstVisiblePosition()
				- mTrackerListView.getHeaderViewsCount();

		final int headerChildIndex = headerPosition - firstListItemPosition;
		View headerChild = mTrackerListView.getChildAt(headerChildIndex);
		// The header row is scrolled out of view
		if (headerChild == null)
			return;
		ImageView headerFirstImageView = (ImageView) headerChild.findViewById(
						R.id.headerFirstImageView);

		// Status values outside 1 to 5 leave the current header image unchanged.
		switch (trackerStatus) {
		case 1:
			headerFirstImageView.setImageResource(R.drawable.tracker_header_first);
			break;
		case 2:
			headerFirstImageView.setImageResource(R.drawable.tracker_header_second);
			break;
		case 3:
			headerFirstImageView.setImageResource(R.drawable.tracker_header_third);
			break;
		case 4:
			headerFirstImageView.setImageResource(R.drawable.tracker_header_fourth);
			break;
		case 5:
			headerFirstImageView.setImageResource(R.drawable.tracker_header_fifth);
			break;
		}
	}

	/**
	 * This is null until the first order has started polling.
	 */
	public TimerManager getTimerManager() {
		return mTimerManager;
	}
}
