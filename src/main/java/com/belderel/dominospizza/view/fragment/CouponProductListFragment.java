/*
 * Shows the products a coupon can be applied to within one category and opens a details screen for
 * the chosen one. onCreateView reads the category and coupon from the arguments, shows the host
 * activity's request dialog and asks ProductRepository for the first page of products. The
 * repository answers through getProductsforCategoryAndCouponCodeFinished, which dismisses the
 * dialog, fills the list and only then enables item clicks. A click turns clicks off and pushes
 * CouponProductDetailsFragment onto the back stack. refreshContent repeats the same request with
 * the current coupon.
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
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.dataaccess.ProductRepository;
import com.belderel.dominospizza.interfaces.OnGetProductsforCategoryAndCouponCodeFinishedListener;
import com.belderel.dominospizza.ui.ProductListAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class CouponProductListFragment extends Fragment implements
		OnGetProductsforCategoryAndCouponCodeFinishedListener, AdapterView.OnItemClickListener {
	
	private Category mCategory;
	private ProductListAdapter mProductListAdapter;
	private ListView mCouponProductListView;
	private Coupon mCoupon;
	/**
	 * Last array received, indexed by list position in onItemClick.
	 */
	private Product[] mProducts;
	/**
	 * Set only from a type 8 coupon load made while the coupon's current discount item id is 1;
	 * later loads with other ids leave it as it was, and it is handed to the details screen.
	 */
	private Product[] mOriginalProducts;
	private ProductRepository mProductRepository;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Must stay balanced with the activityStop call in onDestroyView, since both report the
		// host activity rather than this fragment.
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());

		// get the global dataLayer from Tag Manager
		DataLayer mDataLayer = TagManager.getInstance(getActivity()).getDataLayer();

		mDataLayer.push(DataLayer.mapOf("event", "screenVisible",
				"screenName", getString(R.string.tagPromotionsList))
		);

		View rootView = inflater.inflate(R.layout.fragment_coupon_product_list, container, false);
		
		// The host is either a BaseActivity or a MainListActivity; any other host fails the cast
		// in the else branch.
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).showRequestDialog();
		}
		else{
			((MainListActivity)getActivity()).showRequestDialog();
		}
		
		// Both keys must be present in the arguments; a missing coupon makes the getCode call
		// below fail.
		mCategory = (Category)getArguments().getSerializable("category");
		mCoupon = (Coupon)getArguments().getSerializable("coupon");
		
		mProductRepository = new ProductRepository(this);
		User user = User.getUserinstance();
		
		// Requests rows from offset 0 up to Settings.productRowsLimit, filtered by coupon code and
		// current discount item id; the result comes back through the listener callback on this
		// fragment.
		mProductRepository.getProducts(user, mCategory, mCoupon.getCode(), 0, Settings.productRowsLimit, mCoupon.getCurrentDiscountItemId());
		
		mCouponProductListView = (ListView)rootView.findViewById(R.id.productListView);
		mProductListAdapter = new ProductListAdapter(getActivity());
		
		TextView categoryForListTextView = (TextView)rootView.findViewById(R.id.categoryForListTextView);
		categoryForListTextView.setText(getActivity().getResources().getString(R.string.chooseAProduct));
		
		ImageView mCategoryIconImageView = (ImageView)rootView.findViewById(R.id.categoryIconImageView);
		
		// Picks the header icon from the category code; a code matching none of these keeps
		// whatever image the layout sets.
		if (mCategory.getCode().equals("Sides")){
			mCategoryIconImageView.setImageResource(R.drawable.category_slides);
		}
		else if (mCategory.getCode().equals("Desserts")){
			mCategoryIconImageView.setImageResource(R.drawable.category_desserts);
		}
		else if (mCategory.getCode().equals("Drinks")){
			mCategoryIconImageView.setImageResource(R.drawable.category_drinks);
		}
		else if (mCategory.getCode().equals("PIWO")){
			mCategoryIconImageView.setImageResource(R.drawable.category_beer);
		}
		else if (mCategory.getCode().equals("Pizza")){
			mCategoryIconImageView.setImageResource(R.drawable.category_pizza);
		}
		else if (mCategory.getCode().equals("Premium")){
			mCategoryIconImageView.setImageResource(R.drawable.ic_launcher);
		}
		else if (mCategory.getCode().equals("Salads")){
			mCategoryIconImageView.setImageResource(R.drawable.category_salads);
		}
		else if (mCategory.getCode().equals("Dzieci")){
			mCategoryIconImageView.setImageResource(R.drawable.category_dzieci);
		}
		
		return rootView;
	}
	
	@Override
    public void getProductsforCategoryAndCouponCodeFinished(Product[] products) {
    	
		// The callback can arrive after the fragment has been detached, when getActivity returns
		// null and there is no dialog or view to update.
		if (getActivity() == null){
			return;
		}
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).mRequestDialog.dismiss();
		}
		else{
			((MainListActivity)getActivity()).mRequestDialog.dismiss();
		}
		
		// For type 8 coupons prices are hidden and every product is tagged with the coupon's
		// current discount item id. Example: loads made with ids 1 and then 2 leave
		// mOriginalProducts holding the id 1 array.
		if (mCoupon.getTypeid() == 8) {
            if (mCoupon.getCurrentDiscountItemId() == 1){
                mOriginalProducts = products;
            }			
			mProductListAdapter.setIsPriceHidden(true);

            for (Product product : products) {
                product.setDiscountitemId(mCoupon.getCurrentDiscountItemId());
            }
		}
        // Clicks are enabled only after mProducts holds the array that onItemClick indexes into.
        mCouponProductListView.setAdapter(mProductListAdapter);
		mProductListAdapter.setProductArray(products, mCoupon);
		
		mProducts = products;
		mCouponProductListView.setOnItemClickListener(this);
    }

	@Override
	public void onPause(){
		super.onPause();
		  
		// As this fragment goes away, the coupon categories fragment, if one is registered under
		// that tag, gets its own item clicks back.
		Fragment categoryList = getFragmentManager().findFragmentByTag("couponCategoriesFragment");
		if (categoryList instanceof CouponCategoriesFragment){
			((CouponCategoriesFragment)categoryList).setOnItemClickListenerOnThisFragment();
		}
		  
	}
	
	/**
	 * Public so clicks can be turned back on from outside after onItemClick turned them off.
	 */
	public void setOnItemClickListenerOnThisFragment(){
		mCouponProductListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id){
		// Clicks stay off until setOnItemClickListenerOnThisFragment runs, so a quick second tap
		// cannot add a second details fragment.
		mCouponProductListView.setOnItemClickListener(null);
		Fragment couponProductDetailsFragment = new CouponProductDetailsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		Bundle args = new Bundle();
		args.putSerializable("product", mProducts[index]);
		args.putSerializable("coupon", mCoupon);
		// Null unless a type 8 load with discount item id 1 has happened.
		args.putSerializable("originalProducts", mOriginalProducts);
		couponProductDetailsFragment.setArguments(args);
		// Added over the current content rather than replacing it, and recorded on the back stack
		// so Back removes it.
		fragmentManager.beginTransaction().add(R.id.main_detail_container, couponProductDetailsFragment, "couponProductDetailsFragment").addToBackStack("couponProductDetailsFragment").commit();
	}
	
	public void refreshContent(){
		// Empties the list while the new request runs; the finish callback attaches the adapter
		// again.
		mCouponProductListView.setAdapter(null);
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).showRequestDialog();
		}
		else{
			((MainListActivity)getActivity()).showRequestDialog();
		}
		mProductRepository.getProducts(User.getUserinstance(), mCategory, mCoupon.getCode(), 0, Settings.productRowsLimit, mCoupon.getCurrentDiscountItemId());
	}

	/**
	 * Replaces the coupon used by later requests and clicks; set it before refreshContent to load
	 * for a different coupon.
	 */
	public void setCoupon(CouponGroup mCoupon) {
		this.mCoupon = mCoupon;
	}

	// pairs with activityStart in onCreateView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}
}
