package com.belderel.dominospizza.view.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.CouponManager;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.CouponRepository;
import com.belderel.dominospizza.interfaces.OnGetCouponByCodeFinishedListener;
import com.belderel.dominospizza.interfaces.OnVerifyCouponFinishedListener;
import com.belderel.dominospizza.ui.ImageAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

/**
 * Shows one coupon, fetched again by code, and on choose opens CouponProductListFragment, or
 * CouponCategoriesFragment for a coupon over several categories. With a
 * token the coupon is checked by the server. Without a token but with a store id, it is checked
 * locally against the basket. With neither, a tap does nothing.
 */
public class CouponDetailsFragment extends Fragment implements View.OnClickListener, OnGetCouponByCodeFinishedListener, OnVerifyCouponFinishedListener  {
	        
	/*
	 * Member variables.
	 */
	private Coupon mCouponFromRepository;	
	
	private Button mChooseButton;
	
	private CouponRepository mCouponRepository;
	
	private ImageView couponDetailsImageView;
	
	private WebView couponNameWebView;
	
	private TextView couponDescriptionTextView;
	
	private ImageAdapter mImageAdapter;
	
	private CouponGroup mCoupon;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
		/*
		 * Tag manager.
		 */
		DataLayer mDataLayer = TagManager.getInstance(getActivity()).getDataLayer();		
		mDataLayer.push(
			DataLayer.mapOf(
				"event", "screenVisible", 
				"screenName", getString(R.string.tagPromotionDescription)
			)
		);		
		
		/*
		 * Initializing layout.
		 */
		View rootView = inflater.inflate(
				R.layout.fragment_coupon_details, container, false);
		
		// The "coupon" argument is required and only its code is read, so a Coupon holding just a
		// code (from the code field in CouponListFragment) is enough.
		Coupon couponFromCouponList = (Coupon) getArguments()
				.getSerializable("coupon");
		
