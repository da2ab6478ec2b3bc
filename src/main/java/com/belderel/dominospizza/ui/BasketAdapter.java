/*
 * Lays out the basket as one list: a coupons header, one row per coupon group, a products header,
 * one row per product group, a totals summary row and an order-button row. setBasketArray must run
 * before the list is drawn, because it splits the input into coupon and product groups and sizes
 * the per-row checked flags that getCount, getItemViewType and getView read. setPaymentSummary
 * must also be called before the summary row binds. getView inflates one of five layouts by row
 * type and caches its views in a holder kept as the tag. It then binds data by position and wires
 * delete buttons to the basket fragment.
 */
package com.belderel.dominospizza.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Payment;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.view.fragment.BasketFragment;

public class BasketAdapter extends BaseAdapter {

	/**
	 * Kept as passed in: index 0 must be a CouponGroup[] and index 1 a ProductGroup[].
	 */
	private Object[] mItems;
	private static final int HEADER_CELL_VIEW_TYPE = 0;
	private static final int ITEM_CELL_VIEW_TYPE = 1;
	private static final int SUMMARY_CELL_VIEW_TYPE = 2;
	private static final int BUTTON_CELL_VIEW_TYPE = 3;
	private static final int ITEM_PRODUCT_CELL_VIEW_TYPE = 4;
	private CouponGroup[] mCouponGroups;
	private ProductGroup[] mProductGroups;
	private Payment mPaymentSummary;

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Holds one flag per list position, not per group, so it is indexed exactly like getView's
	 * position. The header, summary and button slots exist but are never read for colouring.
	 */
	private Boolean[] mCheckedItemsArray;
	private BasketManager mBasketManager;
	/**
	 * Read on every bind, so changing it shows up only as rows are redrawn.
	 */
	private Boolean mHideAllButtons = false;

	public BasketAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getItemViewType(int position) {
		// Worked layout for 2 coupon groups and 3 product groups. Position 0 is the coupons header
		// and positions 1 to 2 are coupons. Position 3 (2+1) is the products header and positions
		// 4 to 6 are products. Position 7 (2+2+3) is the summary and position 8 (2+3+3) is the
		// button.
		if (position == 0 || position == mCouponGroups.length + 1) {
			return HEADER_CELL_VIEW_TYPE;
		} else if (position == mCouponGroups.length + 2 + mProductGroups.length) {
			return SUMMARY_CELL_VIEW_TYPE;
		} else if (position == mCouponGroups.length + 3 + mProductGroups.length) {
			return BUTTON_CELL_VIEW_TYPE;
		} else if (position <= mCouponGroups.length && mCouponGroups.length > 0) {
			return ITEM_CELL_VIEW_TYPE;
		} else {
			// Any position not matched above is a product row.
			return ITEM_PRODUCT_CELL_VIEW_TYPE;
		}
	}

	/**
	 * The position is a list position, in the same index space as getView. A true flag draws that
	 * coupon or product row with the selected background on its next bind.
	 */
	public void setItemState(int position, Boolean newState) {
		mCheckedItemsArray[position] = newState;
	}

