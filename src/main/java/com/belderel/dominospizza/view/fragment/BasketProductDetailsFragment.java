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

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.Flavor;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.SizeObject;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.dataaccess.BasketRepository;
import com.belderel.dominospizza.interfaces.OnUpdateItemInBasketFinishedListener;
import com.belderel.dominospizza.ui.ImageAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

/**
 * Edits the quantity, size, crust and dips of one product group already in the basket. The edited
 * group replaces the stored one only when Add is pressed. Size and crust controls apply to pizzas
 * only.
 */
public class BasketProductDetailsFragment extends Fragment implements
		View.OnClickListener, OnUpdateItemInBasketFinishedListener {

	private ImageView mProductImageView;
	private TextView mProductNameTextView;
	private TextView mProductDescriptionTextView;
	private RadioButton mThinCrustRadioButton;
	private RadioButton mThickCrustRadioButton;
	private RadioButton mHotDogRadioButton;
	private RadioButton mCheeseRadioButton;
	private RadioButton mTortillaRadioButton;
	private RadioButton mSizeSmallRadioButton;
	private RadioButton mSizeMediumRadioButton;
	private RadioButton mSizeLargeRadioButton;
	private ProductGroup mProductGroup;
	/**
	 * Read from the same "product" argument as mProductGroup. For a guest, this is the entry
	 * removed from the cached basket before the edited group is added.
	 */
	private ProductGroup mBackupProductGroup;
	private TextView mPriceNameTextView;
	private TextView mPriceAmmountTextView;
	private TextView mQuantityChoiceTextView;
	private Button mQuantityPlusButton;
	private Button mQuantityMinusButton;
	private Button mAddButton;
	private Button mDipsButton;
	private TextView mCrustTextView;
	private TextView mSizeTextView;
	private View mDipsLayout;
	private BasketRepository mBasketRepository;

	/**
	 * Quantity shown on screen. The plus and minus buttons keep it within 1 to 30.
	 */
	private int mQuantity = 0;
	/**
	 * Amount last sent to the online basket. Only the difference is reported, e.g. 2 stored and 5
	 * now sends +3.
	 */
	private int quantityOfProductBeforeUpdate;

	/**
	 * Sets Dips (related products of the product group) from
	 * BasketProductDipListFragment
	 */
	public void setRelatedProducts(Product[] relatedProducts) {

		// Requires onCreateView to have run, since mProductGroup is set there.
		mProductGroup.setRelatedProducts(relatedProducts);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_basket_product_details, container, false);
		// Get container views
		mProductImageView = (ImageView) rootView
				.findViewById(R.id.productImageView);
		mProductNameTextView = (TextView) rootView
				.findViewById(R.id.productNameTextView);
		mProductDescriptionTextView = (TextView) rootView
				.findViewById(R.id.productDescriptionTextView);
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
		mCrustTextView = (TextView) rootView
				.findViewById(R.id.crustTextView);
		mSizeTextView = (TextView) rootView
				.findViewById(R.id.sizeTextView);
		mDipsLayout = rootView
				.findViewById(R.id.dipsLayout);

		// Obtain element from arguments
		mProductGroup = (ProductGroup) this.getArguments().getSerializable(
				"product");
		// Obtain (backup) element from arguments
		mBackupProductGroup = (ProductGroup) this.getArguments()
				.getSerializable("product");

		// Initialize Listeners
		if (!mProductGroup.getCategoryCode().equals(
				"Pizza")) {
			// Non-pizza products hide size and crust and get no listeners for them or for the dips
			// button, so those onClick cases are only reached for pizzas.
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
			mDipsButton.setOnClickListener(this);
			mSizeSmallRadioButton.setOnClickListener(this);
			mSizeMediumRadioButton.setOnClickListener(this);
			mSizeLargeRadioButton.setOnClickListener(this);
			mThinCrustRadioButton.setOnClickListener(this);
			mThickCrustRadioButton.setOnClickListener(this);
			mHotDogRadioButton.setOnClickListener(this);
			mCheeseRadioButton.setOnClickListener(this);
			mTortillaRadioButton.setOnClickListener(this);
		}		
		// The dips layout is hidden for every category.
		mDipsLayout.setVisibility(View.GONE);
		

		// Populate label view
		mProductNameTextView.setText(mProductGroup.getProductName());
		mPriceNameTextView.setText(R.string.priceItemList);
		// The opening price is unit price times amount, without dips, e.g. 8.50 x 2 = 17.00.
		// populatePrice adds selected dips later.
		mPriceAmmountTextView.setText(Utilities
				.convertFloatToMoneyString(mProductGroup.getPrice()
						* mProductGroup.getAmount()));
		mQuantityChoiceTextView.setText(Integer.valueOf(
				mProductGroup.getAmount()).toString());
		mQuantity = mProductGroup.getAmount();

		String productDescriptionString = mProductGroup.getProductDescription();
		// A description holding the text "null" is shown as empty rather than rendered as HTML.
		if (productDescriptionString.equals("null")) {
			mProductDescriptionTextView.setText("");
		} else {
			mProductDescriptionTextView.setText(Html
					.fromHtml(productDescriptionString));

		}
		// Create Image Adapter
		ImageAdapter mImageAdapter = new ImageAdapter(getActivity());

		// Populate image adapter and set view
		mImageAdapter.displayImage(mProductGroup.getImageUrl(),
				mProductImageView);

		// Choose size radio button based on product data
		if (mProductGroup.getSizeCodes() != null) {
			// Pre-selects the size button only when the group carries size codes.
			Utilities.setUpRadioGroupForSize(mProductGroup,
					mSizeSmallRadioButton, mSizeMediumRadioButton,
					mSizeLargeRadioButton);
		}

		// Choose flavor radio button based on product data
		if (mProductGroup.getFlavorCodes() != null) {
			Utilities.setUpRadioGroupForFlavor(mProductGroup,
					mThinCrustRadioButton, mThickCrustRadioButton,
					mHotDogRadioButton, mCheeseRadioButton,
					mTortillaRadioButton);
		}

		// View listeners
		mQuantityPlusButton.setOnClickListener(this);
		mQuantityMinusButton.setOnClickListener(this);
		mAddButton.setOnClickListener(this);
		
		// Baseline for the online quantity difference sent on Add.
		quantityOfProductBeforeUpdate = mProductGroup.getAmount();

		return (rootView);
	}

	@Override
	public void onClick(View v) {
		SizeObject size = new SizeObject();
		Flavor flavor = new Flavor();
		switch (v.getId()) {
		// if quantity minus button
		case R.id.quantityMinusButton:
			// Never goes below 1. The amount is still written back even when it did not change.
			if (mQuantity > 1) {
				mQuantity--;
			}
			mQuantityChoiceTextView.setText(Integer.valueOf(mQuantity)
					.toString());
			// Update app logic
			onUpdateAmount(mQuantity);
			break;
		// if quantity plus button
		case R.id.quantityPlusButton:
			// Never goes above 30.
			if (mQuantity < Settings.maxItemsToOrder) {
				mQuantity++;
			}
			mQuantityChoiceTextView.setText(Integer.valueOf(mQuantity)
					.toString());
			// Update app logic
			onUpdateAmount(mQuantity);
			break;
		// if size small button
		case R.id.sizeSmall:
			// Size codes are indexed large 0, medium 1, small 2. At least three entries are
			// required.
			size.setCode(mProductGroup.getSizeCodes()[2].getCode());
			onSizeUpdate(size);
			break;
		// if size Medium button
		case R.id.sizeMedium:
			size.setCode(mProductGroup.getSizeCodes()[1].getCode());
			onSizeUpdate(size);
			break;
		// if size Large button
		case R.id.sizeLarge:
			size.setCode(mProductGroup.getSizeCodes()[0].getCode());
			onSizeUpdate(size);
			break;
		// if thin crust button
		case R.id.thinCrustRadioButton:
			// Flavor codes are indexed thick 0, thin 1, hot dog 2, cheese 3, tortilla 4. At least
			// five entries are required.
			flavor.setCode(mProductGroup.getFlavorCodes()[1].getCode());
			onFlavorUpdate(flavor);
			break;
		// if thick crust button
		case R.id.thickCrustRadioButton:
			flavor.setCode(mProductGroup.getFlavorCodes()[0].getCode());
			onFlavorUpdate(flavor);
			break;
		// if hot dog button
		case R.id.hotDogRadioButton:
			flavor.setCode(mProductGroup.getFlavorCodes()[2].getCode());
			onFlavorUpdate(flavor);
			break;
		// if cheese button
		case R.id.cheeseCrustRadioButton:
			flavor.setCode(mProductGroup.getFlavorCodes()[3].getCode());
			onFlavorUpdate(flavor);
			break;
		// if tortilla button
		case R.id.tortillaCrustRadioButton:
			flavor.setCode(mProductGroup.getFlavorCodes()[4].getCode());
			onFlavorUpdate(flavor);
			break;
		// if dips button - open dips Fragment
		case R.id.dipsButton:
			// Create new fragment
			Fragment basketProductDipListFragment = new BasketProductDipListFragment();

			// Put dips in bundle
			Bundle args = new Bundle();
			// The dip list fragment writes its selection back through setRelatedProducts when it
			// pauses. It finds this fragment by the tag "basketProductDetailsFragment".
			args.putSerializable("dips", mProductGroup.getRelatedProducts());
			basketProductDipListFragment.setArguments(args);

			FragmentManager fragmentManager = getFragmentManager();
			// Added rather than replaced, so this fragment stays underneath and Back returns to
			// it.
			fragmentManager
					.beginTransaction()
					.add(R.id.main_detail_container,
							basketProductDipListFragment,
							"basketProductDipListFragment")
					.addToBackStack("basketProductDipListFragment").commit();
			break;
		case R.id.addButton:
			// For logged user
			if (User.getUserinstance().getToken().length() > 0) {
				// Show request dialog and update total products in online
				// basket before
				// getting onUpdateItemInBasketFinished callback
				if (getActivity() instanceof BaseActivity) {
					((BaseActivity) getActivity()).showRequestDialog();
					// Only a changed amount is reported, and the difference can be negative, e.g.
					// 4 stored and 1 now sends -3.
					if (mProductGroup.getAmount() != quantityOfProductBeforeUpdate) {
						((BaseActivity) getActivity())
								.updateQuantityOfProductsInOnlineBasket(mProductGroup
										.getAmount()
										- quantityOfProductBeforeUpdate);
					}
				} else {
					((MainListActivity) getActivity()).showRequestDialog();
					if (mProductGroup.getAmount() != quantityOfProductBeforeUpdate) {
						((MainListActivity) getActivity())
								.updateQuantityOfProductsInOnlineBasket(mProductGroup
										.getAmount()
										- quantityOfProductBeforeUpdate);
					}
				}
				// Logged-in users need a server round trip. The dialog is dismissed in
				// updateItemInBasketFinished when the callback arrives.
				mBasketRepository = new BasketRepository(this);
				User user = User.getUserinstance();
				// Sync Online Basket
				mBasketRepository.updateItemInBasket(mProductGroup, user);
			} else {
				// For not logged user - add to cached basket
				if (User.getUserinstance().getStoreId().length() > 0) {
					// Guest with a store: the earlier entry is removed before the edited group is
					// added, so the basket ends up holding the edited version. Nothing happens if
					// there is neither a token nor a store id.
					BasketManager basketManager = new BasketManager();
					// Add product group after user had made changes in
					// details
					ProductGroup[] productGroups = {mProductGroup};
					// Remove previous product group that was automatically
					// added in list details
					Basket.getBasketInstance().removeItem(
							mBackupProductGroup, true);					
					// Add item in basket
					basketManager.addProductGroups(
							productGroups, Basket.getBasketInstance());							
					// No network call is made here, so the finish handler is invoked directly.
					updateItemInBasketFinished();
				}
			}
			break;
		}

	}

	/**
	 * When minus or plus button is clicked
	 * 
	 * @param ammount
	 *            Changed quantity
	 */
	private void onUpdateAmount(int ammount) {
		// Update ammount for table row
		mProductGroup.setAmount(ammount);
		// Update price
		populatePrice(ammount);
	}

	/**
	 * When size button is clicked
	 * 
	 * @param size
	 *            Changed size (Small, Medium, Large)
	 */
	public void onSizeUpdate(SizeObject size) {
		// Compare price and product code comparing to listed products in
		// ProductGroup
		for (int i = 0; i < mProductGroup.getProducts().length; i++) {
			Product product = mProductGroup.getProducts()[i];
			// Looks for the product with the new size and the current crust. If there is no match,
			// price and codes stay as they were.
			if (product.getSizeCode().equals(size.getCode())
					&& product.getFlavorCode().equals(
							mProductGroup.getFlavorCode())) {
				product.setSelected(true);
				mProductGroup.setPrice(product.getPrice());
				mProductGroup.setSizeCode(product.getSizeCode());
				mProductGroup.setProductCode(product.getCode());
				// Refreshes the crust buttons for the newly selected size.
				Utilities.updateRadioGroupForFlavor(mProductGroup,
						mThinCrustRadioButton, mThickCrustRadioButton,
						mHotDogRadioButton, mCheeseRadioButton,
						mTortillaRadioButton);
				populatePrice(mQuantity);
				break;
			}
		}
	}

	/**
	 * When thick, thin, hotdog, cheese or tortilla crust button is clicked
	 * 
	 * @param flavor
	 *            Changed flavor
	 */
	public void onFlavorUpdate(Flavor flavor) {
		// Compare price and product code comparing to listed products in
		// ProductGroup
		for (int i = 0; i < mProductGroup.getProducts().length; i++) {
			Product product = mProductGroup.getProducts()[i];
			// Looks for the product with the new crust and the current size. If there is no match,
			// nothing changes.
			if (product.getFlavorCode().equals(flavor.getCode())
					&& product.getSizeCode().equals(
							mProductGroup.getSizeCode())) {
				product.setSelected(true);
				mProductGroup.setPrice(product.getPrice());
				mProductGroup.setFlavorCode(product.getFlavorCode());
				mProductGroup.setProductCode(product.getCode());
				Utilities.updateRadioGroupForSize(mProductGroup,
						mSizeSmallRadioButton, mSizeMediumRadioButton,
						mSizeLargeRadioButton);
				populatePrice(mQuantity);
				break;
			}
		}
	}
	
	/**
	 * Calculates and populates price
	 * @param amount Quantity
	 */
	public void populatePrice(int amount) {
		// Calculate and set price if user
		// has done actions like selecting dips
		float dipsPrice = 0;
		// A null or empty dip list leaves dipsPrice at 0.
		if (mProductGroup.getRelatedProducts() != null) {
			if (mProductGroup.getRelatedProducts().length > 0) {
				// Selected dips prices are added and (pizza) price is
				// calculated in relation to quantity
				for (int i = 0; i < mProductGroup.getRelatedProducts().length; i++) {
					if (mProductGroup.getRelatedProducts()[i].getSelected()) {
						dipsPrice += mProductGroup.getRelatedProducts()[i]
								.getPrice();
					}
				}
			}
		}
		// Dips are added once and not multiplied by quantity, e.g. 3 x 7.00 + 1.50 = 22.50.
		float newPrice = (amount * mProductGroup.getPrice() + dipsPrice);
		mPriceAmmountTextView.setText(Utilities
				.convertFloatToMoneyString(newPrice));		
	}
	
	public void populatePrice() {
		populatePrice(mQuantity);
	}

	/**
	 * Resets the baseline, so a second Add reports only changes made since this one.
	 */
	@Override
	public void updateItemInBasketFinished() {
		if (getActivity() == null) {
			return;
		}
		// Dismiss dialog
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}
		// Calculate quantity of product now for online basket in
		// case if user wants to update again before leaving the place
		quantityOfProductBeforeUpdate = mProductGroup.getAmount();
		// Update total price display
		populatePrice();
		
		// Update badge
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).onProductUpdatedInBasket();
		} else {
			((MainListActivity) getActivity()).onProductUpdatedInBasket();
		}

		// Update list items
		Fragment fragment = getFragmentManager().findFragmentByTag(
				"basketFragment");
		// Refreshes the basket list only if a BasketFragment is registered under "basketFragment".
		if (fragment instanceof BasketFragment) {
			((BasketFragment) fragment).refreshList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Update list items
		Fragment fragment = getFragmentManager().findFragmentByTag(
				"basketFragment");
		if (fragment instanceof BasketFragment) {
			((BasketFragment) fragment).reloadBasket();
		}

	}

}
