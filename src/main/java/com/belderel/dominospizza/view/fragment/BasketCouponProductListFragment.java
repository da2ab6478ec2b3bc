/*
 * Lets the user change the quantity of one coupon group from the basket and save it. onCreateView
 * reads the group from the "coupon" argument, adds a footer with minus, plus and save buttons, and
 * records the starting quantity. The buttons change the group's amount in place. Saving sends the
 * group to the online basket through BasketRepository for a logged-in user, or swaps it into the
 * local Basket for a guest with a store. updateItemInBasketFinished then resets the starting
 * quantity and refreshes the activity and the basket fragment found by its "basketFragment" tag.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.BasketRepository;
import com.belderel.dominospizza.interfaces.OnUpdateItemInBasketFinishedListener;
import com.belderel.dominospizza.ui.BasketCouponListAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class BasketCouponProductListFragment extends Fragment implements View.OnClickListener, OnUpdateItemInBasketFinishedListener {

	private ListView mCouponsListView;

	private BasketCouponListAdapter mBasketCouponListAdapter;
	private TextView				mQuantityChoiceTextView;

	/**
	 * The group being edited; the adapter is given this same reference, so amount changes made by
	 * the buttons show after notifyDataSetChanged.
	 */
	private CouponGroup				mCouponGroup;

	/**
	 * Amount when the screen opened or at the last finished save; saving reports only the
	 * difference from it to the activity's online quantity count.
	 */
	private int						quantityOfProductBeforeUpdate;

	/**
	 * Read from the same "coupon" argument; an offline save removes this one from the local Basket
	 * before the edited group is added.
	 */
	private CouponGroup				mBackupCouponGroup;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public BasketCouponProductListFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_basket_coupon_product_list, container, false);

		mCouponsListView = (ListView) rootView.findViewById(R.id.couponsListView);

		mBasketCouponListAdapter = new BasketCouponListAdapter(getActivity());

		mCouponGroup = (CouponGroup) getArguments().getSerializable("coupon");
		
		// backup the older coupon group to put in the basket as an old coupon group that can be replaced by a new item
		mBackupCouponGroup = (CouponGroup) getArguments().getSerializable("coupon");

		// quantity footer implementation

		final View view = inflater.inflate(R.layout.basket_coupon_footer_cell, null);

		// The footer is inflated without a parent and shown below the rows; onClick handles all
		// three of its buttons.
		final Button saveButton = (Button) view.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		final Button quantityMinusButton = (Button) view.findViewById(R.id.quantityMinusButton);
		quantityMinusButton.setOnClickListener(this);

		final Button quantityPlusButton = (Button) view.findViewById(R.id.quantityPlusButton);
		quantityPlusButton.setOnClickListener(this);

		mQuantityChoiceTextView = (TextView) view.findViewById(R.id.quantityChoiceTextView);
		mQuantityChoiceTextView.setText(Integer.valueOf(mCouponGroup.getAmount()).toString());

		// addFooterView is called before setAdapter, which ListView requires before API level 19.
		mCouponsListView.addFooterView(view);
		mBasketCouponListAdapter.setCouponGroup(mCouponGroup);

		mCouponsListView.setAdapter(mBasketCouponListAdapter);

		// Example: the screen opens with amount 2, plus is pressed twice to give 4, and save then
		// reports +2.
		quantityOfProductBeforeUpdate = mCouponGroup.getAmount();

		return rootView;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

			case R.id.quantityMinusButton:
				// Minus acts only above 1, so the amount never drops below 1.
				if (mCouponGroup.getAmount() > 1) {
					mCouponGroup.setAmount(mCouponGroup.getAmount() - 1);
					mBasketCouponListAdapter.notifyDataSetChanged();
					mQuantityChoiceTextView.setText(Integer.valueOf(mCouponGroup.getAmount()).toString());
				}
				break;

			case R.id.quantityPlusButton:
				// Plus acts from 1 upward and has no upper limit.
				if (mCouponGroup.getAmount() >= 1) {
					mCouponGroup.setAmount(mCouponGroup.getAmount() + 1);
					mBasketCouponListAdapter.notifyDataSetChanged();
					mQuantityChoiceTextView.setText(Integer.valueOf(mCouponGroup.getAmount()).toString());
				}
				break;

			case R.id.saveButton:

				// A non-empty token means a logged-in user with an online cart; otherwise a
				// non-empty store id means a guest cart kept locally; with neither, save does
				// nothing.
				if (User.getUserinstance().getToken().length() > 0) {

					// update online cart
					if (getActivity() instanceof BaseActivity) {
						((BaseActivity) getActivity()).showRequestDialog();
						((BaseActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(mCouponGroup.getAmount() - quantityOfProductBeforeUpdate);
					} else {
						((MainListActivity) getActivity()).showRequestDialog();
						((MainListActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(mCouponGroup.getAmount() - quantityOfProductBeforeUpdate);

					}

					// The repository is built with this fragment, which implements the
					// update-finished listener.
					final BasketRepository basketRepository = new BasketRepository(this);
					final User user = User.getUserinstance();
					basketRepository.updateItemInBasket(mCouponGroup, user);

				} else if (User.getUserinstance().getStoreId().length() > 0) {

					// update offline cart
					final BasketManager basketManager = new BasketManager();
					final CouponGroup[] couponGroups = new CouponGroup[] { mCouponGroup };
					
					
					// Removing the old group first replaces the coupon in the local basket instead
					// of adding the edited one beside it.
					Basket.getBasketInstance().removeItem(mBackupCouponGroup);
					
					basketManager.addCouponGroups(couponGroups, Basket.getBasketInstance());

					// The offline save finishes at once, so the completion step is called
					// directly.
					updateItemInBasketFinished();

				}

				break;

			default:
				break;
		}

	}

	@Override
	public void updateItemInBasketFinished() {
		
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}

		// Resetting the baseline makes a second save report only later changes, e.g. going from 4
		// to 5 sends +1, not +3.
		quantityOfProductBeforeUpdate = mCouponGroup.getAmount();
		
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).onProductUpdatedInBasket();
		} else {
			((MainListActivity) getActivity()).onProductUpdatedInBasket();
		}
		
		// The basket fragment may be absent; the instanceof check also skips null.
		final Fragment basketFragment = getFragmentManager().findFragmentByTag("basketFragment");
		if (basketFragment instanceof BasketFragment) {
			((BasketFragment) basketFragment).refreshList();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// As in BasketProductDetailsFragment, leaving reloads the basket underneath, so its totals
		// follow the saved quantity.
		final Fragment basketFragment = getFragmentManager().findFragmentByTag("basketFragment");
		if (basketFragment instanceof BasketFragment) {
			((BasketFragment) basketFragment).reloadBasket();
		}
	}

}
