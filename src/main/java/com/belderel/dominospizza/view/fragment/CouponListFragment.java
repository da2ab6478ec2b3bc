/*
 * Lists the coupons in a grid and opens CouponDetailsFragment for the one tapped or for a code
 * typed in by the user. On creation it asks CouponRepository for the first page of coupons and
 * shows the request dialog. getCouponsforPageFinished later dismisses the dialog, fills the grid
 * and enables taps. When details open, the grid's item listener is removed so a second tap cannot
 * stack another details fragment. CouponDetailsFragment.onPause restores the listener through
 * setOnItemClickListenerOnThisFragment.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.dataaccess.CouponRepository;
import com.belderel.dominospizza.interfaces.OnGetCouponsforPageFinishedListener;
import com.belderel.dominospizza.ui.CouponListAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class CouponListFragment extends Fragment implements
		OnGetCouponsforPageFinishedListener, AdapterView.OnItemClickListener, View.OnClickListener {
	
	/*
	 * Member variables.
	 */
	private CouponRepository mCouponRepository;
	
	private CouponListAdapter mCouponListAdapter;
	private GridView mCouponsGridView;
	/**
	 * Set when the coupons arrive. onItemClick indexes it by grid position, so it must stay the
	 * same array the adapter shows.
	 */
	private Coupon[] mCoupons;
	private EditText mCouponCodeEditText;
	private Button   mCouponCodeButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
		/*
		 * Tag Manager.
		 */
		DataLayer mDataLayer = TagManager.getInstance(getActivity()).getDataLayer();		
		
		mDataLayer.push(
			DataLayer.mapOf(
				"event", "screenVisible", 
				"screenName", getString(R.string.tagPromotionsList)
			)
		);		
		
		/*
		 * Initializing layout.
		 */
		View rootView = inflater.inflate(R.layout.fragment_coupons, container,
				false);
		
		/*
		 * Show request dialog.
		 */
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showRequestDialog();
		} else {
			((MainListActivity) getActivity()).showRequestDialog();
		}

		/*
		 * Get coupons for page '0'.
		 */
		mCouponRepository = new CouponRepository(this);
		User user = User.getUserinstance();
		// Requests page 0, limited to Settings.couponRowsLimit rows. The result comes back through
		// getCouponsforPageFinished because this fragment was passed to the repository as its
		// listener.
		mCouponRepository.getCoupons(user, 0, Settings.couponRowsLimit);
		
		/*
		 * Get the UI components.
		 */
		mCouponsGridView = (GridView) rootView
				.findViewById(R.id.couponsGridView);

		/*
		 * Initialing coupon list adapter.
		 */
		mCouponListAdapter = new CouponListAdapter(getActivity());
		
		mCouponCodeEditText = (EditText) rootView.findViewById(R.id.couponCodeEditText);
		
		mCouponCodeButton = (Button) rootView.findViewById(R.id.couponCodeButton);
		// The code button works at once, while grid taps only become possible after the coupons
		// load.
		mCouponCodeButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	/** GetCouponsForPageFinished interface implementation. */
	public void getCouponsforPageFinished(Coupon[] coupons) {
		// The answer can arrive after the fragment has left its activity. Without this check, the
		// dialog calls below would fail on a null activity.
		if (getActivity() == null) {
			return;
		}
		/*
		 * Hide request dialog.
		 */
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		
		/*
		 * Setup coupons data to the coupon list UI components.
		 */
		mCoupons = coupons;
		mCouponListAdapter.setCouponArray(mCoupons);
		// The adapter is attached only here, so the grid stays empty until the request finishes.
		mCouponsGridView.setAdapter(mCouponListAdapter);

		/*
		 * Setup on item click listener.
		 */
		mCouponsGridView.setOnItemClickListener(this);
	}

	@Override
	/** On item click listener for the coupons grid view. */
	public void onItemClick(AdapterView<?> adapterView, View view, int ndx, long id) {
		/*
		 * Begin fragment transaction.
		 */
		Fragment couponDetailsFragment = new CouponDetailsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		
		/*
		 * Pass selected coupon as a serializable argument.
		 */
		Bundle args = new Bundle();
		// The tapped position is used directly as the index, e.g. the third cell gives
		// mCoupons[2].
		args.putSerializable("coupon", mCoupons[ndx]);
		couponDetailsFragment.setArguments(args);
		
		/*
		 * Remove on item click listener from grid view.
		 */
		mCouponsGridView.setOnItemClickListener(null);
		
		// Adding rather than replacing keeps this grid underneath. The back stack entry lets Back
		// remove the details fragment, whose onPause then restores the grid listener.
		fragmentManager
			.beginTransaction()
			.add(R.id.main_detail_container, couponDetailsFragment,
					"couponDetailsFragment")
			.addToBackStack("couponDetailsFragment").commit();
	}
	
	/**
	 * Sets on item click listener on this fragment.
	 */
	public void setOnItemClickListenerOnThisFragment() {		
		// Fails if called before onCreateView has assigned the grid.
		mCouponsGridView.setOnItemClickListener(this);
	}
	
	public CouponListAdapter getCouponListAdapter() {
		return mCouponListAdapter;
	}

	@Override
	public void onClick(View view) {
		// Empty input is ignored. Only the code is set on the new Coupon, and
		// CouponDetailsFragment fetches the full coupon by that code.
		if(view == mCouponCodeButton && mCouponCodeEditText.getText().length() != 0) {
			Fragment couponDetailsFragment = new CouponDetailsFragment();
			FragmentManager fragmentManager = getFragmentManager();
			Coupon coupon = new Coupon();
			coupon.setCode(mCouponCodeEditText.getText().toString());
			Bundle args = new Bundle();
			args.putSerializable("coupon", coupon);
			couponDetailsFragment.setArguments(args);
			
			// As in onItemClick, grid taps are blocked while the details fragment is open.
			mCouponsGridView.setOnItemClickListener(null);
			
			fragmentManager
				.beginTransaction()
				.add(R.id.main_detail_container, couponDetailsFragment, "couponDetailsFragment")
				.addToBackStack("couponDetailsFragment").commit();
		}		
	}

	// pairs with activityStart in onCreateView
	@Override
	public void onDestroyView() {
		// Ends the analytics tracking that onCreateView started.
		super.onDestroyView();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}
}
