/*
 * Shows, in a grid, the categories a coupon's products can be picked from, and opens a product
 * list for the chosen one. onCreateView reads the coupon from the "coupon" argument, shows the
 * host's request dialog and asks CategoryRepository for categories. getCategoriesByCodeFinished
 * dismisses that dialog, filters the result through CouponManager and fills the grid. A click
 * pushes a CouponProductListFragment onto the back stack and detaches the grid listener until
 * setOnItemClickListenerOnThisFragment is called.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.CouponManager;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.CategoryRepository;
import com.belderel.dominospizza.interfaces.OnGetCategoriesByCodeFinishedListener;
import com.belderel.dominospizza.ui.MenuAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

import java.util.ArrayList;

public class CouponCategoriesFragment extends Fragment implements OnGetCategoriesByCodeFinishedListener, AdapterView.OnItemClickListener {
	
	private GridView mCategoryGridView;
	private CategoryRepository mCategoryRepository;
	private CouponGroup mCoupon;
	private Category[] mCategories;
	private MenuAdapter mCategoryAdapter;

	/**
	 * The host activity must be a BaseActivity or a MainListActivity, since any other host fails
	 * the cast when the dialog is shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_coupon_categories, container, false);	
		
		//Obtain object from arguments
		mCoupon = (CouponGroup) this.getArguments().getSerializable(
				"coupon");
		
		//Initialize view
		mCategoryGridView = (GridView) rootView.findViewById(R.id.categoryGridView);		
		
		//Create instance of adapter
		mCategoryAdapter = new MenuAdapter(getActivity());
		
		//Show request dialog
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showRequestDialog();
		} else {
			((MainListActivity) getActivity()).showRequestDialog();
		}
				
		//Create category repository for web communication and provide callback handler
		mCategoryRepository = new CategoryRepository(this);
		
		//Get categories
		mCategoryRepository.getCategories(User.getUserinstance(), mCoupon.getCode(), 0, 30);
		
		return rootView;
	}
	
	/**
	 * Runs for the first load and for each refreshContent, replacing mCategories and the adapter
	 * data each time, and re-attaching the click listener.
	 */
	@Override
	public void getCategoriesByCodeFinished(Category[] categories) {
		//Dismiss dialog
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		
		CouponManager couponManager = new CouponManager();
		// Extract categories where exactly same category code is provided and
		// which are available with this coupon
		ArrayList<Category> categoriesArrayList = couponManager.getAvailableCategories(categories, mCoupon);
		// With the array sized to the list, toArray fills and returns helperArray itself, so
		// mCategories lines up with the filtered list positions.
		Category[] helperArray = new Category[categoriesArrayList.size()];
		mCategories = categoriesArrayList.toArray(helperArray);
		
		mCategoryAdapter.setInfoArray(mCategories);
		mCategoryGridView.setAdapter(mCategoryAdapter);
		
		//Set grid click listener
		mCategoryGridView.setOnItemClickListener(this);		
		
	}

	/**
	 * The index is a grid position, looked up in mCategories, which holds the same filtered array
	 * given to the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		//Obtain object from adapter
		Category category = mCategories[index];
		
		//Create new fragment
		Fragment fragment = new CouponProductListFragment();
		// Get Fragment Manager
		FragmentManager fragmentManager = getFragmentManager();
		// Disable clicks until this fragment is shown again
		mCategoryGridView.setOnItemClickListener(null);
		
		//Set arguments
		Bundle args = new Bundle();
		
		// The child gets both the coupon and the chosen category, so it can list that category's
		// products for this coupon.
		args.putSerializable("coupon", mCoupon);
		args.putSerializable("category", category);
		fragment.setArguments(args);						
		fragmentManager.beginTransaction()
				.add(R.id.main_detail_container, fragment,
						"couponProductListFragment")
				.addToBackStack("couponProductListFragment")
				.commit();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		//Change parent listener and update view in case if user changed selection
		Fragment backFragment = getFragmentManager().findFragmentByTag(
				"couponsFragment");
		// Also false when no fragment is tagged "couponsFragment", and then nothing is done.
		if (backFragment instanceof CouponListFragment) {
			((CouponListFragment) backFragment).setOnItemClickListenerOnThisFragment();
			((CouponListFragment) backFragment).getCouponListAdapter().notifyDataSetChanged();
		}
		
	}
	
	public void setOnItemClickListenerOnThisFragment () {
		mCategoryGridView.setOnItemClickListener(this);
	}

	/**
	 * Reloads categories for the current coupon
	 */
	public void refreshContent() {
		// Fetches the same first 30 categories again, and the result arrives through
		// getCategoriesByCodeFinished.
		mCategoryRepository.getCategories(User.getUserinstance(), mCoupon.getCode(), 0, 30);
	}
	
	/**
	 * Only replaces the field, so the grid keeps its old categories until refreshContent runs.
	 */
	public void setCoupon(CouponGroup mCoupon) {
		this.mCoupon = mCoupon;
	}
	
}