	@Override
	public int getCount() {
		// Two headers, the summary and the button make the fixed 4, plus one row per group. In the
		// 2-coupon, 3-product example that gives 9.
		return (4 + mCouponGroups.length + mProductGroups.length);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the five type constants 0 to 4, because the list recycles a view only into
		// rows of the same type.
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private ViewHolder mHolder = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is a field, but it is reset and fully set within each call, so nothing
		// carries over between calls.
		mHolder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			mHolder = new ViewHolder();

			switch (type) {
			case HEADER_CELL_VIEW_TYPE:
				convertView = mInflater
						.inflate(R.layout.basket_header_cell, null);
				mHolder.basketHeaderTextView = (TextView) convertView
						.findViewById(R.id.basketHeaderTextView);
				break;
			case ITEM_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(
						R.layout.basket_item_cell_coupon, null);
				mHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				mHolder.descriptionTextView = (TextView) convertView
						.findViewById(R.id.descriptionTextView);
				mHolder.priceTextView = (TextView) convertView
						.findViewById(R.id.priceTextView);
				mHolder.quantityTextView = (TextView) convertView
						.findViewById(R.id.quantityTextView);
				mHolder.deleteButton = (Button) convertView
						.findViewById(R.id.deleteButton);
				mHolder.basketItemCellCouponLayout = convertView
						.findViewById(R.id.basketItemCellCouponLayout);

				break;
			case ITEM_PRODUCT_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(
						R.layout.basket_item_cell_product, null);
				mHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				mHolder.descriptionTextView = (TextView) convertView
						.findViewById(R.id.descriptionTextView);
				mHolder.priceTextView = (TextView) convertView
						.findViewById(R.id.priceTextView);
				mHolder.quantityTextView = (TextView) convertView
						.findViewById(R.id.quantityTextView);
				mHolder.deleteButton = (Button) convertView
						.findViewById(R.id.deleteButton);
				mHolder.categoryImageView = (ImageView) convertView
						.findViewById(R.id.categoryImageView);

				mHolder.basketItemCellProductLayout = convertView
						.findViewById(R.id.basketItemCellProductLayout);

				break;
			case SUMMARY_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.basket_summary_cell,
						null);
				mHolder.summaryNameTextView = (TextView) convertView
						.findViewById(R.id.summaryNameTextView);
				mHolder.summaryPriceTextView = (TextView) convertView
						.findViewById(R.id.summaryPriceTextView);

				mHolder.summarySurchargesLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.summarySurchargesLinearLayout);
				mHolder.summarySurchargesNameTextView = (TextView) convertView
						.findViewById(R.id.summarySurchargesNameTextView);
				mHolder.summarySurchargesPriceTextView = (TextView) convertView
						.findViewById(R.id.summarySurchargesPriceTextView);
				mHolder.summaryPaymentsLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.summaryPaymentsLinearLayout);
				mHolder.summaryPaymentsNameTextView = (TextView) convertView
						.findViewById(R.id.summaryPaymentsNameTextView);
				mHolder.summaryPaymentsPriceTextView = (TextView) convertView
						.findViewById(R.id.summaryPaymentsPriceTextView);
				mHolder.summarySavingsLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.summarySavingsLinearLayout);
				mHolder.summarySavingsNameTextView = (TextView) convertView
						.findViewById(R.id.summarySavingsNameTextView);
				mHolder.summarySavingsPriceTextView = (TextView) convertView
						.findViewById(R.id.summarySavingsPriceTextView);
				mHolder.summaryMessageLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.summaryMessageLinearLayout);
				mHolder.summaryMessageTextView = (TextView) convertView
						.findViewById(R.id.summaryMessageTextView);

				break;
			case BUTTON_CELL_VIEW_TYPE:
				convertView = mInflater
						.inflate(R.layout.basket_button_cell, null);
				mHolder.orderButton = (Button) convertView
						.findViewById(R.id.orderButton);

				break;
			}
			// A recycled convertView always comes from a row of the same type, so the holder
			// fetched from its tag has the fields this position needs.
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		if (position == 0) {
			mHolder.basketHeaderTextView.setText(mContext.getResources()
					.getString(R.string.coupons));
		} else if (position == mCouponGroups.length + 1) {
			mHolder.basketHeaderTextView.setText(mContext.getResources()
					.getString(R.string.products));
		} else if (position == mCouponGroups.length + 2 + mProductGroups.length) {
			// Total shown = basket amount for all groups + surcharges + payments. For example,
			// 50.0 + 5.0 + 2.5 gives 57.5 before money formatting.
			mBasketManager = new BasketManager();
			float totalAmount = mBasketManager.getTotalAmount(mProductGroups,
					mCouponGroups);
			float newTotalAmount = totalAmount + mPaymentSummary.getSurcharges();
			newTotalAmount = newTotalAmount + mPaymentSummary.getPayments();
			String totalAmountString = Utilities
					.convertFloatToMoneyString(newTotalAmount);
			mHolder.summaryNameTextView.setText(mContext.getResources()
					.getString(R.string.totalAmount));
			mHolder.summaryPriceTextView.setText(totalAmountString + " zł");

			// Each summary line is hidden when its value is 0. All four are made visible first,
			// because a recycled cell may have had them hidden.
			mHolder.summarySurchargesLinearLayout.setVisibility(View.VISIBLE);
			mHolder.summaryPaymentsLinearLayout.setVisibility(View.VISIBLE);
			mHolder.summarySavingsLinearLayout.setVisibility(View.VISIBLE);
			mHolder.summaryMessageLinearLayout.setVisibility(View.VISIBLE);
			if (mPaymentSummary.getSurcharges() == 0) {
				mHolder.summarySurchargesLinearLayout.setVisibility(View.GONE);
			}

			String totalSurchargesString = Utilities
					.convertFloatToMoneyString(mPaymentSummary.getSurcharges());
			mHolder.summarySurchargesNameTextView.setText(mContext
					.getResources().getString(R.string.surcharges));
			mHolder.summarySurchargesPriceTextView
					.setText(totalSurchargesString + " zł");

			if (mPaymentSummary.getPayments() == 0) {
				mHolder.summaryPaymentsLinearLayout.setVisibility(View.GONE);
			}

			String totalPaymetsString = Utilities
					.convertFloatToMoneyString(mPaymentSummary.getPayments());
			mHolder.summaryPaymentsNameTextView.setText(mContext.getResources()
					.getString(R.string.payments));
			mHolder.summaryPaymentsPriceTextView.setText(totalPaymetsString
					+ " zł");

			// Savings are recomputed only when the user has a non-empty store id. They are the
			// coupon groups' regular total minus their basket total, so 80.0 - 65.0 gives 15.0,
			// which is written back into the shared payment summary. Without a store id, the value
			// the summary already holds is shown.
			if (User.getUserinstance().getStoreId() != null
					&& User.getUserinstance().getStoreId().length() > 0) {
				float totalRegularAmount = mBasketManager
						.getTotalRegularAmount(mCouponGroups);
				float totalAmountForCouponsGroups = mBasketManager
						.getTotalAmount(mCouponGroups);

				float totalSavings = totalRegularAmount
						- totalAmountForCouponsGroups;
				mPaymentSummary.setTotalSavings(totalSavings);
			}

			if (mPaymentSummary.getTotalSavings() == 0) {
				mHolder.summarySavingsLinearLayout.setVisibility(View.GONE);
			}

			String totalSavingsString = Utilities
					.convertFloatToMoneyString(mPaymentSummary
							.getTotalSavings());
			mHolder.summarySavingsNameTextView.setText(mContext.getResources()
					.getString(R.string.savings));
			mHolder.summarySavingsPriceTextView.setText(totalSavingsString
					+ " zł");

			// The message row is hidden for null, empty, or the literal text "null". The text is
			// still set below in every case.
			if (mPaymentSummary.getMessage() == null
					|| mPaymentSummary.getMessage().length() == 0
					|| mPaymentSummary.getMessage().equals("null")) {
				mHolder.summaryMessageLinearLayout.setVisibility(View.GONE);
			}
			mHolder.summaryMessageTextView.setText(mPaymentSummary.getMessage());

		} else if (position == mCouponGroups.length + 3 + mProductGroups.length) {
		} else if (position <= mCouponGroups.length
				&& mCouponGroups.length > 0) {
			// Coupon rows start after the header at position 0, so the group index is position -
			// 1.
			mBasketManager = new BasketManager();
			// Both branches set a colour, so a recycled cell drops its old selected look.
			// setBasketArray fills every flag with false, so the unboxing here never meets null.
			if (mCheckedItemsArray[position] == true) {
				mHolder.basketItemCellCouponLayout.setBackgroundColor(mContext
						.getResources().getColor(
								R.color.grayListItemSelected));
			} else if (mCheckedItemsArray[position] == false) {
				mHolder.basketItemCellCouponLayout.setBackgroundColor(mContext
						.getResources().getColor(
								R.color.grayListItemBackground));
			}

			mHolder.nameTextView.setText(mCouponGroups[position - 1].getName());
			// A description is rendered as HTML. A null description sets empty text so a recycled
			// cell loses its old text.
			if (mCouponGroups[position - 1].getDescription() != null) {
				mHolder.descriptionTextView
						.setText(Html.fromHtml(mCouponGroups[position - 1]
								.getDescription()));
			} else {
				mHolder.descriptionTextView.setText("");
			}

			Integer couponsQuantity = mCouponGroups[position - 1].getAmount();
			mHolder.quantityTextView.setText(couponsQuantity.toString());

			// BasketManager sums arrays of groups, so a one-element array gives this single
			// group's price.
			CouponGroup[] helperCouponGroups = new CouponGroup[1];
			helperCouponGroups[0] = mCouponGroups[position - 1];
			String moneyString = Utilities
					.convertFloatToMoneyString(mBasketManager
							.getTotalAmountForCouponGroups(helperCouponGroups));

			mHolder.priceTextView.setText(moneyString + " zł");

			// The context must be an Activity holding a fragment tagged "basketFragment", which
			// also acts as the click listener. The listener is attached only while that fragment
			// is visible.
			Activity activity = (Activity) mContext;
			BasketFragment lBasketFragment = (BasketFragment) activity
					.getFragmentManager().findFragmentByTag("basketFragment");

			if (lBasketFragment.isVisible() == true) {
				mHolder.deleteButton.setOnClickListener(lBasketFragment);
			}

		} else if (position >= mCouponGroups.length + 2
				&& position < mCouponGroups.length + 2 + mProductGroups.length
				&& mProductGroups.length > 0) {

			// Product rows run from coupons + 2 to coupons + 1 + products, and the group index is
			// position - (coupons + 2). With 2 coupon groups, position 4 maps to product group 0.
			mBasketManager = new BasketManager();

			if (mCheckedItemsArray[position] == true) {
				mHolder.basketItemCellProductLayout
						.setBackgroundColor(mContext.getResources().getColor(
								R.color.grayListItemSelected));
			} else if (mCheckedItemsArray[position] == false) {
				mHolder.basketItemCellProductLayout
						.setBackgroundColor(mContext.getResources().getColor(
								R.color.grayListItemBackground));
			}

			mHolder.nameTextView
					.setText(mProductGroups[position
							- (mCouponGroups.length + 2)].getProductName());
			Integer productsQuantity = mProductGroups[position
					- (mCouponGroups.length + 2)].getAmount();
			mHolder.quantityTextView.setText(productsQuantity.toString());

			// The category code chooses the icon. A code matching none of these clears the image,
			// so a recycled cell shows no other product's icon.
			if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Sides")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_slides);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Desserts")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_desserts);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Drinks")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_drinks);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("PIWO")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_beer);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Pizza")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_pizza);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Premium")) {
				mHolder.categoryImageView
						.setImageResource(R.drawable.ic_launcher);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Salads")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_salads);
			} else if (mProductGroups[position - (mCouponGroups.length + 2)]
					.getCategoryCode().equals("Dzieci")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_dzieci);
			} else {
				mHolder.categoryImageView.setImageDrawable(null);
			}

			// Same one-element-array pricing as for coupon rows, here for a single product group.
			ProductGroup[] helperProductGroups = new ProductGroup[1];
			helperProductGroups[0] = mProductGroups[position
					- (mCouponGroups.length + 2)];
			String moneyString = Utilities
					.convertFloatToMoneyString(mBasketManager
							.getTotalAmountForProductGroups(helperProductGroups));

			mHolder.priceTextView.setText(moneyString + " zł");

			// Same lookup as for coupon rows: the visible basket fragment handles delete clicks
			// for product rows.
			Activity activity = (Activity) mContext;
			BasketFragment lBasketFragment = (BasketFragment) activity
					.getFragmentManager().findFragmentByTag("basketFragment");

			if (lBasketFragment.isVisible() == true) {
				mHolder.deleteButton.setOnClickListener(lBasketFragment);
			}

		}

		// Runs for every row type. Only item cells have a delete button, so the null check skips
		// headers, summary and button. The position tag is set on every bind, so a recycled cell
		// names the item it shows now.
		if (mHolder.deleteButton != null) {
			mHolder.deleteButton.setTag(Integer.valueOf(position));
		}
		// Visibility is set both ways on every bind, so a recycled button matches the current
		// flag.
		if (mHideAllButtons == true) {

			if (mHolder.deleteButton != null) {
				mHolder.deleteButton.setVisibility(View.GONE);
			}
		} else {
			if (mHolder.deleteButton != null) {
				mHolder.deleteButton.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
	
	/**
	 * Delete buttons disappear only as rows are bound again by getView.
	 */
	public void setHideDeleteButtons(){
		mHideAllButtons=true;
	}
	/**
	 * Restores delete buttons as rows are bound again.
	 */
	public void setShowDeleteButtons(){
		mHideAllButtons=false;
	}

	/**
	 * Any other element types at index 0 or 1 cause a ClassCastException. Each call builds a fresh
	 * flag array of 4 + coupons + products entries, all false, so earlier selections are dropped.
	 */
	public void setBasketArray(Object[] basketArray) {
		mItems = basketArray;
		mCouponGroups = (CouponGroup[]) basketArray[0];
		mProductGroups = (ProductGroup[]) basketArray[1];
		mCheckedItemsArray = new Boolean[4 + mCouponGroups.length
				+ mProductGroups.length];
		for (int i = 0; i < 4 + mCouponGroups.length + mProductGroups.length; i++) {
			mCheckedItemsArray[i] = false;
		}
	}

	public Boolean[] getCheckedItemsArray() {
		return mCheckedItemsArray;
	}

	public Object[] getBasketArray() {
		return mItems;
	}

	/**
	 * Clears every selection flag while keeping the current groups. The array keeps its size from
	 * the last setBasketArray call.
	 */
	public void setForceUncheck() {

		for (int i = 0; i < 4 + mCouponGroups.length + mProductGroups.length; i++) {
			mCheckedItemsArray[i] = false;
		}
	}

	/**
	 * This object is read each time the summary row binds, and the savings step can write into it.
	 */
	public void setPaymentSummary(Payment paymentSummary) {
		mPaymentSummary = paymentSummary;
	}

	/**
	 * Holds the views of all five layouts in one class. Each cell fills only the fields its layout
	 * has and leaves the rest null, which the delete-button null checks in getView rely on.
	 */
	static class ViewHolder {

		TextView basketHeaderTextView;

		View basketItemCellCouponLayout;
		View basketItemCellProductLayout;
		TextView nameTextView;
		TextView descriptionTextView;
		TextView priceTextView;
		TextView quantityTextView;
		Button deleteButton;
		ImageView categoryImageView;

		TextView summaryNameTextView;
		TextView summaryPriceTextView;

		LinearLayout summarySurchargesLinearLayout;
		TextView summarySurchargesNameTextView;
		TextView summarySurchargesPriceTextView;

		LinearLayout summaryPaymentsLinearLayout;
		TextView summaryPaymentsNameTextView;
		TextView summaryPaymentsPriceTextView;

		LinearLayout summarySavingsLinearLayout;
		TextView summarySavingsNameTextView;
		TextView summarySavingsPriceTextView;

		LinearLayout summaryMessageLinearLayout;
		TextView summaryMessageTextView;

		Button orderButton;
	}

}