		/*
		 * Show request dialog.
		 */
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showRequestDialog();
		} else {
			((MainListActivity) getActivity()).showRequestDialog();
		}
		
		/*
		 * Get coupon with given code.
		 */
		mCouponRepository = new CouponRepository(this);
		// The call is asynchronous. getCouponByCodeFinished receives the result and dismisses the
		// dialog shown above.
		mCouponRepository.getCoupon(User.getUserinstance(),
				couponFromCouponList.getCode());
		
		/*
		 * Get the UI components.
		 */
		couponDetailsImageView = (ImageView) rootView
				.findViewById(R.id.couponDetailsImageView);
		
		couponNameWebView = (WebView) rootView
				.findViewById(R.id.couponNameWebView);
		
		couponDescriptionTextView = (TextView) rootView
				.findViewById(R.id.couponDescriptionTextView);
		
		// The button starts invisible because onClick reads mCouponFromRepository, which stays
		// null until the fetch finishes.
		mChooseButton = (Button) rootView.findViewById(R.id.chooseButton);
		
		/*
		 * Set UI components states.
		 */
		mChooseButton.setVisibility(View.INVISIBLE);
		
		/*
		 * Initialing image adapter.
		 */
		mImageAdapter = new ImageAdapter(getActivity());
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Restores the grid listener that CouponListFragment cleared before adding this fragment,
		// so the list is clickable again once this one leaves.
		Fragment fragment = getFragmentManager().findFragmentByTag(
				"couponsFragment");
		if (fragment instanceof CouponListFragment) {
			((CouponListFragment) fragment).setOnItemClickListenerOnThisFragment();
		}		
	}	
	
	@Override
	public void onClick(View view) {
		/*
		 * Choose/Add button onClick event.
		 */
		if (User.getUserinstance().getToken().length() > 0) {
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).showRequestDialog();
			} else {
				((MainListActivity) getActivity()).showRequestDialog();
			}
			mCouponRepository.verifyCoupon(User.getUserinstance(), mCouponFromRepository.getCode());
		} else if(User.getUserinstance().getStoreId().length() > 0) {
			CouponManager couponManager = new CouponManager();
			if(mCouponFromRepository.getRequiresPizza()) {
				// The local check shows no request dialog and moves on directly when the basket
				// holds the required pizza.
				if(couponManager.verifyCouponForRequiredPizza(Basket.getBasketInstance())) {
					verifyCouponRequestFinished();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(R.string.exceptionDialogTitle);
					// The hosting activity must implement DialogInterface.OnClickListener, or this
					// cast throws ClassCastException.
					builder.setPositiveButton(R.string.exceptionDialogPositiveButton,	(DialogInterface.OnClickListener) getActivity());
					builder.setCancelable(true);
					
					/*
					 * Display required pizza warning.
					 */
					AlertDialog reqiredPizzaWarning = builder.create();
					reqiredPizzaWarning.setMessage(getResources().getString(R.string.noRequiredPizzaInBasket));
					reqiredPizzaWarning.show();
				}
				
			} else {
				verifyCouponRequestFinished();
			}			
		}
	}
	
	/**
	 * Sets OnClickListener on this fragment.
	 */
	public void setOnClickListenerOnThisFragment() {		
		// Restores the listener that verifyCouponRequestFinished clears.
		mChooseButton.setOnClickListener(this);
	}
	
	@Override
	/** GetCouponByCodeFinished interface implementation. */
	public void getCouponByCodeFinished(Coupon coupon) {
		/*
		 * Hide request dialog.
		 */
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		
		// The button becomes visible only now, after mCouponFromRepository is set below.
		mChooseButton.setVisibility(View.VISIBLE);	
		/*
		 * Set up coupon details view.
		 */
		mCouponFromRepository = coupon;
		mImageAdapter.displayImage(coupon.getImageUrl(), couponDetailsImageView);
		couponDetailsImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		couponNameWebView.getSettings().setLoadsImagesAutomatically(true);
		couponNameWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The name is HTML markup, so a WebView renders it. The charset is given inside the MIME
		// type.
		couponNameWebView.loadData(coupon.getName(), "text/html; charset=UTF-8", null);
        couponNameWebView.setBackgroundColor(Color.TRANSPARENT);
        couponNameWebView.setVisibility(View.VISIBLE);
		couponDescriptionTextView.setText(Html.fromHtml(coupon.getDescription()));	
		
		/*
		 * Setup click listener on choose/add button.
		 */
		mChooseButton.setOnClickListener(this);
	}
	
	/**
	 * Clears the choose listener so a second tap cannot stack another product list.
	 * setOnClickListenerOnThisFragment turns it back on.
	 */
	@Override
	/** On coupon verify request finished. */
	public void verifyCouponRequestFinished() {
		/*
		 * Hide request dialog.
		 */
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		
		/*
		 * Initializing fragment transaction.
		 */		
		FragmentManager fragmentManager = getFragmentManager();		
		/*
		 * Remove click listener from choose/add button of this fragment.
		 */
		mChooseButton.setOnClickListener(null);
		
		/*
		 * Pass coupon from repository as a serializable argument to the new
		 * fragment.
		 */
		Bundle args = new Bundle();
		
		/*
		 * Initializing member coupon.
		 */
		mCoupon = new CouponGroup();
		
		/*
		 * Set the fields of member coupon from repository coupon.
		 */
		mCoupon.setCode(mCouponFromRepository.getCode());
		mCoupon.setName(mCouponFromRepository.getName());
		mCoupon.setPrice(mCouponFromRepository.getPrice());
		mCoupon.setRequiredoptions(mCouponFromRepository.getRequiredoptions());
		mCoupon.setIsFinished(mCouponFromRepository.getIsFinished());
		mCoupon.setRequiresPizza(mCouponFromRepository.getRequiresPizza());
		mCoupon.setTypeid(mCouponFromRepository.getTypeid());
		mCoupon.setSubTypeId(mCouponFromRepository.getSubTypeId());
		
		// Only type 8 coupons get a current discount item id here. Other types leave it unset.
		if (mCoupon.getTypeid() == 8) {
			mCoupon.setCurrentDiscountItemId(1);
		}
		
		/*
		 * Initialize category.
		 */
		Category category = new Category();
		// Assumes at least one required option. A null or empty array throws here. The first
		// option's category picks the product list to show.
		category.setCode(mCoupon.getRequiredoptions()[0].getCategoryCode());
		
		/*
		 * Initialze new fragment with coupon as an argument.
		 */
		Fragment couponProductListFragment = new CouponProductListFragment();
		String tag = "couponProductListFragment";
		// Options in several categories, apart from the discount items of type 8, are filled one
		// category at a time: CouponCategoriesFragment offers those still needed and opens
		// their lists.
		if (mCoupon.getTypeid() != 8 && new CouponManager().initValidationHashMap(mCoupon).size() > 1) {
			couponProductListFragment = new CouponCategoriesFragment();
			tag = "couponCategoriesFragment";
		}
		args.putSerializable("coupon", mCoupon);
		args.putSerializable("category", category);
		
		// The transaction adds rather than replaces, so this fragment stays underneath and Back
		// returns to it.
		couponProductListFragment.setArguments(args);
		
		/*
		 * Add the new fragment with correspondent tag.
		 */
		fragmentManager
				.beginTransaction()
				.add(R.id.main_detail_container, couponProductListFragment, tag)
				.addToBackStack(tag).commit();
		
	}

	// pairs with activityStart in onCreateView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}
}
