/*
 * Fills an order form from a serialized Order argument and the shared User singleton, lets the
 * user choose payment and service method, and submits the order. Radio clicks in onClick only set
 * two flags, which are copied onto the order when the order button is pressed. validate then
 * checks the fields and reduces the phone to digits before the user singleton is updated and an
 * OrderRepository, given this fragment as its OnOrderFinishedListener, sends the order.
 * orderFinished dismisses the host's dialog, empties the basket and resets navigation, which
 * differs for BaseActivity and MainListActivity hosts.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.order.OrderPaymentType;
import com.belderel.dominospizza.businesslogic.order.OrderServiceMethod;
import com.belderel.dominospizza.dataaccess.OrderRepository;
import com.belderel.dominospizza.interfaces.OnOrderFinishedListener;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;
import com.belderel.dominospizza.view.activity.RegisterActivity;

/**This class contains functionalities and UI elements present on basket order screen
 * */
public class BasketOrderFragment extends Fragment
		implements View.OnClickListener, OnOrderFinishedListener {

	/**
	 * Address fields are prefilled from the order's address, and name and phone from the User
	 * singleton.
	 */
	private EditText                                mFirstnameEditText, mLastnameEditText, mPhoneEditText, mStreetEditText, mHouseNumberEditText,
			mFlatNumberEditText, mCityEditText, mCommentEditText;

	/**
	 * onClick sets both buttons of each pair explicitly, so only one of cash/card and one of
	 * delivery/carry-out stays checked.
	 */
	private RadioButton                             mCardRadioButton, mCashRadioButton, mWithDeliveryRadioButton, mWithCarryOutRadioButton;

	private Button                                  mOrderButton, mRegisterButton;

	/**
	 * A new repository is created on each valid order press, with this fragment as the listener
	 * for its completion.
	 */
	private OrderRepository                         mOrderRepository;

	/**
	 * Read from the "order" argument and changed in place by onClick before being sent.
	 */
	private Order                                   mOrder;

	/**
	 * Defaults are cash and delivery; they change only through clicks and never read the buttons'
	 * checked state.
	 */
	private Boolean                                 mIsSwitchOnCard             = false, mIsSwitchOnDelivery = true;

	/**
	 * Digits-only phone set by validate; it is stored on the user only after validation passes.
	 */
	private String                                  mModifiedPhoneNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Starts analytics tracking, stopped again in onDestroyView, and pushes a screen-visible
		// event each time the view is created.
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
		DataLayer mDataLayer = TagManager.getInstance(getActivity()).getDataLayer();
		mDataLayer.push(DataLayer.mapOf("event", "screenVisible", "screenName", getString(R.string.tagClientData)));

		View rootView = inflater.inflate(R.layout.fragment_basket_order,
				container, false);
		mFirstnameEditText = (EditText) rootView
				.findViewById(R.id.firstnameEditText);
		mLastnameEditText = (EditText) rootView
				.findViewById(R.id.lastnameEditText);
		mPhoneEditText = (EditText) rootView.findViewById(R.id.phoneEditText);
		mStreetEditText = (EditText) rootView.findViewById(R.id.streetEditText);
		mHouseNumberEditText = (EditText) rootView
				.findViewById(R.id.houseNumberEditText);
		mFlatNumberEditText = (EditText) rootView
				.findViewById(R.id.flatNumberEditText);
		mCityEditText = (EditText) rootView.findViewById(R.id.cityEditText);
		mCommentEditText = (EditText) rootView
				.findViewById(R.id.commentEditText);
		mCashRadioButton = (RadioButton) rootView.findViewById(R.id.cash);
		mCardRadioButton = (RadioButton) rootView.findViewById(R.id.card);
		mWithDeliveryRadioButton = (RadioButton) rootView.findViewById(R.id.withDelivery);
		mWithCarryOutRadioButton = (RadioButton) rootView.findViewById(R.id.withCarryOut);
		mOrderButton = (Button) rootView.findViewById(R.id.orderButton);
		mRegisterButton = (Button) rootView.findViewById(R.id.registerButton);

		// Precondition: the arguments must hold an Order under "order", otherwise the following
		// getAddress call throws.
		mOrder = (Order) getArguments().getSerializable("order");
		Address address = mOrder.getAddress();
		User user = User.getUserinstance();
		mFirstnameEditText.setText(user.getFirstName());
		mLastnameEditText.setText(user.getLastName());
		mPhoneEditText.setText(user.getPhone());
		mStreetEditText.setText(address.getStreet());
		mHouseNumberEditText.setText(address.getHouseNumber());
		mFlatNumberEditText.setText(address.getFlatNumber());
		mCityEditText.setText(address.getCity());

		mOrderButton.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
        mCashRadioButton.setOnClickListener(this);
        mCardRadioButton.setOnClickListener(this);
        mWithDeliveryRadioButton.setOnClickListener(this);
        mWithCarryOutRadioButton.setOnClickListener(this);

		// A null or empty token is treated as a guest: name, phone and flat fields become editable
		// and the register button is shown.
		if (User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {

            mFirstnameEditText.setClickable(true);
            mFirstnameEditText.setCursorVisible(true);
            mFirstnameEditText.setFocusable(true);
            mFirstnameEditText.setFocusableInTouchMode(true);

            mLastnameEditText.setClickable(true);
            mLastnameEditText.setCursorVisible(true);
            mLastnameEditText.setFocusable(true);
            mLastnameEditText.setFocusableInTouchMode(true);

            mPhoneEditText.setClickable(true);
            mPhoneEditText.setCursorVisible(true);
            mPhoneEditText.setFocusable(true);
            mPhoneEditText.setFocusableInTouchMode(true);

            mFlatNumberEditText.setClickable(true);
            mFlatNumberEditText.setCursorVisible(true);
            mFlatNumberEditText.setFocusable(true);
            mFlatNumberEditText.setFocusableInTouchMode(true);

            mRegisterButton.setVisibility(View.VISIBLE);
            // The cast requires the order button's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mOrderButton.getLayoutParams();
            params.bottomMargin = 0;
            mOrderButton.setLayoutParams(params);

		}

		return rootView;
	}

	/**
	 * Balances the activityStart call made in onCreateView, so tracking stops whenever the view is
	 * torn down.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}

	/**This method is used to validate the form on basket order tab
	 * It uses some basic form checking such as controlling if the fields are not empty. Also regex is used to validate
	 * phone number field.
	 * @return return type in form of Boolean value. True if all fields have passed the validation and false if not
	 * */
	public Boolean validate() {
		Boolean isValid = true;
		// Messages from every failed check are collected, one per line, so all problems are
		// reported together.
		String errorString = "";

		if (mFirstnameEditText.getText().toString().length() == 0) {
			errorString += getResources()
					.getString(R.string.firstnameHint)
					+ " "
					+ getResources().getString(R.string.cannotBeEmpty) + "\n";
		}
		if (mLastnameEditText.getText().toString().length() == 0) {
			errorString += getResources()
					.getString(R.string.lastnameHint)
					+ " "
					+ getResources().getString(R.string.cannotBeEmpty) + "\n";
		}
		if (mPhoneEditText.getText().toString().length() == 0) {
			errorString += getResources()
					.getString(R.string.phoneHint)
					+ " "
					+ getResources().getString(R.string.cannotBeEmpty) + "\n";
		} else {
			// Removes every non-digit and any zeros at the very start of the input; "0
			// 600-700-800" becomes "600700800" (9 digits, valid), but in "+0600700800" the zero is
			// not at the start, leaving "0600700800" (10 digits, rejected).
			String regex = "[^\\d]|^0+";
			mModifiedPhoneNumber = mPhoneEditText.getText().toString()
					.replaceAll(regex, "");
			// Exactly nine digits are accepted; longer numbers, such as ones that include a
			// country code, fail.
			if (mModifiedPhoneNumber.length() != 9) {
				errorString += getResources().getString(
						R.string.notValidPhoneNumber)
						+ "\n";
			}
		}

		// Errors go to the host's repositoryFailed; any host that is not a BaseActivity is cast to
		// MainListActivity, so other hosts would throw ClassCastException.
		if (errorString.length() != 0) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).repositoryFailed(errorString);
            }else {
                ((MainListActivity) getActivity()).repositoryFailed(errorString);
            }
			isValid = false;
		}

		return isValid;
	}

	@Override
	public void onClick(View v) {

		Intent intent;
		Bundle bundle;
		switch (v.getId()) {

		// Opens registration with REGISTER_IN_BASKET set to true.
		case R.id.registerButton:
			intent = new Intent(getActivity(), RegisterActivity.class);
			bundle = new Bundle();
			bundle.putBoolean(RegisterActivity.REGISTER_IN_BASKET, true);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.orderButton:
			// Payment, service method and comment are written to the order before validation, so
			// they stay on it even when validation fails.
			if (mIsSwitchOnCard) {
				mOrder.setPaymentType(OrderPaymentType.CARD);
			} else {
				mOrder.setPaymentType(OrderPaymentType.CASH);
			}
			if (mIsSwitchOnDelivery) {
				mOrder.setServiceMethod(OrderServiceMethod.DELIVERY);
			} else {
				mOrder.setServiceMethod(OrderServiceMethod.CARRY_OUT);
			}
			mOrder.setComments(mCommentEditText.getText().toString());

			// The user singleton is changed only after validation passes; the phone saved is the
			// normalised number, not the raw text.
			if (validate()) {
				User.getUserinstance().setFirstName(
						mFirstnameEditText.getText().toString());
				User.getUserinstance().setLastName(
						mLastnameEditText.getText().toString());
				User.getUserinstance().setPhone(mModifiedPhoneNumber);

                // Only the flat number is written back, into the user's first stored address; this
                // requires the addresses array to be non-null and non-empty.
                User.getUserinstance().getAddresses()[0].setFlatNumber(mFlatNumberEditText.getText().toString());

                // The progress dialog is shown before the request and is dismissed in
                // orderFinished.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showRequestDialog();
                } else {
                    ((MainListActivity)getActivity()).showRequestDialog();
                }

				mOrderRepository = new OrderRepository(this);
				mOrderRepository.order(mOrder, User.getUserinstance());
			}

			break;
		// Each radio case checks the clicked button, unchecks its partner and updates the matching
		// flag.
		case R.id.cash:
			mCardRadioButton.setChecked(false);
			mCashRadioButton.setChecked(true);
			mIsSwitchOnCard = false;
			break;
		case R.id.card:
            mCashRadioButton.setChecked(false);
            mCardRadioButton.setChecked(true);
            mIsSwitchOnCard = true;
            break;
        case R.id.withDelivery:
            mWithDeliveryRadioButton.setChecked(true);
            mWithCarryOutRadioButton.setChecked(false);
            mIsSwitchOnDelivery = true;
            break;
        case R.id.withCarryOut:
            mWithDeliveryRadioButton.setChecked(false);
            mWithCarryOutRadioButton.setChecked(true);
            mIsSwitchOnDelivery = false;
            break;
		}
		
	}

	@Override
	public void orderFinished() {
        // Dismisses the dialog through the host's mRequestDialog field, using the same host split
        // as validate.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).mRequestDialog.dismiss();
        }else {
            ((MainListActivity)getActivity()).mRequestDialog.dismiss();
        }
		// Clears the basket by nulling both coupon and product groups once the order has gone
		// through.
		Basket.getBasketInstance().setCouponGroups(null);
		Basket.getBasketInstance().setProductGroups(null);
        FragmentManager fragmentManager;
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onOrderPlaced();
            fragmentManager = getFragmentManager();
            // Pops the first back stack entry, the order form itself, with everything above it,
            // so the basket shows again, rebuilt from the emptied basket; this throws if the back
            // stack is empty.
            String fragTag = fragmentManager.getBackStackEntryAt(0).getName();
            getFragmentManager().popBackStack(fragTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The basket list is refreshed only if it is found under the tag "basketFragment" and
            // is a BasketFragment.
            Fragment basketFragment = fragmentManager.findFragmentByTag("basketFragment");
            if (basketFragment instanceof BasketFragment) {
                ((BasketFragment) basketFragment).reloadBasket();
            }
        } else {
            ((MainListActivity)getActivity()).onOrderPlaced();
            fragmentManager = getFragmentManager();
            Fragment menuFragment = new MenuFragment();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry; the add that
            // follows is queued after it, so a fresh MenuFragment ends up alone in
            // main_detail_container.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().add(R.id.main_detail_container, menuFragment, "menuFragment").commit();
        }
	}

}
