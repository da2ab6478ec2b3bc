/*
 * Shows one product picked inside a coupon, lets the user choose size, crust, quantity and dips,
 * then adds the product to the coupon and either puts the coupon in the basket or returns to the
 * coupon screens for further picks. onCreateView reads the product, coupon and original products
 * from the arguments, hides the choice controls and asks the product repository for details.
 * getProductByCodeFinished fills the shared mProductGroup and shows the controls, and every click
 * handler relies on that callback having run. The add button leads to validateCoupon. Logged-in
 * users go through the activity and basket repository, whose completion arrives in
 * addProductToBasketFinished, while guests write to the local basket and call that method
 * directly. The host activity is expected to be either BaseActivity or MainListActivity.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.CouponManager;
import com.belderel.dominospizza.businesslogic.Flavor;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.SizeObject;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.dataaccess.BasketRepository;
import com.belderel.dominospizza.dataaccess.ProductRepository;
import com.belderel.dominospizza.interfaces.OnAddProductToBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductByCodeFinishedFinishedListener;
import com.belderel.dominospizza.ui.ImageAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

/**
 * Acts as its own click listener and as the listener for both repository callbacks, so each
 * request reports back into this instance.
 */
public class CouponProductDetailsFragment extends Fragment implements View.OnClickListener,
		OnGetProductByCodeFinishedFinishedListener, OnAddProductToBasketFinishedListener {

	private TextView mProductNameTextView;
	private TextView mProductDescriptionTextView;
	private TextView mPriceNameTextView;
	private TextView mPriceAmmountTextView;
	private TextView mQuantityChoiceTextView, mQuantityTextView;
	private TextView mSizeTextView, mCrustTextView;
	private Button mQuantityPlusButton, mQuantityMinusButton;
	private ImageView mProductImageView;
	private RadioButton mThinCrustRadioButton, mThickCrustRadioButton,
			mHotDogRadioButton, mCheeseRadioButton, mTortillaRadioButton,
			mSizeSmallRadioButton, mSizeMediumRadioButton, mSizeLargeRadioButton;
	private Button mDipsButton,mAddButton;
	private View mDipsLayout;

	/**
	 * Only the code and category of this argument are used; category "Pizza" decides whether the
	 * size, crust and dip controls appear.
	 */
	private Product mProduct;
	/**
	 * Searched by product code, for guests with a type 8 coupon, to find the undiscounted price of
	 * the group being repriced.
	 */
	private Product[] mOriginalProducts;
	/**
	 * Created when details arrive and created again in validateCoupon; the add click needs it set,
	 * which holds because the add button stays hidden until the details callback.
	 */
	private CouponManager couponManager;
	private CouponGroup mCoupon;
	/**
	 * Seeded from the group amount when details arrive; plus raises it only while below
	 * mMaxItemsToOrder, and minus lowers it only while above 1.
	 */
	private int mQuantity = 0;
	/**
	 * Null until getProductByCodeFinished; then changed by the size, flavor and amount handlers
	 * before it is added to the coupon.
	 */
	private ProductGroup mProductGroup;
	/**
	 * Upper bound for the plus button, assigned only when the coupon manager reports a positive
	 * maximum, so it otherwise keeps its earlier value, 0 on first load.
	 */
	private int mMaxItemsToOrder;
	private ProductRepository mProductRepository;
	private BasketRepository mBasketRepository;

	/**
	 * Builds the view, keeps every choice control hidden until details load, and starts the
	 * details request.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
		// Start Measurement for Google Tag Manager
    	DataLayer mDataLayer = TagManager.getInstance(getActivity()).getDataLayer();
    	// Pushes a screenVisible event whose screen name comes from a string resource.
    	mDataLayer.push(DataLayer.mapOf("event","screenVisible", "screenName", getString(R.string.tagPromotionDetails)));
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_coupon_product_details,
				container, false);
		// ImageView
		mProductImageView = (ImageView) rootView
				.findViewById(R.id.productImageView);

		// TextViews
		mProductNameTextView = (TextView) rootView
				.findViewById(R.id.productNameTextView);
		mProductDescriptionTextView = (TextView) rootView
				.findViewById(R.id.productDescriptionTextView);

		// RadioButtons
		mThinCrustRadioButton = (RadioButton) rootView
				.findViewById(R.id.thinCrustRadioButton);
		mThickCrustRadioButton = (RadioButton) rootView
				.findViewById(R.id.thickCrustRadioButton);
		mHotDogRadioButton = (RadioButton) rootView
				.findViewById(R.id.hotDogRadioButton);
		mCheeseRadioButton = (RadioButton) rootView
				.findViewById(R.id.cheeseCrustRadioButton);
		mTortillaRadioButton = (RadioButton) rootView
				.findViewById(R.id.tortillaCrustRadioButton);
		mSizeSmallRadioButton = (RadioButton) rootView
				.findViewById(R.id.sizeSmall);
		mSizeMediumRadioButton = (RadioButton) rootView
				.findViewById(R.id.sizeMedium);
		mSizeLargeRadioButton = (RadioButton) rootView
				.findViewById(R.id.sizeLarge);
		mPriceNameTextView = (TextView) rootView
				.findViewById(R.id.priceNameTextView);
		mQuantityTextView = (TextView) rootView
				.findViewById(R.id.quantityTextView);
		mPriceAmmountTextView = (TextView) rootView
				.findViewById(R.id.priceAmmountTextView);
		mQuantityChoiceTextView = (TextView) rootView
				.findViewById(R.id.quantityChoiceTextView);

		mQuantityPlusButton = (Button) rootView
				.findViewById(R.id.quantityPlusButton);
		mQuantityMinusButton = (Button) rootView
				.findViewById(R.id.quantityMinusButton);
		mAddButton = (Button) rootView.findViewById(R.id.addButton);

		mDipsButton = (Button) rootView.findViewById(R.id.dipsButton);

		// Crust and Size TextView
		mCrustTextView = (TextView) rootView.findViewById(R.id.crustTextView);
		mSizeTextView = (TextView) rootView.findViewById(R.id.sizeTextView);

		mDipsLayout = rootView.findViewById(R.id.dipsLayout);

		// Lets get the SelectedProduct sent by the SelectedCoupon
		mProduct = (Product) getArguments().getSerializable("product");
		// The keys "product", "coupon" and "originalProducts" must match what the launching screen
		// puts in the bundle; the coupon supplies the code and current discount item id for the
		// details request.
		mCoupon = (CouponGroup) getArguments().getSerializable("coupon");
		mOriginalProducts = (Product[]) getArguments().getSerializable(
				"originalProducts");

		// Hide the different Sizes and Flavors while we talk with the server
		mThinCrustRadioButton.setVisibility(View.GONE);
		mThickCrustRadioButton.setVisibility(View.GONE);
		mHotDogRadioButton.setVisibility(View.GONE);
		mCheeseRadioButton.setVisibility(View.GONE);
		mTortillaRadioButton.setVisibility(View.GONE);
		mSizeSmallRadioButton.setVisibility(View.GONE);
		mSizeMediumRadioButton.setVisibility(View.GONE);
		mSizeLargeRadioButton.setVisibility(View.GONE);

		// Quantity and add controls stay hidden too, so no click can reach mProductGroup before
		// the details callback sets it.
		mQuantityPlusButton.setVisibility(View.GONE);
		mQuantityMinusButton.setVisibility(View.GONE);
		mAddButton.setVisibility(View.GONE);
		mDipsButton.setVisibility(View.GONE);

		// Hide the price because we need to fetch it
		mPriceAmmountTextView.setVisibility(View.GONE);
		mPriceNameTextView.setVisibility(View.GONE);

		// For other categories the size and crust labels are hidden as well and no listeners are
		// set on size, crust or dip buttons; the details callback shows those buttons only for
		// pizzas.
		if (!mProduct.getCategoryCode().equals("Pizza")) {
			// Lets hide Crust and Size if it is not a pizza

			mSizeSmallRadioButton.setVisibility(View.GONE);
			mSizeMediumRadioButton.setVisibility(View.GONE);
			mSizeLargeRadioButton.setVisibility(View.GONE);
			mThinCrustRadioButton.setVisibility(View.GONE);
			mThickCrustRadioButton.setVisibility(View.GONE);
			mHotDogRadioButton.setVisibility(View.GONE);
			mCheeseRadioButton.setVisibility(View.GONE);
			mTortillaRadioButton.setVisibility(View.GONE);
			mCrustTextView.setVisibility(View.GONE);
			mSizeTextView.setVisibility(View.GONE);

		} else {
			// The size and crust cases in onClick index straight into the group's size and flavor
			// code arrays.
			mDipsButton.setOnClickListener(this);

			// Click Listener for Radio Button
			mSizeSmallRadioButton.setOnClickListener(this);
			mSizeMediumRadioButton.setOnClickListener(this);
			mSizeLargeRadioButton.setOnClickListener(this);
			mThinCrustRadioButton.setOnClickListener(this);
			mThickCrustRadioButton.setOnClickListener(this);
			mHotDogRadioButton.setOnClickListener(this);
			mCheeseRadioButton.setOnClickListener(this);
			mTortillaRadioButton.setOnClickListener(this);
		}
		// Hidden for every category; dips are reached through the dips button, which opens a
		// separate list fragment.
		mDipsLayout.setVisibility(View.GONE);

		// Click Listener for +, - and add
		mQuantityPlusButton.setOnClickListener(this);
		mQuantityMinusButton.setOnClickListener(this);
		mAddButton.setOnClickListener(this);

		User user = User.getUserinstance();
		/* Display Progress Dialog Overlay */
		if(getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).showRequestDialog();
		}else{
			((MainListActivity)getActivity()).showRequestDialog();
		}
		// The repository reports back through getProductByCodeFinished, which also dismisses the
		// dialog shown above.
		mProductRepository = new ProductRepository(this);
		// Lets get more information about the selected product from the WS
		mProductRepository.getProduct(user, mProduct.getCode(), mCoupon.getCode(),mCoupon.getCurrentDiscountItemId());

		return rootView;
	}

	/**
	 * Stores related products on the loaded group, and the dips button later passes them to the
	 * dip list; mProductGroup must already be set by the details callback.
	 */
	public void setRelatedProducts(Product[] relatedProducts) {
		this.mProductGroup.setRelatedProducts(relatedProducts);
		
	}
	
	/**
	 * Returns early if the fragment has been detached; otherwise it dismisses the dialog, shows
	 * the controls, copies the group's data into the views, and applies the coupon's quantity
	 * limit and price visibility rules.
	 */
	@Override
	public void getProductByCodeFinished(ProductGroup productGroup) {
		if(getActivity() == null){
			return;
		}
		/* Dismiss Progress Dialog Overlay */
		if(getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).mRequestDialog.dismiss();
		}else{
			((MainListActivity)getActivity()).mRequestDialog.dismiss();
		}
		if(this.mProduct.getCategoryCode().equals("Pizza")){
			mSizeSmallRadioButton.setVisibility(View.VISIBLE);
			mSizeMediumRadioButton.setVisibility(View.VISIBLE);
			mSizeLargeRadioButton.setVisibility(View.VISIBLE);
			mThinCrustRadioButton.setVisibility(View.VISIBLE);
			mThickCrustRadioButton.setVisibility(View.VISIBLE);
			mHotDogRadioButton.setVisibility(View.VISIBLE);
			mCheeseRadioButton.setVisibility(View.VISIBLE);
			mTortillaRadioButton.setVisibility(View.VISIBLE);
			mDipsButton.setVisibility(View.VISIBLE);
		}
		mQuantityPlusButton.setVisibility(View.VISIBLE);
		mQuantityMinusButton.setVisibility(View.VISIBLE);
		mAddButton.setVisibility(View.VISIBLE);

		// Now that we have the details, show them
		this.mProductGroup = productGroup;
		// Show the product name
		this.mProductNameTextView.setText(this.mProductGroup.getProductName());
		// Price name is always Price
		this.mPriceNameTextView.setText(R.string.priceItemList);
		// PriceAmmount
		this.mPriceAmmountTextView.setText(Utilities
				.convertFloatToMoneyString(this.mProductGroup.getPrice()));
		// SelectedQuantity
		this.mQuantityChoiceTextView.setText(Integer.valueOf(
				this.mProductGroup.getAmount()).toString());
		// A group amount of 0 leaves the chosen quantity at 0, and minus cannot change it until
		// plus has raised it.
		this.mQuantity = this.mProductGroup.getAmount();

		// Product Description
		String productDescriptionString = mProductGroup.getProductDescription();
		// The literal text "null" counts as no description; any other value is rendered as HTML.
		if (productDescriptionString.equals("null")) {
			mProductDescriptionTextView.setText("");
		} else {
			mProductDescriptionTextView.setText(Html.fromHtml(productDescriptionString));
		}

		// Product Image
		ImageAdapter mImageAdapter = new ImageAdapter(getActivity());
		mImageAdapter.displayImage(mProductGroup.getImageUrl(),
				mProductImageView);

		// Sizes and Flavors
		if (this.mProductGroup.getSizeCodes() != null)
			Utilities.setUpRadioGroupForSize(this.mProductGroup,
					mSizeSmallRadioButton, mSizeMediumRadioButton,
					mSizeLargeRadioButton);
		// Each radio setup runs only when the group supplies the matching code array.
		if (this.mProductGroup.getFlavorCodes() != null)
			Utilities.setUpRadioGroupForFlavor(this.mProductGroup,
					mThinCrustRadioButton, mThickCrustRadioButton,
					mHotDogRadioButton, mCheeseRadioButton,
					mTortillaRadioButton);
		// The add click reuses this manager to attach the group to the coupon.
		couponManager = new CouponManager();

		// Get maximum quantity for the product within the coupon
		if(couponManager.getMaximumQuantityForProduct(mProductGroup, mCoupon)>0){
			// Example: a maximum of 3 sets the bound to 3 and keeps the quantity controls visible;
			// a maximum of 0 skips this assignment.
			mMaxItemsToOrder = couponManager.getMaximumQuantityForProduct(mProductGroup, mCoupon);
		}
		
		// Set quantity to the amount of the product
		if (mProductGroup.getAmount() > 0) {
			mQuantity = mProductGroup.getAmount();
		}
		
		// Adjust discount item of the product for coupon type 8
		if(mCoupon.getTypeid() == 8){			
			// For type 8 the group takes the coupon's current discount item id, the same id sent
			// with the details request.
			mProductGroup.setDiscountitemId(mCoupon.getCurrentDiscountItemId());
		}
		
		// Hide quantity controls if at most one item can be ordered
		if (mMaxItemsToOrder <= 1) {
			// Example: a bound of 1 hides the label, both buttons and the count, so the group is
			// added with the amount it arrived with.
			mQuantityTextView.setVisibility(View.GONE);
			mQuantityMinusButton.setVisibility(View.GONE);
			mQuantityPlusButton.setVisibility(View.GONE);
			mQuantityChoiceTextView.setVisibility(View.GONE);
		}

		// Hide price for these coupon types, except for I025 and I026
		if((this.mCoupon.getTypeid() == 8 && this.mCoupon.getSubTypeId() == 1)
				|| (this.mCoupon.getTypeid() == 2 && this.mCoupon.getSubTypeId() == 0)){			
			// Codes "I025" and "I026" keep the price visible within the two hiding combinations
			// (type 8 subtype 1, type 2 subtype 0); all other type and subtype pairs show the
			// price.
			if (this.mCoupon.getCode().equals("I025") || this.mCoupon.getCode().equals("I026")) {
				this.mPriceAmmountTextView.setVisibility(View.VISIBLE);
				this.mPriceNameTextView.setVisibility(View.VISIBLE);
			} else {
				this.mPriceAmmountTextView.setVisibility(View.GONE);
				this.mPriceNameTextView.setVisibility(View.GONE);
			}
		}else{
			this.mPriceAmmountTextView.setVisibility(View.VISIBLE);
			this.mPriceNameTextView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Dispatches every button in this view by id, then rewrites the price text from the group
	 * after any case, so a size or crust change shows its new price at once.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quantityPlusButton: {
			// Example: with a bound of 3 and quantity 3, plus leaves 3, but the text and group
			// amount are still rewritten.
			if (mQuantity < CouponProductDetailsFragment.this.mMaxItemsToOrder) {
				mQuantity = mQuantity + 1;
			}
			this.mQuantityChoiceTextView.setText(Integer.valueOf(mQuantity)
					.toString());
			onUpdateAmount(mQuantity);
			break;
		}
		case R.id.quantityMinusButton: {
			// From 2 minus gives 1; from 1 it stays 1.
			if (mQuantity > 1) {
				mQuantity = mQuantity - 1;
			}
			this.mQuantityChoiceTextView.setText(Integer.valueOf(mQuantity)
					.toString());
			onUpdateAmount(mQuantity);
			break;
		}
		case R.id.sizeSmall: {
			SizeObject size = new SizeObject();
			// Size buttons read the size codes in reverse order: small takes index 2, medium 1 and
			// large 0, so these buttons need at least three entries.
			size.setCode(mProductGroup.getSizeCodes()[2].getCode());
			onSizeUpdate(size);

			break;
		}
		case R.id.sizeMedium: {
			SizeObject size = new SizeObject();
			size.setCode(mProductGroup.getSizeCodes()[1].getCode());
			onSizeUpdate(size);
			break;
		}
		case R.id.sizeLarge: {
			SizeObject size = new SizeObject();
			size.setCode(mProductGroup.getSizeCodes()[0].getCode());
			onSizeUpdate(size);
			break;
		}
		case R.id.thinCrustRadioButton: {
			Flavor flavor = new Flavor();
			// Crust buttons map to flavor indexes: thick 0, thin 1, hot dog 2, cheese 3 and
			// tortilla 4, so showing all of them needs five entries.
			flavor.setCode(mProductGroup.getFlavorCodes()[1].getCode());
			onFlavorUpdate(flavor);
			break;
		}
		case R.id.thickCrustRadioButton: {
			Flavor flavor = new Flavor();
			flavor.setCode(mProductGroup.getFlavorCodes()[0].getCode());
			onFlavorUpdate(flavor);
			break;
		}
		case R.id.hotDogRadioButton: {
			Flavor flavor = new Flavor();
			flavor.setCode(mProductGroup.getFlavorCodes()[2].getCode());
			onFlavorUpdate(flavor);
			break;
		}
		case R.id.cheeseCrustRadioButton: {
			Flavor flavor = new Flavor();
			flavor.setCode(mProductGroup.getFlavorCodes()[3].getCode());
			onFlavorUpdate(flavor);
			break;
		}
		case R.id.tortillaCrustRadioButton: {
			Flavor flavor = new Flavor();
			flavor.setCode(mProductGroup.getFlavorCodes()[4].getCode());
			onFlavorUpdate(flavor);
			break;
		}
		case R.id.dipsButton: {
			// The dip list gets the group's related products under "dips" and is added over this
			// fragment in the main detail container, with a back stack entry so back returns here.
			final Fragment mCouponDipListFragment = new CouponDipListFragment();
			Bundle args = new Bundle();
					args.putSerializable("dips", mProductGroup.getRelatedProducts());
					mCouponDipListFragment.setArguments(args);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager
					.beginTransaction()
					.add(R.id.main_detail_container, mCouponDipListFragment,
							"couponDipListFragment")
					.addToBackStack("couponDipListFragment").commit();
			break;
		}
		case R.id.addButton: {
			
			// Adds the group, with its chosen size, crust and amount, to the coupon;
			// validateCoupon then decides whether the coupon is complete.
			this.couponManager.addProductGroupsToCoupon(mProductGroup, mCoupon);
			validateCoupon();
			break;
		}

		}
		//Update Price at the same time to make sure
		this.mPriceAmmountTextView.setText(Utilities
				.convertFloatToMoneyString(this.mProductGroup.getPrice()));
	}

	/**
	 * Commits the coupon when the coupon manager accepts it, or goes back so the remaining
	 * products can be picked. A user with a non-empty token takes the online path; failing that, a
	 * user with a non-empty store id takes the guest path; with neither, nothing happens.
	 */
	public void validateCoupon() {
		couponManager = new CouponManager();
		if (couponManager.validateCoupon(mCoupon)) {
			// Save the selected product into the Basket
			this.mCoupon.setAmount(1);
			
			//Decision if user or guest
			//If User
			if (User.getUserinstance() != null
					&& User.getUserinstance().getToken() != null
					&& User.getUserinstance().getToken().length() > 0) {
				// The activity shows the dialog that addProductToBasketFinished later dismisses
				// and updates online basket quantities with the coupon amount, which is 1 at this
				// point.
				if (getActivity() instanceof BaseActivity) {
					/* Display Progress Dialog Overlay */
					((BaseActivity) getActivity()).showRequestDialog();

					// Process quantity updates globally over WS
					((BaseActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(
							CouponProductDetailsFragment.this.mCoupon.getAmount());

				} else {
					((MainListActivity) getActivity()).showRequestDialog();

					((MainListActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(
							CouponProductDetailsFragment.this.mCoupon.getAmount());

				}
				// Sends the coupon's product groups for the user; the repository calls
				// addProductToBasketFinished on this fragment when done.
				this.mBasketRepository = new BasketRepository(this);
				this.mBasketRepository.addProductsToBasket(this.mCoupon.getProductgroups(), User
						.getUserinstance());
			//If Guest
			} else if (User.getUserinstance() != null
					&& User.getUserinstance().getStoreId() != null
					&& User.getUserinstance().getStoreId().length() > 0) {
				//As per usual if it's a percentage coupon we need to fix the price of 
				// the new product with the original price
				//First we get the new product and then we search for the matching original price
				//Then we apply the original price to the fixed coupon price which is the basis to calculate
				//the percentage
				if(this.mCoupon.getTypeid() == 8){
					// In case of bundle coupon, there is a second item
					// and it is that one, that needs to be fixed
					ProductGroup[] productGroups = this.mCoupon.getProductgroups();
					// The second group is repriced when more than one exists; otherwise the only
					// one is.
					ProductGroup fixedCouponProductGroup;
					if(productGroups.length > 1){
						fixedCouponProductGroup = productGroups[1];
					}else{
						fixedCouponProductGroup = productGroups[0];
					}
					//Grab the original price of the product
					Product originalProduct = null;
					// The first original product whose code equals the group's product code wins.
					for(Product product : mOriginalProducts){
						if(product.getCode().equals(fixedCouponProductGroup.getProductCode())){
							originalProduct = product;
							break;
						}
					}
					if(originalProduct!=null){
						// Example: a group priced 5.00 by the coupon, matched to an original price
						// of 8.00, ends with fixed price 5.00 and price 8.00; with no match both
						// stay unchanged.
						fixedCouponProductGroup.setFixedPrice(fixedCouponProductGroup.getPrice());
						fixedCouponProductGroup.setPrice(originalProduct.getPrice());
					}
				}
				// The coupon goes straight into the shared local basket, and
				// addProductToBasketFinished is called directly to run the same closing steps as
				// the online path.
				BasketManager basketManager = new BasketManager();
				CouponGroup[] couponGroup = {this.mCoupon};
				basketManager
						.addCouponGroups(couponGroup, Basket.getBasketInstance());
				addProductToBasketFinished();
			}

		} else {
			// If the validation is wrong, return to the coupon categories, which then offer only
			// those still needed, or else to the product list fragment
			Fragment mCouponProductListFragment;
			// The categories screen is preferred over the product list; popBackStack with flag 0
			// pops only the entries above the named one, so that screen stays and then gets the
			// updated coupon and refreshes.
			FragmentManager fragmentManager = getFragmentManager();
			mCouponProductListFragment = getFragmentManager().findFragmentByTag(
					"couponProductListFragment");
			Fragment mCouponCategoriesFragment = getFragmentManager().findFragmentByTag("couponCategoriesFragment");
			if (mCouponCategoriesFragment instanceof CouponCategoriesFragment) {
				fragmentManager.popBackStack("couponCategoriesFragment", 0);
				((CouponCategoriesFragment) mCouponCategoriesFragment).setCoupon(this.mCoupon);
				((CouponCategoriesFragment) mCouponCategoriesFragment).refreshContent();
			} else if (mCouponProductListFragment instanceof CouponProductListFragment) {

				fragmentManager.popBackStack("couponProductListFragment", 0);
				((CouponProductListFragment) mCouponProductListFragment)
						.setCoupon(this.mCoupon);
				((CouponProductListFragment) mCouponProductListFragment)
						.refreshContent();
			}
		}
	}

	/**
	 * Copies the on-screen quantity into the group, so the amount added to the coupon matches what
	 * the user sees.
	 */
	private void onUpdateAmount(int ammount) {
		this.mProductGroup.setAmount(ammount);
	}

	/**
	 * Finds the first variant whose size matches the choice and whose flavor matches the group's
	 * current flavor. It copies that variant's price, regular price, size and code into the group
	 * and refreshes the crust buttons. If no variant matches, the group is left unchanged.
	 */
	public void onSizeUpdate(SizeObject size) {
		for (int i = 0; i < this.mProductGroup.getProducts().length; i++) {
			Product product = this.mProductGroup.getProducts()[i];
			if (product.getSizeCode().equals(size.getCode())
					&& product.getFlavorCode().equals(
							this.mProductGroup.getFlavorCode())) {
				// Only the matched variant is marked selected; other variants keep their flags.
				product.setSelected(true);
				this.mProductGroup.setPrice(product.getPrice());
				this.mProductGroup.setRegularPrice(product.getRegularPrice());
				this.mProductGroup.setSizeCode(product.getSizeCode());
				this.mProductGroup.setProductCode(product.getCode());
				// Method to update RadioGroup disabling combinations not
				// available
				Utilities.updateRadioGroupForFlavor(this.mProductGroup,

				mThinCrustRadioButton, mThickCrustRadioButton,
						mHotDogRadioButton, mCheeseRadioButton,
						mTortillaRadioButton);
				break;
			}
		}
	}

	// Update size because we made a combination no possible, ej: Small
	// Deep-Dish
	public void onFlavorUpdate(Flavor flavor) {
		// Mirrors onSizeUpdate with the roles swapped: the variant must have the chosen flavor and
		// the group's current size. For example, choosing cheese while a medium size code is held
		// selects the cheese medium variant if one exists.
		for (int i = 0; i < this.mProductGroup.getProducts().length; i++) {
			Product product = this.mProductGroup.getProducts()[i];
			if (product.getFlavorCode().equals(flavor.getCode())
					&& product.getSizeCode().equals(
							this.mProductGroup.getSizeCode())) {
				product.setSelected(true);
				this.mProductGroup.setPrice(product.getPrice());
				this.mProductGroup.setRegularPrice(product.getRegularPrice());
				this.mProductGroup.setFlavorCode(product.getFlavorCode());
				this.mProductGroup.setProductCode(product.getCode());
				// Method to update RadioGroup disabling combinations not
				// available
				Utilities.updateRadioGroupForSize(this.mProductGroup,
						mSizeSmallRadioButton, mSizeMediumRadioButton,
						mSizeLargeRadioButton);
				break;
			}
		}
	}
	
	/**
	 * Each pause sets the item click listener again on the product list fragment tagged
	 * "couponProductListFragment", if one is present.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Fragment mCouponProductListFragment = getFragmentManager()
				.findFragmentByTag("couponProductListFragment");
		if (mCouponProductListFragment instanceof CouponProductListFragment) {
			((CouponProductListFragment) mCouponProductListFragment)
					.setOnItemClickListenerOnThisFragment();
		}
	}
	

	/**
	 * Closing step for both basket paths. It returns if the fragment is detached, dismisses the
	 * activity's dialog and reports the added coupon. When the coupons list is present, it clears
	 * the back stack so that list shows and refreshes.
	 */
	@Override
	public void addProductToBasketFinished() {
		if (getActivity() == null) {
			return;
		}
		//Dismiss Progress Dialog Overlay 
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		if(getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).onCouponAddedtoBasket();
		}else{
			((MainListActivity)getActivity()).onCouponAddedtoBasket();
		}
		
		Fragment couponListFragment;
		FragmentManager fragmentManager = getFragmentManager();
		couponListFragment = getFragmentManager().findFragmentByTag("couponsFragment");
		if(couponListFragment instanceof CouponListFragment){
			// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, this
			// fragment's included.
			fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			((CouponListFragment)couponListFragment).setOnItemClickListenerOnThisFragment();
			((CouponListFragment)couponListFragment).getCouponListAdapter().notifyDataSetChanged();
		}
	}

	// pairs with activityStart in onCreateView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}
}
