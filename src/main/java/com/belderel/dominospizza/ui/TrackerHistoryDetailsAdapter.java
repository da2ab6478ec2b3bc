/*
 * Lays out the details of one past order as a list: a coupons header, one row per coupon group, a
 * products header, one row per product group, and a closing summary row. setBasketArray unpacks
 * the coupon groups, product groups and payment from a three-element array. It must run before the
 * list is drawn, since getCount and getItemViewType read both arrays. getItemViewType and getView
 * apply the same position arithmetic, so the layout chosen at inflation matches the branch that
 * binds it. Per-row prices and quantities come from a BasketManager, while the summary reads its
 * totals from the OrderPayment.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.OrderPayment;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.Utilities;

public class TrackerHistoryDetailsAdapter extends BaseAdapter {
	
	private OrderPayment mOrderPayment;
	private ProductGroup[] mProductGroups;
	private CouponGroup[] mCouponGroups;
	private static final int HEADER_CELL_VIEW_TYPE = 0;
	private static final int ITEM_CELL_VIEW_TYPE = 1;
	private static final int SUMMARY_CELL_VIEW_TYPE = 2;
	private static final int ITEM_PRODUCT_CELL_VIEW_TYPE = 3;
	/**
	 * The array passed to setBasketArray, kept whole so that getBasketArray can hand it back.
	 */
	private Object[] mItems;
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private Context mContext;
	/**
	 * Replaced by a fresh instance each time a coupon, product or summary row is bound.
	 */
	private BasketManager mBasketManager;
	
	public TrackerHistoryDetailsAdapter(Context context) {
		
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// With 2 coupon groups and 3 product groups, the headers sit at 0 and 3, the coupons at 1
		// and 2, the products at 4 to 6, and the summary at 7. With no coupons, position 1 is the
		// products header and the products start at 2.
		int result = ITEM_PRODUCT_CELL_VIEW_TYPE;
		
		// Rows: coupons header, coupons, products header, products, summary
		if (position == 0 || position == mCouponGroups.length + 1) {
			result = HEADER_CELL_VIEW_TYPE;
			
		} else if (position == (mCouponGroups.length + 2) + mProductGroups.length) {
			result = SUMMARY_CELL_VIEW_TYPE;
		
		} else if (position <= mCouponGroups.length && mCouponGroups.length > 0) {
			result = ITEM_CELL_VIEW_TYPE;
			
		} else {
			result = ITEM_PRODUCT_CELL_VIEW_TYPE;
		}
		
		return result;
	}
	
	@Override
	public int getCount() {

		// Three fixed rows (two headers and the summary) plus one per group, so 2 coupon groups
		// and 3 product groups give 8 rows. The coupons header is counted even when there are no
		// coupons.
		return mProductGroups.length + 3 + mCouponGroups.length;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the four view type constants, which run from 0 to 3 as the adapter contract
		// requires.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		mHolder = null;
		final int type = getItemViewType(position);	
		
		if (convertView == null) {
			
			mHolder= new ViewHolder();
			
			switch (type) {
			
			case HEADER_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.basket_header_cell, null);
				mHolder.basketHeaderTextView = (TextView) convertView.findViewById(R.id.basketHeaderTextView);
				break;
				
			case ITEM_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.basket_item_cell_coupon, null);
				// Rows are read-only here, so the delete button in the cell layout is set to GONE
				// and takes no space.
				convertView.findViewById(R.id.deleteButton).setVisibility(View.GONE);
				mHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				mHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
				mHolder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
				mHolder.quantityTextView = (TextView) convertView.findViewById(R.id.quantityTextView);	
				break;
				
			case SUMMARY_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.basket_summary_cell, null);
				mHolder.summaryNameTextView = (TextView) convertView.findViewById(R.id.summaryNameTextView);
				mHolder.summaryPriceTextView = (TextView) convertView.findViewById(R.id.summaryPriceTextView);
				mHolder.summarySavingsTextView = (TextView) convertView.findViewById(R.id.summarySavingsPriceTextView);
				break;
				
			case ITEM_PRODUCT_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.basket_item_cell_product, null);
				convertView.findViewById(R.id.deleteButton).setVisibility(View.GONE);
				mHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				mHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
				mHolder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
				mHolder.quantityTextView = (TextView) convertView.findViewById(R.id.quantityTextView);	
				mHolder.categoryImageView = (ImageView) convertView.findViewById(R.id.categoryImageView);
				break;
			}
				
			convertView.setTag(mHolder);
		} else {
			
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		
		// Binding repeats the tests of getItemViewType in the same order, so each branch touches
		// only holder fields that its layout filled in.
		if (position == 0) {
			mHolder.basketHeaderTextView.setText(mContext.getResources().getString(R.string.coupons));
			
		} else if (position == mCouponGroups.length + 1) {
			mHolder.basketHeaderTextView.setText(mContext.getResources().getString(R.string.products));
			
		} else if (position == (mCouponGroups.length + 2) + mProductGroups.length) {
			mBasketManager = new BasketManager();
			// The totals come straight from the order's payment record, not from summing the rows
			// above.
			final float totalAmount = mOrderPayment.getTotalPrice();
			final String totalAmountString = Utilities.convertFloatToMoneyString(totalAmount);
			final float totalSavings = mOrderPayment.getTotalSavings();
			final String totalSavingsString = Utilities.convertFloatToMoneyString(totalSavings);
			mHolder.summaryNameTextView.setText(mContext.getResources().getString(R.string.totalAmount));
			mHolder.summaryPriceTextView.setText(totalAmountString + " z\u0142");
			mHolder.summarySavingsTextView.setText(totalSavingsString + " z\u0142");
			
		} else if (position <= mCouponGroups.length && mCouponGroups.length > 0) {
			mBasketManager = new BasketManager();
			mHolder.nameTextView.setText(mCouponGroups[position-1].getName());
			// The description is parsed as HTML, so any markup in it shows as styled text.
			mHolder.descriptionTextView.setText(Html.fromHtml(mCouponGroups[position-1].getDescription()));
			// Coupon rows start at position 1, so coupon group i sits at position i + 1.
			final int couponsQuantity = mBasketManager.getTotalQuantityForCouponGroup(mCouponGroups[position - 1].getProductgroups());
			mHolder.quantityTextView.setText(Integer.valueOf(couponsQuantity).toString());
			// The single group is wrapped in a one-element array because getTotalAmountForCoupons
			// takes an array, so this row is priced from its own group.
			final CouponGroup[] helperCouponGroups = {mCouponGroups[position - 1]};
			final String moneyString = Utilities.convertFloatToMoneyString(mBasketManager.getTotalAmountForCoupons(helperCouponGroups));
			mHolder.priceTextView.setText(moneyString + " z\u0142");
			
		} else if (position >= (mCouponGroups.length + 2) && position < (mCouponGroups.length + 2) + mProductGroups.length && mProductGroups.length > 0){
			mBasketManager = new BasketManager();
			mHolder.nameTextView.setText(mProductGroups[position - (mCouponGroups.length + 2)].getProductName());
			final int productsQuantity = mProductGroups[position - (mCouponGroups.length + 2)].getAmount();
			mHolder.quantityTextView.setText(Integer.valueOf(productsQuantity).toString());
			
			// Maps the category code to an icon. Codes not listed clear the image.
			if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Sides")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_slides);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Desserts")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_desserts);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Drinks")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_drinks);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("PIWO")) { 
				mHolder.categoryImageView.setImageResource(R.drawable.category_beer);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Pizza")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_pizza);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Premium")) {
				mHolder.categoryImageView.setImageResource(R.drawable.ic_launcher);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Salads")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_salads);
				
			} else if (mProductGroups[position - (mCouponGroups.length + 2)].getCategoryCode().equals("Dzieci")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_dzieci);				
			} else {
				mHolder.categoryImageView.setImageDrawable(null);
			}
			
			// As with coupons, a one-element array lets the array-based total price this product
			// group on its own.
			final ProductGroup[] helperProductGroups = {mProductGroups[position - (mCouponGroups.length + 2)]};
			final String moneyString = Utilities.convertFloatToMoneyString(mBasketManager.getTotalAmountForProducts(helperProductGroups));
			mHolder.priceTextView.setText(moneyString + " z\u0142");			
		} 
		
		return convertView;
	}
	
	public void setBasketArray(Object[] items) {
		
		// items must hold the coupon groups, product groups and payment at indices 0, 1 and 2; any
		// other type there makes these casts throw a ClassCastException.
		mCouponGroups = ((CouponGroup[]) items[0]);
		mProductGroups = (ProductGroup[]) items[1];
		mOrderPayment = (OrderPayment) items[2];
		mItems = items;
	}
	
	public Object[] getBasketArray() {
		return mItems;
	}

	static class ViewHolder {
		TextView basketHeaderTextView; 
		TextView nameTextView;
		TextView quantityTextView;
		TextView priceTextView;
		TextView descriptionTextView;
		Button orderButton;
		View basketItemCellCouponLayout;
		View basketItemCellProductLayout;
		TextView summaryNameTextView;
		TextView summaryPriceTextView;
		TextView summarySavingsTextView;
		ImageView categoryImageView;	
	}
	
}
